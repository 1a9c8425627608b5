/*
 * Launches the launcher activity through Host inside Robolectric with native graphics, then walks
 * the top screen's view tree and prints every visible text or bracketed hint. It then lays the
 * decor view out at a fixed 480×800 pixels, draws it into a bitmap and writes it as start.png
 * under the build directory. main runs the same test outside a test runner through JUnitCore,
 * prints each failure's trace and turns the outcome into the process exit code.
 */
package com.syriza.cmp.freecall;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start on this machine: launches LauncherActivity in the Robolectric sandbox with the
 * stand-in server running, prints the texts the top screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {


    @Test
    public void start() throws Exception {
        // The output folder comes from the start.dir system property and falls back to target; it
        // must already exist, because FileOutputStream does not create folders.
        String buildDir = System.getProperty("start.dir", "target");
        Activity top = new Host().launch(LauncherActivity.class);
        System.out.println("Screen: " + top.getClass().getName());
        View root = top.getWindow().getDecorView();
        printTexts(root);
        // Measuring and laying out with exact specs gives the window a fixed size whatever size
        // the sandbox gave it, so the view bounds match the 480×800 bitmap drawn next.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(buildDir + "/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to " + buildDir + "/start.png");
    }

    /**
     * Depth-first walk in which a hidden view ends its whole subtree, since isShown is false for
     * it and all its descendants. Empty text falls back to the hint in brackets: an empty field
     * with hint "Password" prints "  [Password]", and a view with neither text nor hint prints
     * nothing.
     */
    static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : (text.getHint() != null ? "[" + text.getHint() + "]" : "");
            if (!shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Exit code 1 on any failure lets a calling script tell a failed start from a good one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
