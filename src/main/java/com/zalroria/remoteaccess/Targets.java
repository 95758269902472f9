package com.zalroria.remoteaccess;

/** The one desktop that a VPN profile and an enrollment may name. */
public final class Targets {
    /**
     * The only host and security mode that of accepts.
     */
    private static final Target DESKTOP = new Target("192.168.11.43", "nla");

    private Targets() {}

    /** Throws for any host but the desktop this app reaches. */
    public static Target of(String host) {
        // The call is on the constant's host, so a null host throws the same
        // IllegalArgumentException, not a NullPointerException.
        if (!DESKTOP.host.equals(host)) throw new IllegalArgumentException("Unknown desktop: " + host);
        return DESKTOP;
    }

    public static final class Target {
        public final String host;
        /** RDP security mode that an enrollment's optional "sec" must equal. */
        public final String sec;

        /**
         * Private, so the one instance above is the only Target.
         */
        private Target(String host, String sec) { this.host = host; this.sec = sec; }

        /** The one host route a scoped profile may hold, so the VPN carries this desktop's traffic only. */
        public String route() { return "route " + host + " 255.255.255.255"; }
    }
}
