package com.zalroria.remoteaccess;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The only trust decision in the updater. The phone holds a public key;
 * you hold the private key. A manifest is believed only when it was signed
 * — so even a fully compromised web server can at worst delay an update,
 * never push a forged one.
 */
public final class UpdateManifest {

    public static final String BASE = "https://remote.vendor.example/update/";
    public static final String PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEtqrQNztuBx5v0+0PL7UOg+/96hcZEI+K4wVLUarOU76pOOZCEmhVnoY+3gsiD0GJJCPu1Y0b7s57UirLmJ7Btg==";
    public static final String PACKAGE = "com.zalroria.remoteaccess";
    /**
     * 96L << 20 is 96 × 1,048,576 = 100,663,296 bytes, the largest APK a manifest may declare.
     */
    public static final long MAX_APK = 96L << 20;

    public final String notes;
    public final String versionName;
    public final String apk;
    public final long versionCode, size;
    public final String sha256;

    /**
     * Reached only after the signature has checked out, so the fields below come from signed
     * bytes; any missing key or wrong type throws from JSONObject.
     */
    private UpdateManifest(JSONObject o) throws Exception {
        // Only format 1 is understood; any other value is refused rather than guessed at.
        if (o.getInt("format") != 1) throw new IllegalArgumentException("Unsupported manifest");
        if (!PACKAGE.equals(o.getString("package")))
            throw new IllegalArgumentException("Wrong package");
        this.versionCode = o.getLong("version_code");
        this.versionName = o.getString("version_name");
        this.apk = o.getString("apk");
        this.size = o.getLong("size");
        this.sha256 = o.getString("sha256").toLowerCase(Locale.ROOT);
        this.notes = o.optString("notes", "");
        // A bare file name with no slash and no leading dot, so it can be appended to BASE and to
        // the cache directory without leaving either.
        if (!apk.matches("[A-Za-z0-9._-]{1,96}\\.apk") || apk.startsWith("."))
            throw new IllegalArgumentException("Bad APK name");
        // The hash must already be 64 lowercase hex characters, which is why it was lowercased
        // above; it is compared against the hex built in checkApk.
        if (!sha256.matches("[0-9a-f]{64}") || size < 1 || size > MAX_APK
                || versionCode < 1) throw new IllegalArgumentException("Bad APK facts");
    }

    /**
     * Verify, then parse — payload untrusted until this returns.
     * This form checks against the compiled-in key.
     */
    public static UpdateManifest verify(byte[] payload, String sig64) throws Exception {
        return verify(payload, sig64, PUBLIC_KEY);
    }

    public static UpdateManifest verify(byte[] payload, String sig64, String pub64) throws Exception {
        // Size is capped before any crypto or JSON work is done.
        if (payload.length > 65536) throw new IllegalArgumentException("Manifest too large");
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(pub64)));
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initVerify(key);
        s.update(payload);
        // The signature is checked over the raw bytes, and only after that are they decoded and
        // parsed, so a parser never sees unsigned input.
        if (!s.verify(Base64.getDecoder().decode(sig64.trim())))
            throw new SecurityException("Update signature invalid");
        return new UpdateManifest(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
    }

    /**
     * A strict comparison means an equal or lower versionCode is never offered, which rules out
     * reinstalls and downgrades.
     */
    public boolean newerThan(long installed) { return versionCode > installed; }

    public String apkUrl() { return BASE + apk; }

    /** Rejects a download whose length or SHA-256 differs from the signed manifest. */
    public void checkApk(long bytes, byte[] digest) {
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, for example 0x0A becomes "0a", to match the
        // form sha256 was normalised to.
        for (byte b : digest) hex.append(String.format("%02x", b));
        if (bytes != size || !hex.toString().equals(sha256))
            throw new SecurityException("Downloaded update does not match the signed manifest");
    }
}
