package com.zalroria.remoteaccess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows the remote frame through DesktopViewport and turns touches and keys into Input calls; to
 * the IME it is a text editor whose committed text goes to Input.text.
 */
public final class RemoteDesktopView extends View {
    /** x and y are remote pixels; flags are RDP pointer flags; key codes are Android's. */
    public interface Input { void mouse(int x, int y, int flags); void key(int keyCode, boolean down); void text(CharSequence value); }
    /**
     * Flags combine by OR: a press is DOWN with the button bit, and the button bit alone is the
     * release. In hex, MOVE is 800, a left press 9000 and a left release 1000.
     */
    private static final int MOVE = 0x0800, DOWN = 0x8000, LEFT = 0x1000, RIGHT = 0x2000;
    private final Input input; private final DesktopViewport viewport = new DesktopViewport(); private final ScaleGestureDetector pinch;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG); private final RectF target = new RectF(); private final int slop;
    /**
     * pointerX and pointerY start at 0, so a right click or wheel before any tap goes to remote
     * 0,0.
     */
    private Bitmap frame; private boolean panMode, twoFingers, dragged; private float downX, downY, lastX, lastY, scrolled; private int pointerX, pointerY;

    public RemoteDesktopView(Context context, Input input) {
        // slop is how far, in pixels, a finger may wander from its down point and still count as a
        // tap.
        super(context); this.input = input; setFocusable(true); setFocusableInTouchMode(true); slop = ViewConfiguration.get(context).getScaledTouchSlop();
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Returning true makes the detector measure each factor against the previous event, so
            // zoomBy gets small step factors that multiply up, centred on the fingers.
            @Override public boolean onScale(ScaleGestureDetector d) { viewport.zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY()); invalidate(); return true; } });
    }
    /** A frame of a new size resets the viewport to fit it. */
    public void setFrame(Bitmap bitmap) { if (frame == null || frame.getWidth() != bitmap.getWidth() || frame.getHeight() != bitmap.getHeight()) viewport.remoteSize(bitmap.getWidth(), bitmap.getHeight()); frame = bitmap; invalidate(); }
    /**
     * A keyboard opening or closing resizes the view; the pointer's last position stays in sight.
     */
    @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) { viewport.viewSize(w, h); viewport.reveal(pointerX, pointerY, 48 * getResources().getDisplayMetrics().density); invalidate(); }
    /**
     * The whole frame is stretched into the viewport's rectangle; FILTER_BITMAP_FLAG smooths it
     * when scaled.
     */
    @Override protected void onDraw(Canvas canvas) { if (frame == null) return; target.set(viewport.left(), viewport.top(), viewport.left() + viewport.width(), viewport.top() + viewport.height()); canvas.drawBitmap(frame, null, target, paint); }
    public void fit() { viewport.fit(); invalidate(); }
    public void fill() { viewport.fill(); invalidate(); }
    /**
     * Buttons zoom about the view's centre; a pinch zooms about the fingers.
     */
    public void zoomBy(float factor) { viewport.zoomBy(factor, getWidth() / 2f, getHeight() / 2f); invalidate(); }
    public void setPanMode(boolean on) { panMode = on; }
    public boolean isPanMode() { return panMode; }
    /** One step is a quarter of the view's size. */
    public void moveView(int directionX, int directionY) { viewport.moveView(directionX, directionY, getWidth() / 4f, getHeight() / 4f); invalidate(); }
    public boolean canMoveView(int directionX, int directionY) { return viewport.canMoveView(directionX, directionY); }

    /**
     * One finger taps (a left click on the image) or, in pan mode, drags the view; two fingers
     * pinch to zoom and scroll by 120 for each 48 dp that they move.
     */
    @Override public boolean onTouchEvent(MotionEvent e) {
        // The detector gets every event, including the ones the switch ignores, so it sees each
        // pointer come and go.
        pinch.onTouchEvent(e);
        switch (e.getActionMasked()) {
            // Each new gesture starts as a possible one-finger tap.
            case MotionEvent.ACTION_DOWN: downX = lastX = e.getX(); downY = lastY = e.getY(); twoFingers = dragged = false; break;
            // A finger that comes or goes moves the fingers' centre, so the next move only anchors it.
            case MotionEvent.ACTION_POINTER_DOWN: case MotionEvent.ACTION_POINTER_UP: twoFingers = true; scrolled = 0; lastY = Float.NaN; break;
            case MotionEvent.ACTION_MOVE:
                // Two-finger mode lasts until the next ACTION_DOWN, so the finger left after a
                // lift neither pans nor clicks. At density 3 a step is 144 px.
                if (twoFingers) { float y = focusY(e), step = 48 * getResources().getDisplayMetrics().density;
                    // Movement adds up across events and each full step sends one notch; the
                    // remainder carries over. 360 px down at 144 px a step sends two +120 notches
                    // and keeps 72. A move with one finger left only moves the anchor.
                    if (e.getPointerCount() > 1 && !Float.isNaN(lastY)) { scrolled += y - lastY; while (Math.abs(scrolled) >= step) { wheel(scrolled > 0 ? 120 : -120, false); scrolled -= Math.signum(scrolled) * step; } }
                    lastY = y; break; }
                // Once past slop the gesture stays dragged, even if the finger comes back.
                if (Math.abs(e.getX() - downX) > slop || Math.abs(e.getY() - downY) > slop) dragged = true;
                // Pans by the change since the last event, not since the down point.
                if (panMode) { viewport.pan(e.getX() - lastX, e.getY() - lastY); invalidate(); }
                lastX = e.getX(); lastY = e.getY(); break;
            // Only a one-finger touch that never left slop and is not in pan mode clicks.
            case MotionEvent.ACTION_UP: if (!twoFingers && !dragged && !panMode) click(e.getX(), e.getY()); break;
            default: break;
        }
        // Consuming ACTION_DOWN is what brings the later move and up events here.
        return true;
    }
    /**
     * The mean height of all fingers, so a pinch that keeps its centre still does not scroll.
     */
    private static float focusY(MotionEvent e) { float sum = 0; for (int i = 0; i < e.getPointerCount(); i++) sum += e.getY(i); return sum / e.getPointerCount(); }
    /** A tap beside the image sends nothing. */
    private void click(float x, float y) {
        // Points outside the image would map to a clamped edge pixel, so they send nothing
        // instead.
        if (!viewport.contains(x, y)) return;
        // The tapped point becomes the target for later right clicks and wheel notches. At scale
        // 0.5 with the image top at 100, a tap at 100,150 gives remote 200,100.
        pointerX = viewport.remoteX(x); pointerY = viewport.remoteY(y);
        // A move, then a press and release at the same point, so the desktop sees the click where
        // it landed.
        input.mouse(pointerX, pointerY, MOVE); input.mouse(pointerX, pointerY, DOWN | LEFT); input.mouse(pointerX, pointerY, LEFT);
    }
    /**
     * Sent at the last tapped point, with no move first.
     */
    public void rightClick() { input.mouse(pointerX, pointerY, DOWN | RIGHT); input.mouse(pointerX, pointerY, RIGHT); }
    public void wheel(int delta, boolean fine) { input.mouse(pointerX, pointerY, DesktopViewport.wheelFlags(delta, fine)); }
    public void keyStroke(int keyCode) { input.key(keyCode, true); input.key(keyCode, false); }
    /**
     * With ctrl the character goes as key events inside Ctrl down and up, so Ctrl+c reaches the
     * desktop as a shortcut; otherwise as text.
     */
    public void type(String text, boolean ctrl) {
        if (!ctrl) { input.text(text); return; }
        // getEvents returns null for characters the virtual keyboard map cannot type; then only
        // Ctrl goes down and up.
        KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
        input.key(KeyEvent.KEYCODE_CTRL_LEFT, true);
        if (events != null) for (KeyEvent event : events) input.key(event.getKeyCode(), event.getAction() == KeyEvent.ACTION_DOWN);
        // Ctrl is released on every path, so it never stays held on the desktop.
        input.key(KeyEvent.KEYCODE_CTRL_LEFT, false);
    }
    /**
     * Focus comes first: the soft keyboard attaches to the focused view.
     */
    public void showSystemKeyboard() { requestFocus(); getContext().getSystemService(InputMethodManager.class).showSoftInput(this, 0); }

    /** Hardware keys go to the desktop; system keys such as Back stay with Android. */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) { if (event.isSystem()) return super.onKeyDown(keyCode, event); input.key(keyCode, true); return true; }
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) { if (event.isSystem()) return super.onKeyUp(keyCode, event); input.key(keyCode, false); return true; }
    /**
     * Without this the IME does not treat the view as a text field.
     */
    @Override public boolean onCheckIsTextEditor() { return true; }
    /**
     * Composing text (Japanese, for example) stays in the IME's editable until it is committed;
     * then it is sent once and the editable is emptied.
     */
    @Override public InputConnection onCreateInputConnection(EditorInfo info) {
        // No suggestions, no extract UI and no full screen, so a landscape keyboard does not cover
        // the desktop with its own editor.
        info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS; info.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        // The true gives a full editor with an Editable, where composing text waits.
        return new BaseInputConnection(this, true) {
            // The text lands in the editable first, then send delivers all of it.
            @Override public boolean commitText(CharSequence text, int position) { super.commitText(text, position); send(); return true; }
            @Override public boolean finishComposingText() { super.finishComposingText(); send(); return true; }
            // The desktop's text is not in the editable, so each deleted character becomes a Del
            // or Forward Del keystroke.
            @Override public boolean deleteSurroundingText(int before, int after) { for (int i = 0; i < before; i++) keyStroke(KeyEvent.KEYCODE_DEL); for (int i = 0; i < after; i++) keyStroke(KeyEvent.KEYCODE_FORWARD_DEL); return true; }
            // Any action other than ACTION_DOWN is sent as a release.
            @Override public boolean sendKeyEvent(KeyEvent event) { input.key(event.getKeyCode(), event.getAction() == KeyEvent.ACTION_DOWN); return true; }
            // An empty editable sends nothing, so finishing with no composition is silent.
            // Clearing stops the same text being sent twice.
            private void send() { Editable editable = getEditable(); if (editable.length() > 0) { input.text(editable.toString()); editable.clear(); } }
        };
    }
}
