/*
 * Builds a four-row on-screen keyboard that sends text and key strokes to a RemoteDesktopView. Any
 * change to the shift, ctrl or numbers flags clears every view and rebuilds all rows in render, so
 * labels always match the flags. Character keys call desktop.type with the current ctrl flag and
 * then clear it. Enter, backspace and the arrows go through desktop.keyStroke instead. Hide and
 * Full just run the Runnables the caller supplied.
 */
package com.zalroria.remoteaccess;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;

public final class CompactKeyboard extends LinearLayout {
    /**
     * In letter mode, shifted is released after one typed character; in numbers mode it stays on
     * until toggled. ctrl applies to the next typed character only.
     */
    private final RemoteDesktopView desktop; private final Runnable hide; private final Runnable full; private boolean shifted; private boolean ctrl; private boolean numbers;

    public CompactKeyboard(Context context, RemoteDesktopView desktop, Runnable hide, Runnable full) {
        super(context); this.desktop = desktop; this.hide = hide; this.full = full; setOrientation(VERTICAL); setBackgroundColor(Color.rgb(15, 22, 32)); setContentDescription("Compact remote keyboard"); render();
    }
    /**
     * Each row has height 0 and weight 1, so the four rows split the keyboard height equally.
     */
    private LinearLayout row() { LinearLayout row = new LinearLayout(getContext()); addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1)); return row; }
    /**
     * Zeroed padding and minimum sizes let layout weights alone size each key. Autosize shrinks
     * the label in 1sp steps from 16sp down to 8sp so it stays on one line. focusable false stops
     * the buttons from taking focus.
     */
    static Button button(Context context, String label) {
        Button button = new Button(context); button.setText(label); button.setAllCaps(false); button.setTextColor(Color.WHITE); button.setPadding(0, 0, 0, 0);
        button.setMinHeight(0); button.setMinimumHeight(0); button.setMinWidth(0); button.setMinimumWidth(0);
        button.setFocusable(false); button.setMaxLines(1); button.setAutoSizeTextTypeUniformWithConfiguration(8, 16, 1, TypedValue.COMPLEX_UNIT_SP);
        // The corner radius is 6dp converted to pixels, e.g. 18px at density 3.
        GradientDrawable background = new GradientDrawable(); background.setColor(Color.rgb(39, 55, 74)); background.setCornerRadius(6 * context.getResources().getDisplayMetrics().density); button.setBackground(background); return button;
    }
    /**
     * Width 0 plus weight makes widths proportional: the bottom row's weights total 10, so Space
     * (2.5) gets a quarter of the row.
     */
    private void key(LinearLayout row, String label, float weight, Runnable action) {
        Button button = button(getContext(), label); button.setContentDescription("Key " + label); LayoutParams p = new LayoutParams(0, LayoutParams.MATCH_PARENT, weight); p.setMargins(1, 1, 1, 1); row.addView(button, p); button.setOnClickListener(v -> action.run());
    }
    /**
     * Each character of value becomes its own key, and s is captured per iteration so every lambda
     * types its own character.
     */
    private void characters(LinearLayout row, String value) { for (int i=0;i<value.length();i++) { String s = String.valueOf(value.charAt(i)); key(row, s, 1, () -> { desktop.type(s, ctrl); ctrl = false; if (shifted && !numbers) shifted = false; render(); }); } }
    /**
     * Leaves numbers mode as it is and redraws so the Shift and Ctrl labels lose their marker.
     */
    public void resetModifiers() { shifted = false; ctrl = false; render(); }
    private void render() {
        removeAllViews();
        LinearLayout numbersRow = row(); characters(numbersRow, numbers ? (shifted ? "[]{}<>^~|\\" : "1234567890") : (shifted ? "QWERTYUIOP" : "qwertyuiop"));
        // Numbers mode fills this row with ten symbols and has no Enter key; letter mode has nine
        // letters plus Enter.
        LinearLayout middle = row(); if (numbers) characters(middle, shifted ? "_=*\":;!?,." : "@#$%&-+()/"); else { characters(middle, shifted ? "ASDFGHJKL" : "asdfghjkl"); key(middle, "Enter", 1, () -> desktop.keyStroke(KeyEvent.KEYCODE_ENTER)); }
        // The bullet in the Shift label is the only visual sign that shift is on.
        LinearLayout last = row(); key(last, shifted ? "Shift •" : "Shift", 1, () -> { shifted = !shifted; render(); }); characters(last, numbers ? ".?!:;'," : (shifted ? "ZXCVBNM" : "zxcvbnm")); key(last, "⌫", 1, () -> desktop.keyStroke(KeyEvent.KEYCODE_DEL)); key(last, "Hide", 1, hide);
        // Switching modes also clears shift, so each mode opens on its first character set. Space
        // always types without ctrl and clears it, but it does not release shift.
        LinearLayout bottom = row(); key(bottom, numbers ? "ABC" : "123", 1, () -> { numbers = !numbers; shifted = false; render(); }); key(bottom, ctrl ? "Ctrl •" : "Ctrl", 1, () -> { ctrl = !ctrl; render(); }); key(bottom, "Space", 2.5f, () -> { desktop.type(" ", false); ctrl = false; render(); }); key(bottom, "←", 1, () -> desktop.keyStroke(KeyEvent.KEYCODE_DPAD_LEFT)); key(bottom, "↓", 1, () -> desktop.keyStroke(KeyEvent.KEYCODE_DPAD_DOWN)); key(bottom, "↑", 1, () -> desktop.keyStroke(KeyEvent.KEYCODE_DPAD_UP)); key(bottom, "→", 1, () -> desktop.keyStroke(KeyEvent.KEYCODE_DPAD_RIGHT)); key(bottom, "Full", 1.5f, full);
    }
}
