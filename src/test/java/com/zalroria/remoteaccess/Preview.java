/*
 * Starts ControlsPreviewActivity, lays it out, draws the whole window into a bitmap, saves it as a
 * PNG and prints the status text, with native graphics mode so the drawing yields real pixels.
 */
package com.zalroria.remoteaccess;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: launches ControlsPreviewActivity under Robolectric at a phone's landscape
 * size, writes target/preview.png and prints the status line. Run: mvn -q test -Dtest=Preview
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Preview {
    @Test public void start() throws Exception {
        ControlsPreviewActivity activity = Robolectric.buildActivity(ControlsPreviewActivity.class).setup().get();
        // Runs pending main-looper work so the layout is done before the decor view is measured
        // and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after layout, so it holds the full window.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist; otherwise FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/preview.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println(((TextView) activity.findViewById(R.id.zalroria_status)).getText());
    }
}
