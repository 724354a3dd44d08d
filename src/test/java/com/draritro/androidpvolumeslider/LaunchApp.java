/*
 * Captures a screenshot rather than checking behaviour. It resolves the launcher activity through
 * the package manager and starts it through full setup on a 360 x 1200 dp xhdpi screen with native
 * graphics. It then drains the main looper and writes the decor view out as a PNG. The only
 * assertion is that PNG compression succeeded.
 */
package com.draritro.androidpvolumeslider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does, on the activity the manifest names for MAIN/LAUNCHER, and
 * saves what its screen shows as target/screenshots/launcher.png. Run it with
 * mvn -B test -Dtest=LaunchApp (surefire does not pick it up by itself).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp-xhdpi")
public class LaunchApp {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first match is taken. With no MAIN/LAUNCHER activity, get(0) throws instead of
        // falling back to any other activity.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // Loading the class from the resolved name lets the run follow whichever activity the
        // manifest declares.
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        // Idling the main looper runs posted work, so the screen is drawn in its settled state.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // At xhdpi (2x) the bitmap is about 720 x 2400 pixels. A zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/launcher.png");
        // The result of mkdirs is not checked; if the folder cannot be made, FileOutputStream
        // throws instead.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("Screen of " + activityClass.getSimpleName() + " saved to " + out.getAbsolutePath());
    }
}
