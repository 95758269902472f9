/*
 * Opens a password-protected enrollment: a version-1 JSON envelope holding Base64 `salt`, `iv` and
 * `data`. A 256-bit key comes from PBKDF2-HMAC-SHA256 with 600,000 iterations. AES-GCM with a
 * fixed associated-data string then decrypts the payload, which `validate` checks before it is
 * returned. The key, the plaintext bytes and the caller's password array are zeroed on both
 * success and failure.
 */
package com.zalroria.remoteaccess;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class Enrollment {
    public static JSONObject decrypt(String source, char[] password) throws Exception {
        // The input size is capped before any JSON parsing or key derivation takes place.
        if (source.length() > 262144) throw new IllegalArgumentException("Enrollment too large");
        JSONObject envelope = new JSONObject(source);
        if (envelope.getInt("version") != 1) throw new IllegalArgumentException("Unsupported enrollment version");
        byte[] salt = Base64.getDecoder().decode(envelope.getString("salt"));
        byte[] iv = Base64.getDecoder().decode(envelope.getString("iv"));
        // The salt must be 32 bytes and the IV 12 bytes, the standard GCM nonce size.
        if (salt.length != 32 || iv.length != 12) throw new IllegalArgumentException("Invalid enrollment");
        PBEKeySpec spec = new PBEKeySpec(password, salt, 600_000, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        spec.clearPassword();
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            // The associated data must match the bytes used when encrypting. A wrong password or
            // an altered envelope makes `doFinal` throw on the 128-bit tag check.
            cipher.updateAAD("Zalroria enrollment v1".getBytes(StandardCharsets.UTF_8));
            byte[] plaintext = cipher.doFinal(Base64.getDecoder().decode(envelope.getString("data")));
            try { JSONObject payload = new JSONObject(new String(plaintext, StandardCharsets.UTF_8)); validate(payload); return payload; }
            finally { Arrays.fill(plaintext, (byte) 0); }
        } finally {
            // This clears the caller's password array, so the caller cannot reuse it after this
            // call.
            Arrays.fill(key, (byte) 0); Arrays.fill(password, '\0');
        }
    }

    /**
     * Requires port 3389, a 64-hex-digit pin, and a non-blank user and name. The optional `sec`
     * must equal the parsed target's value, and `vpn` is checked against that target's host.
     */
    public static void validate(JSONObject p) throws Exception {
        Targets.Target target = Targets.of(p.getString("host"));
        if (p.getInt("port") != 3389) throw new IllegalArgumentException("Unexpected RDP port");
        if (p.has("sec") && !target.sec.equals(p.getString("sec"))) throw new IllegalArgumentException("RDP security does not match the desktop");
        if (!p.getString("pin").matches("[A-Fa-f0-9]{64}")) throw new IllegalArgumentException("Missing SHA-256 RDP pin");
        if (p.getString("user").trim().isEmpty() || p.getString("name").trim().isEmpty())
            throw new IllegalArgumentException("Missing recipient details");
        ConfigPolicy.validate(p.getString("vpn"), target.host);
    }
}
