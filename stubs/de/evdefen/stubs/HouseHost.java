/*
 * The start of the app on this machine: Robolectric stands in for the Android device. The host
 * registers the key store stand-in, launches HouseStartActivity as the launcher would, lets its
 * posted openMain run, starts MainActivity from the intent it sent, prints the titles that the
 * menu shows and writes a screenshot to target/haus-a-menu.png.
 * Run: mvn -q test -Dtest=HouseHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package de.evdefen.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import de.evdefen.hausenergie.HouseStartActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class HouseHost {
    @Test public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        Activity launcher = Robolectric.buildActivity(HouseStartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ShadowLooper.idleMainLooper();
        Intent sent = Shadows.shadowOf(launcher).getNextStartedActivity();
        if (sent == null) throw new IllegalStateException("HouseStartActivity did not open the menu");
        Activity main = Robolectric.buildActivity(Class.forName(sent.getComponent().getClassName())
                .asSubclass(Activity.class), sent).setup().get();
        ShadowLooper.idleMainLooper();
        View root = main.getWindow().getDecorView();
        print(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/haus-a-menu.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/haus-a-menu.png");
    }

    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
