/*
 * Draws the chosen screen's laid-out decor view into an ARGB_8888 bitmap of the same size, then
 * saves it as a PNG and prints its path. Native graphics mode makes the drawing produce real
 * pixels. The qualifiers give a 360x640 dp screen at xxhdpi, three pixels per dp, so 1080x1920
 * pixels.
 */
package com.mivorio.dev775341.app914411;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start command: opens -Dscreen (default Audio482585) from its launcher entry and writes target/<screen>.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartScreen {
    @Test
    public void start() throws Exception {
        // An unset property and an empty one both fall back to the default screen.
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            screen = "Audio482585";
        }
        // The name is resolved in this test's package, so -Dscreen=Website687873 opens that class.
        // An unknown name throws ClassNotFoundException, and asSubclass throws ClassCastException
        // for a class that is not an Activity.
        Class<? extends Activity> cls = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        Activity activity = Device.launch(cls, null).get();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", screen + ".png");
        // FileOutputStream needs the target directory to exist already; PNG is lossless, so the
        // quality of 100 is ignored.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of " + screen + ": " + file.getAbsolutePath());
        View page = decor.findViewById(R.id.webView1);
        if (page instanceof WebView) {
            // Robolectric's WebView draws no page: name the one it was given.
            System.out.println("Page loaded: " + shadowOf((WebView) page).getLastLoadedUrl());
        }
    }
}
