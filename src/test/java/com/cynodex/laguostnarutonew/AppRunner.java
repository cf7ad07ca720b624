package com.cynodex.laguostnarutonew;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README), run on demand only: under Robolectric it launches the launcher and prints
 * the screens it lists; with -Dscreen=Audio2640NN it taps that screen, lets it load its playlist,
 * prints the texts it shows and saves a screenshot at target/Audio2640NN.png. The host's part is
 * ScreenHost's; everything else happens in the app's own classes.
 *
 *     mvn -q test -Dtest=AppRunner -Dscreen=Audio264023
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRunner {

    @Test
    public void run() throws IOException {
        // Robolectric reports each broadcast sent off the main thread on System.err; the runner
        // keeps to what the screen shows.
        PrintStream console = System.out;
        PrintStream errors = System.err;
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        ScreenHost host = new ScreenHost();
        try {
            MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListAdapter titles = launcher.getListAdapter();
            console.println("Screens:");
            for (int i = 0; i < titles.getCount(); i++) {
                console.println("  " + titles.getItem(i));
            }
            String screen = System.getProperty("screen", "");
            if (!screen.isEmpty()) {
                Activity activity = host.open(launcher, screen).get();
                // Loaded once what it shows has stayed the same for a second.
                String[] shown = {""};
                long[] since = {0};
                host.runUntil(() -> {
                    String now = String.join("\n", texts(activity.getWindow().getDecorView(), new ArrayList<>()));
                    if (!now.equals(shown[0])) {
                        shown[0] = now;
                        since[0] = System.currentTimeMillis();
                    }
                    return System.currentTimeMillis() - since[0] > 1000;
                });
                console.println(screen + " shows:");
                for (String text : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
                    console.println("  " + text.replace("\n", "\n  "));
                }
                console.println("Screenshot: " + screenshot(activity, new File("target", screen + ".png")));
            }
        } finally {
            host.close();
            System.setErr(errors);
        }
    }

    /** The texts of the visible text views, in the order of the view tree. */
    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    private static File screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, display.widthPixels, display.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
