/*
 * Launches the app's launcher activity under Robolectric with native graphics and lets the main
 * looper run for about four seconds of simulated time. It then walks the decor view, printing
 * every visible non-empty text, and renders the whole window into a PNG under target. collect is
 * called once on the root and recurses through view groups.
 */
package com.evvolin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvolin.activity.IndexActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the stand-in server, then the app as its host here, Robolectric, starts it:
 * BaseApplication and the launcher from the manifest, past the splash; prints the texts on screen
 * and saves target/start.png. Run with: mvn test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.evvolin", IndexActivity.class.getName());
        IndexActivity activity = Robolectric.buildActivity(IndexActivity.class, launch).setup().get();
        // Forty rounds each move the paused main looper 100 ms of fake time ahead (4 s in all) and
        // sleep 50 ms of real time, so delayed messages run and background work can post back
        // before the screen is read.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("[start] screen texts:\n" + texts);
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screenshot: " + png.getAbsolutePath());
    }

    private static void collect(View view, StringBuilder texts) {
        // An invisible or gone view is skipped with its whole subtree, so no text inside it is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
