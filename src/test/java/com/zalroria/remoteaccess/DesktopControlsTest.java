/*
 * Robolectric tests at a landscape phone size with xxhdpi density, so one dp is three pixels. They
 * cover DesktopControls inside ControlsPreviewActivity, CompactKeyboard, RemoteDesktopView's taps,
 * pan mode and two-finger gestures, and DesktopViewport's geometry on its own. The recorder writes
 * each Input call as a string with pointer flags in hex, so a test can compare whole call
 * sequences with one list. Touch helpers build MotionEvents by hand and dispatch them straight to
 * the view.
 */
package com.zalroria.remoteaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xxhdpi")
public class DesktopControlsTest {
    /**
     * Filled by the recorder in call order; a test clears it to check only what follows.
     */
    private final List<String> sent = new ArrayList<>();
    private final RemoteDesktopView.Input recorder = new RemoteDesktopView.Input() {
        // Flags are printed in lower-case hex without a prefix, so DOWN | LEFT appears as 9000.
        @Override public void mouse(int x, int y, int flags) { sent.add("mouse " + x + " " + y + " " + Integer.toHexString(flags)); }
        @Override public void key(int keyCode, boolean down) { sent.add("key " + keyCode + (down ? " down" : " up")); }
        @Override public void text(CharSequence value) { sent.add("text " + value); }
    };

