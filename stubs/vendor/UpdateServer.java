/*
 * Stand-in for the vendor's update server (not the real one): an HTTPS file server on this
 * machine's port 443 that serves the files of one folder, and a 404 for any other path. Its
 * certificate is the self-signed one for remote.vendor.example that the build makes in
 * target/tls/server.p12 (password changeit).
 * Start: java -cp target/classes vendor.UpdateServer FOLDER
 */
package vendor;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private UpdateServer() {}

    /** Serves folder at https://127.0.0.1:443/ until the returned server is stopped. */
    public static HttpsServer start(File folder, File keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { store.load(in, PASSWORD); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Path root = folder.toPath().toAbsolutePath().normalize();
        server.createContext("/", exchange -> {
            // Only regular files inside the folder are served.
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]), new File("target/tls/server.p12"));
        System.out.println("Serving " + args[0] + " as https://remote.vendor.example/");
    }
}
