/*
 * Starts StubServer on the port given by the stub.port system property, or 8088 if it is unset. It
 * resolves the launcher activity from the package manager and runs that activity through its whole
 * lifecycle under Robolectric. The window's decor view is then walked depth-first to print text,
 * and it is laid out at a fixed 480 by 800 pixels so it can be drawn into a bitmap of the same
 * size.
 */
package com.torvitix.driver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's run command (mvn -B test -Prun): starts the backend replacement from stubs/ and
 * launches the manifest's launcher activity as Android's launcher would, then prints the screen's
 * visible texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void launch() throws Exception {
        StubServer.start(Integer.getInteger("stub.port", 8088));
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // The activity class is loaded by reflection from the launch intent's component.
        // asSubclass throws ClassCastException if that entry is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the work queued on the main looper, so that views filled by posted tasks are
        // already in place when they are printed.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + launcher.getName() + " ==");
        printTexts(root);

        // The decor view is measured and laid out by hand at exactly the bitmap's size, so the
        // drawing covers the whole 480 by 800 canvas.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // draw rasterises real pixels only because the class runs in Robolectric's native graphics
        // mode.
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality argument of 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Prints in depth-first order. isShown is false when the view or any of its ancestors is not
     * visible, so a hidden subtree is skipped as a whole.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence hint = textView.getHint();
            // A TextInputLayout takes over its EditText's hint, so the hint is read from the view
            // two levels up.
            if (hint == null && view.getParent().getParent() instanceof TextInputLayout) {
                hint = ((TextInputLayout) view.getParent().getParent()).getHint();
            }
            // When the text is empty, the hint is printed instead. A view with neither prints
            // "null", because String.valueOf turns a null object into that word.
            String text = textView.getText().length() > 0 ? textView.getText().toString() : String.valueOf(hint);
            System.out.println("[" + view.getClass().getSimpleName() + "] " + text);
        }
        // A TextView is not a ViewGroup, so the recursion stops at text views.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