    /**
     * Runs the main looper's pending messages so that work posted by a click has run before the
     * asserts.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    private static void click(View root, int id) { root.findViewById(id).performClick(); idle(); }
    /**
     * Finds a key by its content description "Key " plus its label and clicks the first match; it
     * does not idle the looper afterwards.
     */
    private static void press(View root, String key) {
        ArrayList<View> found = new ArrayList<>(); root.findViewsWithText(found, "Key " + key, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }
    /**
     * A single-pointer event whose down time is 0; each call makes a new event, and the event is
     * recycled after dispatch.
     */
    private static void touch(View view, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0); view.dispatchTouchEvent(e); e.recycle();
    }
    /** Two fingers at x1 and x2, both at height y. */
    private static void fingers(View view, int action, float x1, float x2, float y) {
        // Pointer ids 0 and 1 with pressure 1; callers shift the pointer index 1 into the action
        // by 8 bits, the platform's pointer index shift, for POINTER_DOWN and POINTER_UP.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2]; MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) { ids[i] = new MotionEvent.PointerProperties(); ids[i].id = i; at[i] = new MotionEvent.PointerCoords(); at[i].x = i == 0 ? x1 : x2; at[i].y = y; at[i].pressure = 1; }
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0); view.dispatchTouchEvent(e); e.recycle();
    }
    private static String status(ControlsPreviewActivity a) { return ((TextView) a.findViewById(R.id.zalroria_status)).getText().toString(); }
    private static boolean enabled(View root, int id) { return root.findViewById(id).isEnabled(); }

    @Test public void theScreenTurnsEveryControlIntoDesktopInput() {
        ControlsPreviewActivity a = Robolectric.buildActivity(ControlsPreviewActivity.class).setup().get(); idle();
        DesktopControls controls = a.controls(); RemoteDesktopView desktop = controls.desktop; View keyboard = a.findViewById(R.id.zalroria_compact_keyboard);
        // Every counter in the status line starts at zero before any control is used.
        assertEquals("OFFLINE DEMO · text 0 · keys 0 · clicks 0 · wheel 0", status(a));

        click(controls, R.id.zalroria_keyboard_compact); assertEquals(View.VISIBLE, keyboard.getVisibility());
        // Shift turns the next letter's label into upper case, so "W" can be found; q and W each
        // count as one text event.
        press(controls, "q"); press(controls, "Shift"); press(controls, "W");
        assertEquals("W", a.lastText); assertEquals("OFFLINE DEMO · text 2 · keys 0 · clicks 0 · wheel 0", status(a));
        // Ctrl then c sends key events rather than text: two downs, Ctrl and C, with C last, and
        // the text count stays at 2.
        press(controls, "Ctrl"); press(controls, "c");
        assertEquals(2, a.textEvents); assertEquals(2, a.keyDowns); assertEquals(KeyEvent.KEYCODE_C, a.lastKeyDown);
        press(controls, "⌫"); assertEquals(KeyEvent.KEYCODE_DEL, a.lastKeyDown); press(controls, "←"); assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, a.lastKeyDown);
        press(controls, "Hide"); assertEquals(View.GONE, keyboard.getVisibility());

        // A tap in the middle of the view lands on the fitted image, so it sends a click.
        touch(desktop, MotionEvent.ACTION_DOWN, desktop.getWidth() / 2f, desktop.getHeight() / 2f); touch(desktop, MotionEvent.ACTION_UP, desktop.getWidth() / 2f, desktop.getHeight() / 2f);
        assertEquals(1, a.clickDowns);
        // The right-click button adds a second button-down.
        click(controls, R.id.zalroria_right_click); assertEquals(2, a.clickDowns);
        click(controls, R.id.zalroria_scroll_up); assertEquals(120, a.verticalWheel);
        // One step up then one step down leaves the status line's wheel figure at 0, while the
        // click count stays at 2.
        click(controls, R.id.zalroria_scroll_down); assertTrue(status(a).endsWith("clicks 2 · wheel 0"));

        click(controls, R.id.zalroria_navigation_toggle);
        // While the image is fitted there is nothing to pan to, so the left and right arrows are
        // disabled.
        assertFalse(enabled(controls, R.id.zalroria_navigation_left) || enabled(controls, R.id.zalroria_navigation_right));
        click(controls, R.id.zalroria_zoom_in);
        assertTrue(enabled(controls, R.id.zalroria_navigation_left) && enabled(controls, R.id.zalroria_navigation_right) && enabled(controls, R.id.zalroria_navigation_down));
        // After one step right that arrow is disabled, so the view has reached that edge, while
        // left stays enabled.
        click(controls, R.id.zalroria_navigation_right);
        assertFalse(enabled(controls, R.id.zalroria_navigation_right)); assertTrue(enabled(controls, R.id.zalroria_navigation_left));
        // Fitting again disables all four arrows.
        click(controls, R.id.zalroria_fit);
        for (int id : new int[]{R.id.zalroria_navigation_up, R.id.zalroria_navigation_down, R.id.zalroria_navigation_left, R.id.zalroria_navigation_right}) assertFalse(enabled(controls, id));

        // Opening the full keyboard hides the compact one and hands focus to the desktop view,
        // which asks the IME to show.
        click(controls, R.id.zalroria_keyboard_compact); click(controls, R.id.zalroria_keyboard_full);
        assertEquals(View.GONE, keyboard.getVisibility()); assertTrue(desktop.hasFocus());
        assertTrue(shadowOf(a.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        InputConnection ime = desktop.onCreateInputConnection(new EditorInfo());
        // Composing text is held in the IME's editable and sends nothing, so the text count stays
        // at 2.
        ime.setComposingText("にほん", 1); assertEquals(2, a.textEvents);
        // The commit replaces the composing text and sends "日本" once, raising the count to 3.
        ime.commitText("日本", 1); assertEquals("日本", a.lastText); assertEquals(3, a.textEvents);
        // Deleting one character before the cursor becomes a Delete key stroke.
        int keys = a.keyDowns; ime.deleteSurroundingText(1, 0); assertEquals(KeyEvent.KEYCODE_DEL, a.lastKeyDown);
        // The hardware A key adds one down; the other down counted since keys was read came from
        // the Delete stroke.
        desktop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)); assertEquals(KeyEvent.KEYCODE_A, a.lastKeyDown); assertEquals(keys + 2, a.keyDowns);
    }

    /**
     * Back closes the compact keyboard first, then the navigation panel. After the second press
     * the controls panel is hidden too, and from then on each press toggles it. handleBack reports
     * every press as handled.
     */
    @Test public void backClosesTheKeyboardThenNavigationThenTogglesThePanel() {
        ControlsPreviewActivity a = Robolectric.buildActivity(ControlsPreviewActivity.class).setup().get(); idle();
        DesktopControls controls = a.controls(); View panel = a.findViewById(R.id.zalroria_controls_panel);
        click(controls, R.id.zalroria_navigation_toggle); click(controls, R.id.zalroria_keyboard_compact);
        assertTrue(controls.handleBack()); assertEquals(View.GONE, a.findViewById(R.id.zalroria_compact_keyboard).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.zalroria_navigation_panel).getVisibility());
        assertTrue(controls.handleBack()); assertEquals(View.GONE, a.findViewById(R.id.zalroria_navigation_panel).getVisibility());
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(controls.handleBack()); assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(controls.handleBack()); assertEquals(View.GONE, panel.getVisibility());
    }

    /**
     * The keyboard sits directly on a RemoteDesktopView that feeds the recorder; the two runnables
     * do nothing here. Shift affects only the next letter, so w stays lower case. Ctrl wraps only
     * the first c in Ctrl key events, and the second c goes as text. On the 123 page one Shift
     * press still covers both [ and ].
     */
    @Test public void shiftAndCtrlAreOneShotAndShiftStaysLatchedOnSymbols() {
        CompactKeyboard keyboard = new CompactKeyboard(RuntimeEnvironment.getApplication(), new RemoteDesktopView(RuntimeEnvironment.getApplication(), recorder), () -> {}, () -> {});
        press(keyboard, "Shift"); press(keyboard, "Q"); press(keyboard, "w");
        press(keyboard, "Ctrl"); press(keyboard, "c"); press(keyboard, "c");
        press(keyboard, "123"); press(keyboard, "Shift"); press(keyboard, "["); press(keyboard, "]");
        assertEquals(List.of("text Q", "text w", "key " + KeyEvent.KEYCODE_CTRL_LEFT + " down", "key " + KeyEvent.KEYCODE_C + " down", "key " + KeyEvent.KEYCODE_C + " up", "key " + KeyEvent.KEYCODE_CTRL_LEFT + " up", "text c", "text [", "text ]"), sent);
    }

    /**
     * Fitting 1280 by 800 into 640 by 600 gives scale 0.5. The tap at (100, 150) maps to remote
     * (200, 100): 100 / 0.5 and (150 − 100) / 0.5. The tap at y 50 lies above the image and sends
     * nothing. The six entries are the move, left down, left up, right down, right up and the
     * wheel flags for −120.
     */
    @Test public void tapsClickOnlyOnTheImageAndPanModeSendsNothing() {
        RemoteDesktopView view = new RemoteDesktopView(RuntimeEnvironment.getApplication(), recorder);
        view.setFrame(Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888)); view.layout(0, 0, 640, 600);
        // Fit: scale 0.5, the image 640 x 400 centred at top 100.
        touch(view, MotionEvent.ACTION_DOWN, 100, 150); touch(view, MotionEvent.ACTION_UP, 100, 150);
        touch(view, MotionEvent.ACTION_DOWN, 100, 50); touch(view, MotionEvent.ACTION_UP, 100, 50);
        view.rightClick(); view.wheel(-120, false);
        assertEquals(List.of("mouse 200 100 800", "mouse 200 100 9000", "mouse 200 100 1000", "mouse 200 100 a000", "mouse 200 100 2000", "mouse 200 100 388"), sent);
        // After zooming by 2 the image is wider than the view, so it can move in direction −1.
        sent.clear(); view.zoomBy(2); view.setPanMode(true); assertTrue(view.canMoveView(-1, 0));
        // A 620-pixel drag in pan mode moves the view; the view then can no longer move in
        // direction −1 but can in +1. Pan mode never clicks on release, so nothing is sent.
        touch(view, MotionEvent.ACTION_DOWN, 10, 300); touch(view, MotionEvent.ACTION_MOVE, 630, 300); touch(view, MotionEvent.ACTION_UP, 630, 300);
        assertFalse(view.canMoveView(-1, 0)); assertTrue(view.canMoveView(1, 0)); assertEquals(List.of(), sent);
    }

    /**
     * With density 3 one wheel step needs 144 pixels of movement. The first move after the second
     * finger lands only sets the anchor, then 18 moves of 20 pixels add up to 360. That is two
     * steps of +120, which print as flags 278, with 72 pixels left over. Both go to (0, 0) because
     * no tap has set the pointer. Both fingers keep the same spacing, so the zoom does not change
     * and the view still cannot move.
     */
    @Test public void twoFingersScrollAndPinchZoomWithoutClicking() {
        RemoteDesktopView view = new RemoteDesktopView(RuntimeEnvironment.getApplication(), recorder);
        view.setFrame(Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888)); view.layout(0, 0, 1280, 800);
        touch(view, MotionEvent.ACTION_DOWN, 400, 300); fingers(view, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 400, 600, 300);
        for (int y = 300; y <= 660; y += 20) fingers(view, MotionEvent.ACTION_MOVE, 400, 600, y);
        fingers(view, MotionEvent.ACTION_POINTER_UP | (1 << 8), 400, 600, 660); touch(view, MotionEvent.ACTION_MOVE, 400, 600); touch(view, MotionEvent.ACTION_UP, 400, 600);
        assertEquals(List.of("mouse 0 0 278", "mouse 0 0 278"), sent);
        sent.clear(); assertFalse(view.canMoveView(1, 0));
        // Spreading the fingers from 100 to 700 pixels apart around a fixed centre zooms in, so
        // the view can then move both ways. The fingers' y never changes, so nothing scrolls and
        // nothing is sent.
        touch(view, MotionEvent.ACTION_DOWN, 600, 400); fingers(view, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 600, 700, 400);
        for (int i = 1; i <= 10; i++) fingers(view, MotionEvent.ACTION_MOVE, 600 - 30 * i, 700 + 30 * i, 400);
        assertTrue(view.canMoveView(1, 0) && view.canMoveView(-1, 0)); assertEquals(List.of(), sent);
    }

    @Test public void viewportKeepsItsGeometryRules() {
        // The fit scale is min(1000/1280, 500/800) = 0.625, so the image is 800 by 500, centred at
        // left 100 and top 0, and cannot move in any direction.
        DesktopViewport v = new DesktopViewport(); v.viewSize(1000, 500); v.remoteSize(1280, 800);
        assertEquals(1000 - 800, 2 * v.left(), .01f); assertEquals(0, v.top(), .01f);
        for (int[] d : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) { assertFalse(v.canMoveView(d[0], d[1])); assertFalse(v.moveView(d[0], d[1], 50, 50)); }
        // Zoom is clamped to the range 1 to 8.
        v.zoomBy(100, 0, 0); assertEquals(8, v.zoom(), 0); v.zoomBy(.001f, 0, 0); assertEquals(1, v.zoom(), 0);
        // Zooming around a focus point keeps the same remote pixel under that point.
        v.zoomBy(2, 300, 200); int x = v.remoteX(300), y = v.remoteY(200); v.zoomBy(1.5f, 300, 200);
        assertEquals(x, v.remoteX(300)); assertEquals(y, v.remoteY(200));
        // One huge step reaches the edge, and after that a further step in that direction reports
        // false.
        assertTrue(v.canMoveView(1, 0)); assertTrue(v.moveView(1, 0, 10_000, 0)); assertFalse(v.canMoveView(1, 0)); assertFalse(v.moveView(1, 0, 10, 0));
        // Screen positions far outside the image clamp to the first and last remote column.
        assertEquals(0, v.remoteX(-1e6f)); assertEquals(1279, v.remoteX(1e6f));
        // Pins the exact flag words for a normal step of −120 and for a fine step of −1000.
        assertEquals(0x188 | 0x200, DesktopViewport.wheelFlags(-120, false)); assertEquals(0x101 | 0x200, DesktopViewport.wheelFlags(-1000, true));
    }
}
