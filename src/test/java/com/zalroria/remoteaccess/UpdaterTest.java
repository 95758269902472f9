/*
 * Tests the app's update path end to end. Updater.check fetches a manifest and signature from a
 * local HTTPS server and refuses one the compiled key did not sign. Automatic checks are limited
 * by a last_check time in the "updates" preferences. UpdateReceiver turns installer results into
 * toasts or a confirm screen. UpdateManifest.verify and checkApk enforce the signature, the bounds
 * and the APK's size and digest, and BoundedInput caps how much is read.
 */
package com.zalroria.remoteaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import vendor.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> said = new ArrayList<>();

    /**
     * A fresh P-256 key pair for each call, so its signatures match only the public key passed
     * alongside them.
     */
    private static KeyPair keys() throws Exception { KeyPairGenerator g = KeyPairGenerator.getInstance("EC"); g.initialize(256); return g.generateKeyPair(); }
    private static String sign(KeyPair keys, byte[] payload) throws Exception {
        Signature s = Signature.getInstance("SHA256withECDSA"); s.initSign(keys.getPrivate()); s.update(payload); return Base64.getEncoder().encodeToString(s.sign());
    }
    /**
     * Describes a 3-byte APK of zeros, with its SHA-256 digest in upper-case hex, so checkApk can
     * be fed matching or mismatching values.
     */
    private static JSONObject manifest() throws Exception {
        return new JSONObject().put("format", 1).put("package", UpdateManifest.PACKAGE).put("version_code", 5).put("version_name", "1.5")
                .put("apk", "corvel-1.5.apk").put("size", 3).put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(new byte[3])));
    }
    private static String hex(byte[] bytes) { StringBuilder s = new StringBuilder(); for (byte b : bytes) s.append(String.format("%02X", b)); return s.toString(); }
    private static String pub(KeyPair keys) { return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()); }

    /** Runs the main looper until the check has said what it has to say. */
    private void awaitSaid(int count) throws InterruptedException {
        // Polls up to 300 times at 50 ms, about 15 seconds, and idles the main looper each time so
        // messages posted from the check's thread reach said.
        for (int i = 0; i < 300 && said.size() < count; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
    }

    @Test public void aManualCheckRefusesAManifestThatTheCompiledKeyDidNotSign() throws Exception {
        // The server serves the temporary root, using the PKCS#12 keystore under target/tls for
        // TLS, and the manifest and its signature go in an update folder below it.
        File update = folder.newFolder("update");
        byte[] payload = manifest().toString().getBytes(StandardCharsets.UTF_8);
        Files.write(new File(update, "latest.json").toPath(), payload);
        Files.write(new File(update, "latest.json.sig").toPath(), sign(keys(), payload).getBytes(StandardCharsets.UTF_8));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HttpsServer server = UpdateServer.start(folder.getRoot(), new File("target/tls/server.p12"));
        // The server is stopped even if the check fails, so the second check finds nothing
        // listening.
        try { new Updater(activity, said::add).check(true); awaitSaid(2); } finally { server.stop(0); }
        // The failure message names the exception by its simple class name.
        assertEquals(List.of("Checking for updates...", "Update check failed: SecurityException"), said);
        // A failed check does not record last_check, so the next automatic check is not held back.
        assertFalse(activity.getSharedPreferences("updates", Context.MODE_PRIVATE).contains("last_check"));
        said.clear(); new Updater(activity, said::add).check(true); awaitSaid(2);
        assertEquals(List.of("Checking for updates...", "Update check failed: ConnectException"), said);
    }

    @Test public void anAutomaticCheckRunsAtMostOnceADay() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Listens on loopback port 443 with a 2-second accept timeout; an accepted socket shows
        // that a check tried to connect.
        try (ServerSocket vendor = new ServerSocket(443, 1, InetAddress.getByName("127.0.0.1"))) {
            vendor.setSoTimeout(2000);
            // A check one hour after the last one makes no connection, so accept times out.
            activity.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putLong("last_check", System.currentTimeMillis() - 3_600_000L).commit();
            new Updater(activity, said::add).check(false);
            assertThrows(SocketTimeoutException.class, vendor::accept);
            // A check 90,000,000 ms (25 hours) after the last one connects.
            activity.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putLong("last_check", System.currentTimeMillis() - 90_000_000L).commit();
            new Updater(activity, said::add).check(false);
            try (Socket request = vendor.accept()) { assertTrue(request.isConnected()); }
        }
        // Automatic checks report nothing to the user, even when they run.
        assertEquals(List.of(), said);
    }

    @Test public void theInstallersVerdictIsShown() {
        Application app = RuntimeEnvironment.getApplication();
        // A success status shows a fixed toast, and a failure status shows the installer's message
        // in its toast.
        app.sendBroadcast(new Intent(app, UpdateReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle(); assertEquals("Corvel Remote updated", ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent(app, UpdateReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE"));
        shadowOf(Looper.getMainLooper()).idle(); assertEquals("Update not installed: INSTALL_FAILED_UPDATE_INCOMPATIBLE", ShadowToast.getTextOfLatestToast());
        // Clears earlier toasts so the count below covers only the pending-action case.
        ShadowToast.reset();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-action status starts the enclosed intent, with NEW_TASK because it comes from
        // a receiver rather than an activity, and shows no toast.
        app.sendBroadcast(new Intent(app, UpdateReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction()); assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test public void aSignedManifestIsBelievedAndItsApkChecked() throws Exception {
        KeyPair keys = keys(); byte[] payload = manifest().put("notes", "Fixes").toString().getBytes(StandardCharsets.UTF_8);
        // Verified against the given public key, the optional notes come through, and the APK URL
        // is BASE followed by the apk name.
        UpdateManifest update = UpdateManifest.verify(payload, sign(keys, payload), pub(keys));
        assertEquals(5, update.versionCode); assertEquals("1.5", update.versionName); assertEquals("Fixes", update.notes);
        assertEquals(UpdateManifest.BASE + "corvel-1.5.apk", update.apkUrl());
        // newerThan is strict: 5 is newer than 4 but not newer than 5.
        assertTrue(update.newerThan(4)); assertFalse(update.newerThan(5));
        // A size or digest that differs from the manifest's throws SecurityException.
        update.checkApk(3, MessageDigest.getInstance("SHA-256").digest(new byte[3]));
        assertThrows(SecurityException.class, () -> update.checkApk(4, MessageDigest.getInstance("SHA-256").digest(new byte[3])));
        assertThrows(SecurityException.class, () -> update.checkApk(3, MessageDigest.getInstance("SHA-256").digest(new byte[4])));
    }

    @Test public void aManifestThatIsAlteredOrOutOfBoundsIsRefused() throws Exception {
        KeyPair keys = keys(); byte[] payload = manifest().toString().getBytes(StandardCharsets.UTF_8); String sig = sign(keys, payload);
        // Flipping one bit near the end of the signed bytes breaks the signature.
        payload[payload.length - 2] ^= 1;
        assertThrows(SecurityException.class, () -> UpdateManifest.verify(payload, sig, pub(keys)));
        // The two-argument verify uses the compiled key, which did not make this signature.
        assertThrows(SecurityException.class, () -> UpdateManifest.verify(manifest().toString().getBytes(StandardCharsets.UTF_8), sig));
        // Each bad manifest carries a valid signature and is still refused for its content:
        // another package, an apk name with a parent path or a leading dot, a size over MAX_APK,
        // or format 2.
        for (JSONObject bad : new JSONObject[]{manifest().put("package", "com.example.other"), manifest().put("apk", "../corvel.apk"), manifest().put("apk", ".corvel.apk"),
                manifest().put("size", UpdateManifest.MAX_APK + 1), manifest().put("format", 2)}) {
            byte[] signed = bad.toString().getBytes(StandardCharsets.UTF_8);
            assertThrows(bad.toString(), IllegalArgumentException.class, () -> UpdateManifest.verify(signed, sign(keys, signed), pub(keys)));
        }
    }

    @Test public void boundedInputAcceptsExactlyItsLimit() throws Exception {
        // Exactly the limit is read in full, and one byte more throws IOException.
        assertEquals(5000, BoundedInput.read(new ByteArrayInputStream(new byte[5000]), 5000).length);
        assertThrows(IOException.class, () -> BoundedInput.read(new ByteArrayInputStream(new byte[5001]), 5000));
    }
}
