/*
 * Renders the first screen the launcher opens into a 480 by 800 bitmap and lists its visible
 * texts. The launcher is set up only to learn its next intent; the target class is loaded by name
 * and built with that same intent. The root view is measured and laid out at the bitmap's size
 * before drawing, because draw alone gives views no size.
 */
package com.brineno.app.charge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brineno.app.charge.activity.SplashActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (not a test): starts the stand-in server, boots the app under Robolectric
 * through G and its launcher SplashActivity, opens the screen that the launcher starts (on this
 * first start the setup form), saves target/screen.png of it and prints the texts shown.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void start() throws Exception {
        SplashActivity launcher = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        // The condition holds at once, so this only idles the main looper one time to run pending
        // posts.
        StubServerRule.waitFor(() -> true);
        View root = activity.getWindow().getDecorView().getRootView();
        // EXACTLY specs force 480 by 800 whatever the layout params ask, and layout must follow
        // measure before draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The stream closes even if compress throws; the target directory must already exist, or
        // FileOutputStream fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png (stand-in server at " + stub.server.url() + ")");
        System.out.println("Texts on the screen:");
        printTexts(root);
    }

    /**
     * Walks depth first in child order; a view that is not VISIBLE is skipped with its whole
     * subtree, and empty texts print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
