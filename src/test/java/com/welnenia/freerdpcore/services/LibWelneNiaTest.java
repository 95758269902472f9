/*
 * Drives the session library through its static entry points and checks, through a listener that
 * records every callback, the order of events that a connect, a key event and a disconnect
 * produce, and that a declined login, a missing listener or an argument list without a host makes
 * the call fail. The listener lives in a static field of LibWelneNia, so each test sets it and
 * reset clears it afterwards.
 */
package com.welnenia.freerdpcore.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Runs on the native stand-in in target/native (java.library.path). */
public class LibWelneNiaTest {
    /**
     * Records each callback as one string in arrival order; state phases go in by name alone, so
     * the expected lists read as a timeline.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Value that authenticate returns; the declined-login test sets it to false before connecting.
     */
    private boolean accept = true;

    private final LibWelneNia.Listener listener = new LibWelneNia.Listener() {
        @Override public boolean authenticate(StringBuilder user, StringBuilder domain, StringBuilder password) { seen.add("authenticate " + user + " " + domain + " " + password); return accept; }
        @Override public void graphics(long instance, int x, int y, int width, int height) { seen.add("graphics " + x + " " + y + " " + width + " " + height); }
        @Override public void resize(int width, int height) { seen.add("resize " + width + " " + height); }
        @Override public void state(long instance, String phase) { seen.add(phase); }
    };

    /**
     * The listener field is static and shared by every test, so it is cleared after each one to
     * keep recordings from leaking between tests.
     */
    @After public void reset() { LibWelneNia.listener = null; }

    /**
     * Every session gets the same host, user, domain, password and a 1280 by 800 size; that size
     * comes back in the resize and graphics events of the first test.
     */
    private static long session() {
        long instance = LibWelneNia.welnenia_new(null);
        assertTrue(LibWelneNia.welnenia_parse_arguments(instance, new String[]{"/v:192.168.11.43", "/u:ann", "/d:corp", "/p:pw", "/w:1280", "/h:800"}));
        return instance;
    }

    @Test public void aSessionConnectsTakesInputAndDisconnects() {
        LibWelneNia.listener = listener;
        long instance = session();
        assertTrue(LibWelneNia.welnenia_connect(instance));
        assertTrue(LibWelneNia.welnenia_send_key_event(instance, 31, true));
        assertTrue(LibWelneNia.welnenia_disconnect(instance));
        // Once the session is disconnected, a key event on the same instance reports false.
        assertFalse(LibWelneNia.welnenia_send_key_event(instance, 31, true));
        // The credentials from the arguments reach authenticate between Connecting and Connected,
        // and the first frame covers the whole 1280 by 800 desktop.
        assertEquals(List.of("Connecting", "authenticate ann corp pw", "Connected", "resize 1280 800", "graphics 0 0 1280 800", "Disconnecting", "Disconnected"), seen);
    }

    @Test public void aDeclinedOrMissingLoginFails() {
        LibWelneNia.listener = listener; accept = false;
        long instance = session();
        assertFalse(LibWelneNia.welnenia_connect(instance));
        assertEquals(List.of("Connecting", "authenticate ann corp pw", "Failed"), seen);
        // A failed connect leaves a non-empty error string on the instance.
        assertFalse(LibWelneNia.welnenia_get_last_error_string(instance).isEmpty());
        LibWelneNia.listener = null;
        // With no listener set, connecting a fresh session reports false.
        assertFalse(LibWelneNia.welnenia_connect(session()));
        // An argument list with only /u: is refused when parsed.
        assertFalse(LibWelneNia.welnenia_parse_arguments(LibWelneNia.welnenia_new(null), new String[]{"/u:ann"}));
    }
}
