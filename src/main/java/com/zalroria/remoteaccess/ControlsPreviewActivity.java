/*
 * Hosts DesktopControls with an in-memory input sink instead of a live session. Mouse, key and
 * text events only update the public counters and refresh the status line. The desktop view shows
 * a 1280x800 bitmap drawn locally by demo. On the first window focus it enters immersive mode and
 * hides both keyboards; later focus gains only reapply immersive mode.
 */
package com.zalroria.remoteaccess;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;

public final class ControlsPreviewActivity extends Activity {
    private DesktopControls controls; private boolean firstFocus = true;
    public int textEvents, keyDowns, lastKeyDown, clickDowns, verticalWheel, horizontalWheel;
    public String lastText = "";
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DesktopControls.configureWindow(this);
        controls = new DesktopControls(this, new RemoteDesktopView.Input() {
            @Override public void mouse(int x, int y, int flags) {
                // Bit 0x200 is checked first, so wheel bits win over 0x8000. Events with none of
                // the three bits change no counter but still refresh the status.
                if ((flags & 0x200) != 0) verticalWheel += signed(flags); else if ((flags & 0x400) != 0) horizontalWheel += signed(flags); else if ((flags & 0x8000) != 0) clickDowns++;
                feedback();
            }
            @Override public void key(int keyCode, boolean down) { if (down) { keyDowns++; lastKeyDown = keyCode; } feedback(); }
            @Override public void text(CharSequence value) { textEvents++; lastText = value.toString(); feedback(); }
        }, this::finish);
        // Events raised while the DesktopControls constructor runs find controls still null, so
        // feedback skips them; this explicit call shows the first status.
        setContentView(controls); controls.desktop.setFrame(demo()); feedback(); controls.desktop.requestFocus();
    }
    /**
     * horizontalWheel, lastKeyDown and lastText are counted but never shown in the status text.
     */
    private void feedback() { if (controls != null) controls.setStatus("OFFLINE DEMO · text " + textEvents + " · keys " + keyDowns + " · clicks " + clickDowns + " · wheel " + verticalWheel); }
    public DesktopControls controls() { return controls; }
    private Bitmap demo() {
        Bitmap bitmap = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(bitmap); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); canvas.drawColor(Color.rgb(21, 32, 50));
        // Lines every 80 px give 16 vertical and 10 horizontal grid lines.
        paint.setColor(Color.rgb(47,65,89)); paint.setStrokeWidth(1); for (int x=0; x<1280; x+=80) canvas.drawLine(x,0,x,800,paint); for (int y=0; y<800; y+=80) canvas.drawLine(0,y,1280,y,paint);
        paint.setColor(Color.rgb(90,201,222)); paint.setTextSize(46); canvas.drawText("OFFLINE DESKTOP CONTROLS DEMO", 48, 95, paint); paint.setColor(Color.WHITE); paint.setTextSize(28);
        canvas.drawText("Pinch to zoom. Pan mode moves the enlarged desktop.", 48, 160, paint); canvas.drawText("Two fingers scroll. The menu and keyboard can be hidden.", 48, 205, paint);
        paint.setColor(Color.rgb(39,57,80)); canvas.drawRoundRect(48,260,1232,650,18,18,paint); paint.setColor(Color.WHITE); paint.setTextSize(30);
        canvas.drawText("Practice without touching your Windows PC", 80, 315, paint); paint.setTextSize(24); canvas.drawText("This screen contains no real connection or credentials.", 80, 363, paint); canvas.drawText("Use Compact keys, or Full keyboard for Japanese input.", 80, 410, paint);
        // Draws four corner labels: LEFT at x 10 and RIGHT at x 1150, each at y 35 and y 770.
        paint.setColor(Color.rgb(255,196,99)); for (int x : new int[]{10,1150}) for (int y : new int[]{35,770}) canvas.drawText(x==10?"LEFT":"RIGHT", x, y, paint);
        return bitmap; }
    @Override public void onBackPressed() { finish(); }
    /**
     * firstFocus is cleared so that returning to the window later does not hide the keyboards
     * again.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (hasFocus && controls != null) { controls.immersive(); if (firstFocus) { firstFocus = false; controls.hideKeyboards(); } } }
    /**
     * Reads the low 9 bits as a signed value with 0x100 as the sign bit. For example, 0x178 (376)
     * has that bit set and gives 376-512 = -136, while 0x078 gives 120.
     */
    private int signed(int mask) { int value = mask & 0x1ff; return (mask & 0x100) != 0 ? value - 512 : value; }
}
