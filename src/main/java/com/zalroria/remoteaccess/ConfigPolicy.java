/*
 * Checks a VPN profile line by line and throws IllegalArgumentException at the first violation.
 * Blank lines and lines starting with # or ; are skipped. Inline ca, cert, key, tls-auth and
 * tls-crypt blocks are skipped up to their closing tag. Every other line's first word must be in
 * ALLOWED, and several directives must match fixed text exactly. After the loop the profile must
 * have no open block, at least one remote, exactly one route, remote-cert-tls, route-nopull, and
 * ca, cert and key blocks.
 */
package com.zalroria.remoteaccess;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class ConfigPolicy {
    private static final Set<String> ALLOWED = new HashSet<>(Arrays.asList("client","dev","proto","remote","resolv-retry","nobind","persist-key","persist-tun","remote-cert-tls","verify-x509-name","auth","cipher","data-ciphers","data-ciphers-fallback","key-direction","verb","connect-timeout","connect-retry","connect-retry-max","route-nopull","route","tls-version-min","auth-nocache","explicit-exit-notify","tun-mtu","mssfix"));
    public static void validate(String config) {
        validate(config, "192.168.11.43");
    }

    public static void validate(String config, String desktopHost) {
        // The route checks below compare this against the whole trimmed line, so spacing must
        // match exactly.
        String expectedRoute = Targets.of(desktopHost).route();
        // The limit counts characters, not bytes: 204800 of them.
        if (config.length() > 200 * 1024) throw new IllegalArgumentException("VPN profile too large");
        Set<String> seen = new HashSet<>();
        String openBlock = null;
        boolean remote = false, route = false, tls = false, noPull = false;
        for (String raw : config.split("\\r?\\n")) {
            String line = raw.trim(); if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            // Inside a block every line, directive-like or not, is ignored until the exact closing
            // tag appears.
            if (openBlock != null) { if (line.equals("</"+openBlock+">")) openBlock = null; continue; }
            // seen.add returns false when the same block tag opens a second time.
            if (line.matches("<(ca|cert|key|tls-auth|tls-crypt)>")) { openBlock = line.substring(1, line.length()-1); if (!seen.add(openBlock)) throw new IllegalArgumentException("Duplicate certificate block"); continue; }
            String[] parts = line.split("\\s+"); String directive = parts[0];
            if (!ALLOWED.contains(directive)) throw new IllegalArgumentException("Unsupported VPN directive: " + directive);
            // remote must have exactly a host and port 1194, with no trailing protocol field. A
            // line such as "remote vpn-gateway.example 1194 udp" has four parts and is rejected.
            if (directive.equals("remote") && (parts.length!=3 || !(parts[1].equals("192.168.11.1") || parts[1].equals("vpn-gateway.example")) || !parts[2].equals("1194"))) throw new IllegalArgumentException("Unexpected VPN gateway");
            // These checks compare the whole line, so extra arguments or doubled spaces fail; for
            // example, "proto  udp" is rejected.
            if (directive.equals("proto") && !line.equals("proto udp")) throw new IllegalArgumentException("UDP required");
            if (directive.equals("dev") && !line.equals("dev tun")) throw new IllegalArgumentException("TUN required");
            if (directive.equals("remote-cert-tls") && !line.equals("remote-cert-tls server")) throw new IllegalArgumentException("Server TLS required");
            // The route flag makes a second route line fail even when it is identical to the
            // first.
            if (directive.equals("route") && (!line.equals(expectedRoute) || route)) throw new IllegalArgumentException("Only the desktop route is permitted");
            if (directive.equals("remote")) remote = true; if (directive.equals("route")) route = true; if (directive.equals("remote-cert-tls")) tls = true; if (directive.equals("route-nopull")) noPull = true;
        }
        // tls-auth and tls-crypt are optional; only ca, cert and key are required.
        if (openBlock != null || !remote || !route || !tls || !noPull || !seen.containsAll(Arrays.asList("ca","cert","key"))) throw new IllegalArgumentException("Incomplete scoped VPN profile");
    }
}
