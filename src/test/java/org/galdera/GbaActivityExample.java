/*
 * Starts the activity with a release server serving the target/example-release folder, prints each
 * visible non-empty text of the game window and then of the settings page, and writes a PNG of
 * each under target/. The server stays open for the whole run through try-with-resources and
 * closes after the second screenshot. openMenu has to come before the two page() calls, since
 * page() returns null while no dialog is showing.
 */
package org.galdera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.galdera.stubs.ReleaseServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs GbaActivity under Robolectric, the host here, with the engine and release-server
 * stand-ins of stubs/, opens the settings menu, prints the texts on screen and saves screenshots
 * under target/. Run it with: mvn test -Dtest=GbaActivityExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GbaActivityExample extends Screens {
    @Test
    public void run() throws IOException {
        File release = new File("target/example-release");
        // The folder must exist before the server is started on it; on a rerun it is already
        // there, so the result of mkdirs is not checked.
        release.mkdirs();
        try (ReleaseServer server = ReleaseServer.start(release)) {
            // start() builds and sets up the activity and then drains the main looper, so the game
            // window is laid out before it is printed and drawn.
            GbaActivity activity = start().get();
            View game = activity.getWindow().getDecorView();
            print("Game", game);
            save(game, "target/gba-activity.png");
            openMenu(activity);
            print("Settings", page());
            save(page(), "target/settings-menu.png");
        }
    }

    private static void print(String title, View root) {
        System.out.println("== " + title);
        // views walks the tree depth-first and collects every TextView; hidden views and empty
        // texts are skipped so only readable text is printed.
        for (TextView view : views(root, new ArrayList<>()))
            if (view.isShown() && view.getText().length() > 0) System.out.println(view.getText());
    }

    private static void save(View view, String path) throws IOException {
        // A view of width 0 would make createBitmap throw, so it is measured at exactly 720 px
        // wide with unbounded height and then laid out at the size it measured.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 does not change the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Saved " + path);
    }
}
