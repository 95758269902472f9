/*
 * Keeps the geometry that maps a remote desktop of `remoteW`×`remoteH` pixels onto a view. The
 * scale is the aspect-preserving fit ratio times a zoom held between 1 and 8. `left` and `top`
 * give the view position of the remote origin. Every mutator ends in `clamp`, so that invariant
 * holds after every call. `remoteX` and `remoteY` turn touch points back into remote pixels.
 */
package com.zalroria.remoteaccess;

/** Mutable geometry for fit, fill and pinch interactions. */
public final class DesktopViewport {
    /**
     * Sizes default to 1 so `scale()` never divides by zero before real sizes arrive.
     */
    private float viewW = 1, viewH = 1, remoteW = 1, remoteH = 1, left, top, zoom = 1;
    public void remoteSize(int width, int height) {
        remoteW = Math.max(1, width); remoteH = Math.max(1, height); fit();
    }
    public void viewSize(int width, int height) {
        // Records the remote point under the view centre before the resize, then places it back at
        // the new centre.
        float x = (viewW / 2f - left) / scale(), y = (viewH / 2f - top) / scale();
        viewW = Math.max(1, width); viewH = Math.max(1, height);
        left = viewW / 2f - x * scale(); top = viewH / 2f - y * scale(); clamp();
    }
    /**
     * A 1000×500 view showing a 1920×1080 desktop gives min(0.521, 0.463) = 0.463 at zoom 1.
     */
    public float scale() { return Math.min(viewW / remoteW, viewH / remoteH) * zoom; }
    public float zoom() { return zoom; }
    public float left() { return left; } public float top() { return top; } public float width() { return remoteW * scale(); } public float height() { return remoteH * scale(); }
    public void fit() { zoom = 1; left = (viewW - width()) / 2f; top = (viewH - height()) / 2f; clamp(); }
    /**
     * Zooms about the view centre until the larger ratio applies. In the example above the factor
     * is 0.521 / 0.463, about 1.125.
     */
    public void fill() { zoomBy(Math.max(viewW / remoteW, viewH / remoteH) / scale(), viewW / 2f, viewH / 2f); }
    public void zoomBy(float factor, float x, float y) {
        if (!Float.isFinite(factor) || factor <= 0) return;
        // The anchor's remote position is taken before the zoom changes, so the point under (x, y)
        // stays put.
        float ix = (x - left) / scale(), iy = (y - top) / scale();
        zoom = Math.max(1, Math.min(8, zoom * factor));
        left = x - ix * scale(); top = y - iy * scale(); clamp();
    }
    public void pan(float dx, float dy) { if (!Float.isFinite(dx) || !Float.isFinite(dy)) return; left += dx; top += dy; clamp(); }
    /** Moves the enlarged view only; the pointer is never touched. */
    public boolean moveView(int directionX, int directionY, float stepX, float stepY) {
        if (!Float.isFinite(stepX) || !Float.isFinite(stepY)) return false;
        float before = left, beforeTop = top;
        // The view content moves opposite to the direction pressed: directionX -1 raises `left`,
        // revealing more of the remote left side. Negative steps count as 0.
        pan(-directionX * Math.max(0, stepX), -directionY * Math.max(0, stepY));
        return Math.abs(left - before) > .01f || Math.abs(top - beforeTop) > .01f;
    }
    /** Reports whether one edge-control press can still move the enlarged view. */
    public boolean canMoveView(int directionX, int directionY) {
        // The 0.01 tolerance matches `moveView`, so an arrow stays enabled only while a press can
        // still move the view.
        return (directionX < 0 && left < -.01f) || (directionX > 0 && left > viewW - width() + .01f)
                || (directionY < 0 && top < -.01f) || (directionY > 0 && top > viewH - height() + .01f);
    }
    public boolean contains(float x, float y) { return x >= left && x < left + width() && y >= top && y < top + height(); }
    /**
     * Truncates and then clamps to 0 to remoteW-1, so points outside the image map to the nearest
     * edge pixel.
     */
    public int remoteX(float x) { return Math.max(0, Math.min((int) remoteW - 1, (int) ((x - left) / scale()))); }
    public int remoteY(float y) { return Math.max(0, Math.min((int) remoteH - 1, (int) ((y - top) / scale()))); }
    /** Shifts the enlarged viewport, when needed, to keep one remote point visible. */
    public void reveal(int x, int y, float margin) {
        float px = left + x * scale(), py = top + y * scale();
        // Each margin is capped at a third of the view, so the two margins on an axis never
        // overlap.
        float horizontal = Math.min(margin, viewW / 3f), vertical = Math.min(margin, viewH / 3f);
        if (px < horizontal) left += horizontal - px;
        else if (px > viewW - horizontal) left += viewW - horizontal - px;
        if (py < vertical) top += vertical - py;
        else if (py > viewH - vertical) top += viewH - vertical - py;
        clamp();
    }
    private void clamp() {
        // On each axis, content smaller than the view is centred; otherwise the offset stays
        // between view minus content and 0, so no gap shows at either edge.
        left = width() <= viewW ? (viewW - width()) / 2f : Math.max(viewW - width(), Math.min(0, left));
        top = height() <= viewH ? (viewH - height()) / 2f : Math.max(viewH - height(), Math.min(0, top));
    }
    /**
     * Wheel amount is limited to ±255 and kept as 9-bit two's complement, e.g. -120 becomes 0x188;
     * 0x200 marks the vertical wheel for coarse and fine scrolling alike (0x400 is the horizontal wheel).
     */
    public static int wheelFlags(int delta, boolean fine) { return (Math.max(-255, Math.min(255, delta)) & 0x1ff) | 0x200; }
}
