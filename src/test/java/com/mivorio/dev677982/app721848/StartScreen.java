/*
 * Opens one launcher activity of the app in Robolectric with native graphics, prints the text its
 * visible views show and saves a rendered PNG of its window. The screen is picked from the
 * activities that answer a MAIN/LAUNCHER intent in the app's package. The host object is closed in
 * a finally block whatever happens.
 */
package com.mivorio.dev677982.app721848;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: opens the launcher screen named by -Dscreen (default Audio239614) on the device
 * ScreenHost stands in for, prints its visible text and writes a PNG of it to target/<screen>.png.
 *   mvn -q test -Dtest=StartScreen -Dscreen=Audio239614
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio239614");
        ScreenHost host = new ScreenHost();
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName());
            // Collects the short name of every launcher activity, used only in the failure
            // message.
            String screens = "";
            for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launch, 0)) {
                screens += " " + info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1);
                // Matching on a dot plus the name keeps Audio239614 from matching, for example,
                // XAudio239614; if several activities match, the last one wins.
                if (info.activityInfo.name.endsWith("." + screen)) {
                    launch.setClassName(host.app, info.activityInfo.name);
                }
            }
            // A component is set only when the loop found a match.
            if (launch.getComponent() == null) fail("No launcher screen " + screen + "; the launcher screens are:" + screens);

            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, launch).setup().get();
            host.pump();

            View decor = activity.getWindow().getDecorView();
            System.out.println("== " + screen);
            print(decor);
            // Measures and lays out the decor at its current size with exact specs, so draw paints
            // a settled tree; a zero width or height would make createBitmap throw.
            decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, decor.getWidth(), decor.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so the target directory must already
            // exist there or FileOutputStream throws.
            String png = "target/" + screen + ".png";
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: " + png);
        } finally {
            host.close();
        }
    }

    /**
     * Walks the tree depth-first. A view that is not shown is skipped along with all its children,
     * and each TextView with non-empty text or ImageView with a content description prints one
     * line.
     */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
