/*
 * Bridges a native remote-desktop library to Java in both directions. Java creates a handle with
 * welnenia_new, then drives it with the other static native methods: arguments, connect and
 * disconnect, key and cursor input, and copying frame regions into a Bitmap. The native side calls
 * back into the private static On* methods. Those forward to whatever Listener is currently stored
 * in the volatile static field: lifecycle events become phase strings for Listener.state, settings
 * and resize events go to Listener.resize, and update regions go to Listener.graphics. With no
 * listener set, events are dropped and OnAuthenticate returns false.
 */
package com.welnenia.freerdpcore.services;

import android.content.Context;
import android.graphics.Bitmap;

public final class LibWelneNia {

	/**
	 * authenticate receives mutable builders so the listener can fill in the credentials in place;
	 * its boolean goes back to the native side unchanged.
	 */
	public interface Listener {
		boolean authenticate(StringBuilder username, StringBuilder domain, StringBuilder password);

		void graphics(long instance, int x, int y, int width, int height);

		void resize(int width, int height);

		void state(long instance, String phase);
	}

	/**
	 * Each callback copies this into a local before the null check, so a concurrent reassignment
	 * to null cannot cause a NullPointerException between the check and the call.
	 */
	public static volatile Listener listener;

	public static native boolean welnenia_send_unicodekey_event(long instance, int code, boolean down);

	public static native boolean welnenia_send_key_event(long instance, int keyCode, boolean down);

	public static native boolean welnenia_send_cursor_event(long instance, int x, int y, int flags);

	public static native boolean welnenia_is_unicode_input_supported(long instance);

	public static native String welnenia_get_version();

	public static native String welnenia_get_last_error_string(long instance);

	public static native boolean welnenia_update_graphics(long instance, Bitmap bitmap, int x, int y, int width, int height);

	public static native boolean welnenia_parse_arguments(long instance, String[] args);

	public static native boolean welnenia_disconnect(long instance);

	public static native boolean welnenia_connect(long instance);

	/**
	 * Returns the long handle that every other native method here takes as its instance argument.
	 */
	public static native long welnenia_new(Context context);

	static {
		// Runs once when the class initializes; if any library fails to load, the class fails to
		// initialize and no native method can be called.
		System.loadLibrary("welnenia-android");
		System.loadLibrary("welnenia-client3");
		System.loadLibrary("welnenia3");
		System.loadLibrary("winpr3");
	}

	/**
	 * Shared by the five lifecycle callbacks below, which differ only in the phase string they
	 * pass on.
	 */
	private static void state(long instance, String phase) {
		Listener l = listener;
		if (l != null)
			l.state(instance, phase);
	}

	// Native callbacks; native code looks these up by name.
	private static void OnPreConnect(long instance) { state(instance, "Connecting"); }
	private static void OnConnectionSuccess(long instance) { state(instance, "Connected"); }
	private static void OnConnectionFailure(long instance) { state(instance, "Failed"); }
	private static void OnDisconnecting(long instance) { state(instance, "Disconnecting"); }
	private static void OnDisconnected(long instance) { state(instance, "Disconnected"); }

	/**
	 * bpp is dropped; only the new width and height reach the listener.
	 */
	private static void OnSettingsChanged(long instance, int width, int height, int bpp) {
		Listener l = listener;
		if (l != null)
			l.resize(width, height);
	}

	/**
	 * Delegates so that a graphics resize and a settings change reach Listener.resize by the same
	 * path.
	 */
	private static void OnGraphicsResize(long instance, int width, int height, int bpp) {
		OnSettingsChanged(instance, width, height, bpp);
	}

	private static void OnGraphicsUpdate(long instance, int x, int y, int width, int height) {
		Listener l = listener;
		if (l != null)
			l.graphics(instance, x, y, width, height);
	}

	/**
	 * With no listener this returns false, and the builders are left untouched.
	 */
	private static boolean OnAuthenticate(long instance, StringBuilder username, StringBuilder domain, StringBuilder password) {
		Listener l = listener;
		return l != null && l.authenticate(username, domain, password);
	}

	private static boolean OnExperimentalFeature(long instance, int feature) {
		return false;
	}

	/**
	 * Returns false regardless of the listener, unlike OnAuthenticate.
	 */
	private static boolean OnGatewayAuthenticate(long instance, StringBuilder username, StringBuilder domain, StringBuilder password) {
		return false;
	}

	private static void OnPointerSet(long instance, int[] bitmap, int width, int height, int x, int y) {}
	private static void OnPointerSetDefault(long instance) {}
	private static void OnPointerSetNull(long instance) {}
	private static void OnRailMonitoredDesktop(long instance, long[] windowIds, long activeWindowId) {}
	private static void OnRailSessionEnd(long instance) {}
	private static void OnRailWindowDestroy(long instance, long windowId) {}
	private static void OnRailWindowHide(long instance, long windowId) {}
	private static void OnRailWindowMove(long instance, long windowId, int x, int y, int w, int h) {}
	private static void OnRailWindowUpdate(long instance, long windowId, int style, int extendedStyle, int[] bounds) {}
	private static void OnRemoteClipboardChanged(long instance, String data) {}
	private static void OnRemoteClipboardImageChanged(long instance, byte[] data) {}

	private static int OnVerifyCertificateEx(long instance, String host, long port, String common, String subject, String issuer, String fingerprint, long flags) {
		return 0;
	}

	private static int OnVerifyChangedCertificateEx(long instance, String host, long port, String common, String subject, String issuer, String fingerprint, String oldSubject, String oldIssuer, String oldFingerprint, long flags) {
		return 0;
	}
}
