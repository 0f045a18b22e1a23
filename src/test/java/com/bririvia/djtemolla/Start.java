package com.bririvia.djtemolla;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The start: runs one screen of the app under Robolectric, which plays the device. It launches the
 * screen that -Dscreen names (AudioplayerActivity unless told), lets its playlist load, prints its
 * rows, taps the row that -Dtap numbers (from 1) if asked, prints the dialog or toast that follows,
 * and writes the screen to target/screen.png. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // The name is taken within the app's package, e.g. -Dscreen=AudioplayerActivity.
        Class<? extends Activity> screen = Class.forName("com.bririvia.djtemolla."
                + System.getProperty("screen", "AudioplayerActivity")).asSubclass(Activity.class);
        Activity activity = host.launch(screen);

        System.out.println("== " + activity.getTitle());
        List<String> rows = Host.rows(activity);
        for (int i = 0; i < rows.size(); i++) {
            System.out.println((i + 1) + ". " + rows.get(i));
        }
        View shown = activity.getWindow().getDecorView();

        String tap = System.getProperty("tap", "");
        if (!tap.isEmpty()) {
            ((RecyclerView) activity.findViewById(R.id.track_list)).getChildAt(Integer.parseInt(tap) - 1).performClick();
            host.awaitTrackInfo();
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            } else {
                Dialog dialog = ShadowDialog.getLatestDialog();
                System.out.println("dialog:\n" + ((TextView) dialog.findViewById(android.R.id.message)).getText());
                // The picture is then of the dialog's window, not the screen's.
                shown = dialog.getWindow().getDecorView();
            }
        }

        // createBitmap rejects a zero width or height, so a view not yet measured still gets a 1×1
        // bitmap. NATIVE graphics mode is what makes draw give real pixels.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(shown.getWidth(), 1), Math.max(shown.getHeight(), 1), Bitmap.Config.ARGB_8888);
        shown.draw(new Canvas(bitmap));
        // The target directory has to exist already.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }
}
