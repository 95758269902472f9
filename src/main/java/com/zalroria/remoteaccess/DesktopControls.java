/*
 * Builds the remote-desktop screen as a vertical layout with two parts. The top part is a stage
 * that fills the spare height and holds the desktop view. Over it float a scrolling control panel
 * with its Menu toggle and a four-arrow view navigation pad with its Nav toggle. The bottom part
 * is a compact keyboard. A window-insets listener pads the layout for system bars and the IME. It
 * shows the compact keyboard only while `wantCompact` is set and the IME is hidden. `showCompact`,
 * `showFull` and `hideKeyboards` change those two flags and then trigger that listener again.
 * `configureWindow` is static and sets up the activity window for edge-to-edge, immersive display.
 */
package com.zalroria.remoteaccess;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public final class DesktopControls extends LinearLayout {
    public final RemoteDesktopView desktop;
    private final Activity activity;
    private final FrameLayout stage;
    private final ScrollView panel;
    private final TextView status;
    private final Button pan;
    private final Button toggle;
    private final FrameLayout navigationPanel;
    private final Button navigationUp;
    private final Button navigationDown;
    private final Button navigationLeft;
    private final Button navigationRight;
    private final Button navigationToggle;
    private final CompactKeyboard keyboard;
    /**
     * Last IME visibility seen by the insets listener; `showCompact` and `handleBack` read it to
     * choose between the compact keyboard and the system one.
     */
    private boolean imeVisible;
    /**
     * Set only by `showCompact` and cleared by `showFull` and `hideKeyboards`, so the insets
     * listener brings the compact keyboard back after the IME closes only when it was asked for.
     */
    private boolean wantCompact;

    public DesktopControls(Activity a, RemoteDesktopView.Input input, Runnable close) {
        super(a); activity = a; setOrientation(VERTICAL); setBackgroundColor(Color.rgb(15,20,29));
        // Height 0 with weight 1 lets the stage take whatever height the compact keyboard, added
        // below it later, leaves free, so showing the keyboard shrinks the stage rather than
        // covering it.
        stage = new FrameLayout(a); addView(stage, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        desktop = new RemoteDesktopView(a, input); desktop.setId(R.id.zalroria_desktop); stage.addView(desktop, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        panel = new ScrollView(a); panel.setId(R.id.zalroria_controls_panel); panel.setFillViewport(false); panel.setBackground(panelBackground());
        // The bottom margin of 64dp sits above the Menu toggle, which is 48dp tall with an 8dp
        // margin (56dp in total), so the panel never covers its own toggle.
        panel.setElevation(dp(8)); FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dp(320), dp(260), Gravity.END | Gravity.BOTTOM);
        p.setMargins(dp(8), dp(8), dp(8), dp(64)); stage.addView(panel, p);
        LinearLayout content = new LinearLayout(a); content.setOrientation(VERTICAL); content.setPadding(dp(8), dp(8), dp(8), dp(8)); panel.addView(content);
        status = new TextView(a); status.setId(R.id.zalroria_status); status.setTextColor(Color.WHITE); status.setTextSize(12); status.setText("Preparing desktop..."); content.addView(status);
        LinearLayout row = row(content); action(row, "Compact keys", R.id.zalroria_keyboard_compact, this::showCompact); action(row, "Full keyboard", R.id.zalroria_keyboard_full, this::showFull);
        // Each geometry action calls `updateNavigation` afterwards, because a new zoom or fit can
        // enable or disable arrows, and then closes the panel.
        row = row(content); action(row, "Fit", R.id.zalroria_fit, () -> { desktop.fit(); updateNavigation(); showPanel(false); }); action(row, "Fill", R.id.zalroria_fill, () -> { desktop.fill(); updateNavigation(); showPanel(false); });
        // The zoom factors are reciprocals, 1.5 and about 0.667.
        action(row, "Zoom +", R.id.zalroria_zoom_in, () -> { desktop.zoomBy(1.5f); updateNavigation(); showPanel(false); }); action(row, "Zoom -", R.id.zalroria_zoom_out, () -> { desktop.zoomBy(1/1.5f); updateNavigation(); showPanel(false); });
        row = row(content); pan = action(row, "Pan: off", R.id.zalroria_pan, () -> { desktop.setPanMode(!desktop.isPanMode()); updatePan(); showPanel(false); });
        action(row, "Right click", R.id.zalroria_right_click, () -> { desktop.rightClick(); showPanel(false); });
        // Scroll, Tab and Esc leave the panel open so they can be pressed repeatedly; the wheel
        // deltas are ±120.
        row = row(content); action(row, "Scroll up", R.id.zalroria_scroll_up, () -> desktop.wheel(120, false)); action(row, "Scroll down", R.id.zalroria_scroll_down, () -> desktop.wheel(-120, false));
        // Android key codes are passed to keyStroke unchanged; NO_ID leaves a button without an
        // id.
        action(row, "Tab", NO_ID, () -> desktop.keyStroke(KeyEvent.KEYCODE_TAB)); action(row, "Esc", NO_ID, () -> desktop.keyStroke(KeyEvent.KEYCODE_ESCAPE));
        // The caller's close runnable is run unchanged.
        row = row(content); action(row, "Hide controls", NO_ID, () -> showPanel(false)); action(row, "Close session", R.id.zalroria_close, close);
        TextView hint = new TextView(a); hint.setText("Pinch: zoom | Two fingers: scroll\nPan mode and View Nav move only the enlarged view; no remote clicks."); hint.setTextSize(11); hint.setTextColor(Color.LTGRAY); content.addView(hint);
        toggle = CompactKeyboard.button(a, "Menu"); toggle.setId(R.id.zalroria_controls_toggle); toggle.setContentDescription("Show desktop controls");
        toggle.setAlpha(.88f); toggle.setElevation(dp(10)); FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(dp(52), dp(48), Gravity.END | Gravity.BOTTOM);
        // One toggle both opens and closes the panel, deciding from its current visibility.
        tp.setMargins(dp(8), dp(8), dp(8), dp(8)); stage.addView(toggle, tp); toggle.setOnClickListener(v -> showPanel(panel.getVisibility() != VISIBLE));

        navigationPanel = new FrameLayout(a); navigationPanel.setId(R.id.zalroria_navigation_panel); navigationPanel.setPadding(dp(4), dp(4), dp(4), dp(4));
        navigationPanel.setBackground(panelBackground()); navigationPanel.setElevation(dp(8));
        FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(dp(172), dp(172), Gravity.START | Gravity.BOTTOM);
        // Mirrors the control panel at the bottom-start corner, with the same 64dp bottom margin
        // above the Nav toggle.
        np.setMargins(dp(8), dp(8), dp(8), dp(64)); stage.addView(navigationPanel, np);
        TextView navigationHint = new TextView(a); navigationHint.setText("Move view"); navigationHint.setTextSize(11); navigationHint.setTextColor(Color.LTGRAY); navigationHint.setGravity(Gravity.CENTER);
        navigationPanel.addView(navigationHint, new FrameLayout.LayoutParams(dp(76), dp(34), Gravity.CENTER));
        // The last two arguments are the x and y direction passed to `moveView`; screen y grows
        // downwards, so up is -1.
        navigationUp = navigation(navigationPanel, "\u25b2", "View up", R.id.zalroria_navigation_up, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, -1);
        navigationDown = navigation(navigationPanel, "\u25bc", "View down", R.id.zalroria_navigation_down, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 1);
        navigationLeft = navigation(navigationPanel, "\u25c0", "View left", R.id.zalroria_navigation_left, Gravity.START | Gravity.CENTER_VERTICAL, -1, 0);
        navigationRight = navigation(navigationPanel, "\u25b6", "View right", R.id.zalroria_navigation_right, Gravity.END | Gravity.CENTER_VERTICAL, 1, 0);
        navigationToggle = CompactKeyboard.button(a, "Nav"); navigationToggle.setId(R.id.zalroria_navigation_toggle); navigationToggle.setContentDescription("Show view navigation controls");
        navigationToggle.setAlpha(.88f); navigationToggle.setElevation(dp(10));
        FrameLayout.LayoutParams ntp = new FrameLayout.LayoutParams(dp(52), dp(48), Gravity.START | Gravity.BOTTOM);
        ntp.setMargins(dp(8), dp(8), dp(8), dp(8)); stage.addView(navigationToggle, ntp); navigationToggle.setOnClickListener(v -> showNavigation(navigationPanel.getVisibility() != VISIBLE));
        // The keyboard starts hidden at 160dp, and `onMeasure` later resizes it from the available
        // height.
        keyboard = new CompactKeyboard(a, desktop, this::hideKeyboards, this::showFull); keyboard.setId(R.id.zalroria_compact_keyboard); keyboard.setVisibility(GONE); addView(keyboard, new LayoutParams(LayoutParams.MATCH_PARENT, dp(160)));
        // Both overlays start hidden; `showNavigation` also runs `updateNavigation`, so the arrows
        // begin with the correct enabled state.
        showPanel(false); showNavigation(false);
        // Keeps the panel inside the stage. Width is the stage width minus 16dp, limited to 80 to
        // 320dp; height is the stage height minus 80dp, limited to 48 to 280dp. For example, a
        // stage of 300 by 250dp gives a panel of 284 by 170dp. Layout params are reassigned only
        // when the size actually changes, because `setLayoutParams` requests another layout and
        // would otherwise loop.
        stage.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob) -> { FrameLayout.LayoutParams pp=(FrameLayout.LayoutParams)panel.getLayoutParams();
            int w=Math.max(dp(80),Math.min(dp(320),stage.getWidth()-dp(16))); int h=Math.max(dp(48),Math.min(dp(280),stage.getHeight()-dp(80)));
            if(pp.width!=w||pp.height!=h){pp.width=w;pp.height=h;panel.setLayoutParams(pp);} updateNavigation(); });
        // Bottom padding takes the larger of the bar inset and the IME inset rather than their
        // sum, since the IME already covers the navigation bar. The insets are returned
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(this, (v, insets) -> { Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime()); imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
            setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            keyboard.setVisibility(wantCompact && !imeVisible ? VISIBLE : GONE); return insets; });
    }

    /**
     * Each call returns a new drawable, so the control panel and the navigation panel each get
     * their own instance.
     */
    private GradientDrawable panelBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.rgb(21, 32, 47));
        drawable.setCornerRadius(dp(12f));
        return drawable;
    }

    /**
     * Draws behind the bars, keeps the IME hidden with resize mode, and makes both bars
     * transparent. It turns off the navigation-bar contrast scrim on API 29 and above, where that
     * method exists, and hides the system bars so that a swipe reveals them only briefly.
     */
    public static void configureWindow(Activity a) { WindowCompat.setDecorFitsSystemWindows(a.getWindow(), false); a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); a.getWindow().setStatusBarColor(Color.TRANSPARENT); a.getWindow().setNavigationBarColor(Color.TRANSPARENT); if (Build.VERSION.SDK_INT >= 29) a.getWindow().setNavigationBarContrastEnforced(false); WindowInsetsControllerCompat c = WindowCompat.getInsetsController(a.getWindow(), a.getWindow().getDecorView()); c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); c.hide(WindowInsetsCompat.Type.systemBars()); }
    /**
     * Hides the system bars again, for example after a swipe has revealed them; `hideKeyboards`
     * calls it.
     */
    public void immersive() { WindowCompat.getInsetsController(activity.getWindow(), this).hide(WindowInsetsCompat.Type.systemBars()); }
    /**
     * Rounds density-scaled pixels; at a density of 2.75, dp(8) gives 22px.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private LinearLayout row(LinearLayout p) { LinearLayout r = new LinearLayout(getContext()); p.addView(r, new LayoutParams(LayoutParams.MATCH_PARENT, dp(44))); return r; }
    /**
     * Zero width with weight 1 splits each 44dp row equally between its buttons; `NO_ID` skips
     * `setId`.
     */
    private Button action(LinearLayout row, String label, int id, Runnable click) { Button b = CompactKeyboard.button(getContext(), label); if (id != NO_ID) b.setId(id); LayoutParams p = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1); p.setMargins(dp(2), dp(2), dp(2), dp(2)); row.addView(b, p); b.setOnClickListener(v -> click.run()); return b; }
    private Button navigation(FrameLayout panel, String label, String description, int id, int gravity, int x, int y) {
        Button button = CompactKeyboard.button(getContext(), label);
        button.setId(id); button.setContentDescription(description);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dp(48), dp(48), gravity); p.setMargins(dp(6), dp(6), dp(6), dp(6)); panel.addView(button, p);
        // Each arrow captures its direction, and after a move it refreshes every arrow, because
        // one step can reach an edge.
        button.setOnClickListener(v -> { desktop.moveView(x, y); updateNavigation(); }); return button;
    }
    private void updatePan() { pan.setText(desktop.isPanMode() ? "Pan: on" : "Pan: off"); }
    public void setStatus(String value) { status.setText(value); }
    /**
     * Changes only the visibility and the toggle's accessibility text; it does not touch keyboards
     * or navigation.
     */
    public void showPanel(boolean visible) { panel.setVisibility(visible ? VISIBLE : GONE); toggle.setContentDescription(visible ? "Hide desktop controls" : "Show desktop controls"); }

    public void showNavigation(boolean visible) {
        navigationPanel.setVisibility(visible ? VISIBLE : GONE);
        navigationToggle.setContentDescription(visible ? "Hide view navigation controls" : "Show view navigation controls");
        updateNavigation();
    }

    /**
     * An arrow is disabled and dimmed to 35% opacity whenever the desktop reports that it cannot
     * move the view in that direction.
     */
    private void updateNavigation() {
        boolean left = desktop.canMoveView(-1, 0), right = desktop.canMoveView(1, 0);
        boolean up = desktop.canMoveView(0, -1), down = desktop.canMoveView(0, 1);
        navigationLeft.setEnabled(left); navigationRight.setEnabled(right);
        navigationUp.setEnabled(up); navigationDown.setEnabled(down);
        navigationLeft.setAlpha(left ? 1f : .35f); navigationRight.setAlpha(right ? 1f : .35f);
        navigationUp.setAlpha(up ? 1f : .35f); navigationDown.setAlpha(down ? 1f : .35f);
    }

    /**
     * Hides the IME and shows the compact keyboard at once, unless the IME is still reported
     * visible. In that case the insets listener shows the keyboard when the IME closes, because
     * `wantCompact` is now true. `requestApplyInsets` makes the listener run again with the new
     * state.
     */
    public void showCompact() { wantCompact = true; activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); WindowCompat.getInsetsController(activity.getWindow(), this).hide(WindowInsetsCompat.Type.ime()); keyboard.setVisibility(imeVisible ? GONE : VISIBLE); keyboard.resetModifiers(); showPanel(false); desktop.requestFocus(); ViewCompat.requestApplyInsets(this); }
    /**
     * Soft-input mode becomes UNCHANGED so the window no longer forces the IME hidden. The `show`
     * call is posted to the desktop view so it runs after the current event and after
     * `showSystemKeyboard`. It then requests insets so the padding picks up the IME height.
     */
    public void showFull() { wantCompact = false; activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); keyboard.setVisibility(GONE); keyboard.resetModifiers(); showPanel(false); desktop.showSystemKeyboard(); desktop.post(() -> { WindowCompat.getInsetsController(activity.getWindow(), desktop).show(WindowInsetsCompat.Type.ime()); ViewCompat.requestApplyInsets(DesktopControls.this); }); }
    /**
     * Clearing `wantCompact` stops the insets listener from showing the compact keyboard again
     * when the IME hides. `immersive` then hides the system bars again.
     */
    public void hideKeyboards() { wantCompact = false; activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); keyboard.setVisibility(GONE); keyboard.resetModifiers(); WindowCompat.getInsetsController(activity.getWindow(), this).hide(WindowInsetsCompat.Type.ime()); desktop.requestFocus(); immersive(); }
    /**
     * Back closes things in a fixed order: any keyboard first, then the navigation pad, and
     * otherwise it toggles the control panel. It always returns true, so the back press is always
     * consumed here.
     */
    public boolean handleBack() { if (imeVisible || keyboard.getVisibility() == VISIBLE) { hideKeyboards(); return true; } if (navigationPanel.getVisibility() == VISIBLE) { showNavigation(false); return true; } showPanel(panel.getVisibility() != VISIBLE); return true; }

    @Override protected void onMeasure(int width, int height) {
        // Guards against a measure pass before `keyboard` is assigned. `Math.max(1, …)` keeps the
        // available height positive when the padding exceeds the spec.
        if (keyboard != null) { int available = Math.max(1, MeasureSpec.getSize(height) - getPaddingTop() - getPaddingBottom());
            // Takes 34% of the available height, limits it to 80 to 160dp, then caps it at 40%. At
            // a density of 1, an available height of 600 gives 160, while 150 gives 51, raised to
            // 80, then capped to 60.
            int target = Math.min(Math.max(dp(80), Math.min(dp(160), Math.round(available * .34f))), Math.round(available * .40f));
            // Set before `super.onMeasure` so this same pass uses the new height, and only when it
            // changed, to avoid extra layout requests.
            LayoutParams lp = (LayoutParams) keyboard.getLayoutParams(); if (lp.height != target) { lp.height = target; keyboard.setLayoutParams(lp); } }
        super.onMeasure(width, height);
    }
}
