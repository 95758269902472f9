/*
 * Checks that Enrollment.decrypt opens a password-protected envelope and wipes the password array,
 * that Enrollment.validate refuses any payload that disagrees with the known desktop, and that
 * ConfigPolicy.validate accepts only a VPN profile limited to that desktop. PROFILE is the
 * accepted profile: one gateway, route-nopull, the single host route that Targets.Target.route()
 * builds, and inline ca, cert and key blocks.
 */
package com.zalroria.remoteaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;

public class EnrollmentTest {
    static final String PROFILE = "client\ndev tun\nproto udp\nremote 192.168.11.1 1194\nroute-nopull\nroute 192.168.11.43 255.255.255.255\n"
            + "remote-cert-tls server\n<ca>\nCA\n</ca>\n<cert>\nCERT\n</cert>\n<key>\nKEY\n</key>\n";

    /**
     * Each field agrees with the Targets entry and with what validate checks; the pin is 64
     * characters long.
     */
    private static JSONObject payload() throws Exception {
        return new JSONObject().put("host", "192.168.11.43").put("port", 3389).put("sec", "nla").put("pin", "ab".repeat(32))
                .put("user", "ann").put("name", "Office PC").put("vpn", PROFILE);
    }

    /** An envelope made the way Enrollment.decrypt expects it. */
    private static String envelope(JSONObject payload, String password) throws Exception {
        // A random 32-byte salt and 12-byte IV. PBKDF2 with HMAC-SHA256 at 600,000 iterations
        // gives a 256-bit AES key, and GCM uses a 128-bit tag. The fixed associated data is
        // authenticated but not stored in the envelope, so decrypt has to supply the same bytes.
        byte[] salt = new byte[32], iv = new byte[12]; new SecureRandom().nextBytes(salt); new SecureRandom().nextBytes(iv);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 600_000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD("Zalroria enrollment v1".getBytes(StandardCharsets.UTF_8));
        Base64.Encoder b64 = Base64.getEncoder();
        return new JSONObject().put("version", 1).put("salt", b64.encodeToString(salt)).put("iv", b64.encodeToString(iv))
                .put("data", b64.encodeToString(cipher.doFinal(payload.toString().getBytes(StandardCharsets.UTF_8)))).toString();
    }

    @Test public void anEnrollmentOpensWithItsPasswordAndIsChecked() throws Exception {
        String envelope = envelope(payload(), "correct horse");
        char[] password = "correct horse".toCharArray();
        JSONObject opened = Enrollment.decrypt(envelope, password);
        assertEquals("ann", opened.getString("user")); assertEquals(PROFILE, opened.getString("vpn"));
        // After use, decrypt overwrites the caller's password array with zero chars.
        assertArrayEquals(new char[password.length], password);
        // A wrong password yields a different key, and the GCM tag check throws.
        assertThrows(Exception.class, () -> Enrollment.decrypt(envelope, "wrong".toCharArray()));
    }

    @Test public void aPayloadThatDoesNotAgreeIsRefused() throws Exception {
        // Changes the host, the security mode, the port, the user (to a blank) and the pin (to a
        // short one), and replaces the profile with a bare one. Each change alone makes validate
        // throw; the changed value labels any failure.
        for (Object[] change : new Object[][]{{"host", "192.168.11.44"}, {"sec", "tls"}, {"port", 3390}, {"user", " "}, {"pin", "ab"}, {"vpn", "client"}})
            assertThrows(String.valueOf(change[1]), IllegalArgumentException.class, () -> Enrollment.validate(payload().put((String) change[0], change[1])));
    }

    @Test public void theScopedProfilePasses() {
        ConfigPolicy.validate(PROFILE);
        // The gateway may be given by host name, and lines starting with # or ; pass.
        ConfigPolicy.validate(PROFILE.replace("192.168.11.1", "vpn-gateway.example") + "# comment\n; other\n");
    }

    @Test public void aProfileOffTheWhitelistIsRefused() {
        // Refused in turn: a gateway redirect, another gateway address, another port, a repeated
        // route, a subnet route, a wider mask, a second ca block, an extra tls-auth block, a
        // missing route-nopull, and TCP.
        String[] bad = {PROFILE + "redirect-gateway def1\n", PROFILE.replace("192.168.11.1 1194", "10.0.0.1 1194"), PROFILE.replace("1194", "443"),
                PROFILE + "route 192.168.11.43 255.255.255.255\n", PROFILE.replace("route 192.168.11.43", "route 192.168.11.0"),
                PROFILE.replace("255.255.255.255", "255.255.255.0"), PROFILE + "<ca>\nX\n</ca>\n", PROFILE + "<tls-auth>\nX\n",
                PROFILE.replace("route-nopull\n", ""), PROFILE.replace("proto udp", "proto tcp")};
        for (String profile : bad) assertThrows(profile, IllegalArgumentException.class, () -> ConfigPolicy.validate(profile));
        // Checked against another host, the same profile fails because its route names a different
        // address.
        assertThrows(IllegalArgumentException.class, () -> ConfigPolicy.validate(PROFILE, "192.168.11.44"));
    }
}
