/*
 * Native graphics mode makes Robolectric measure and paint views, so the saved picture holds real
 * pixels. print walks each screen's view tree depth first and writes the visible text, indented
 * one level per nesting depth.
 */
package com.rentetra.android.loginbox;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingStandInService;
import com.rentetra.android.loginbox.data.LocalStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command, not a test: Robolectric stands in for the device, and this does the
 * host's part. It registers the billing stand-in for the bind intent, lets Robolectric start
 * TapinApplication, starts SplashActivity, lets the splash time pass, follows the started intent to
 * TapletMainListActivity, prints what the screen shows and saves a picture of it under target/.
 * With -Dsample=true the app's two sample taplets are saved through LocalStore first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TapinApplication app = (TapinApplication) RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads a JVM system property, so only -Dsample=true saves the samples;
        // finishPoolWork waits for both async saves and runs what they post before the splash
        // starts.
        if (Boolean.getBoolean("sample")) {
            LocalStore store = LocalStore.getInstance(app);
            store.saveTapletAsync(store.getTestDummyData1());
            store.saveTapletAsync(store.getTestDummyData2());
            Taplets.finishPoolWork();
        }
        // Any bind with this action and package gets the service's binder, so the app's billing
        // connection is made in-process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName(app, BillingStandInService.class),
                Robolectric.setupService(BillingStandInService.class).onBind(null));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print("splash screen", splash.getWindow().getDecorView());
        // Advances the main looper clock by five seconds, so tasks the splash delayed by up to
        // that long run; the intent they started is then taken from the application's shadow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("splash started: " + next.getComponent().getClassName());

        // Handing the started intent to the list makes it start as the splash asked; two more
        // seconds of looper time let its posted work run before printing.
        TapletMainListActivity list = Robolectric.buildActivity(TapletMainListActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View screen = list.getWindow().getDecorView();
        print("list screen", screen);

        // The bitmap is sized from the decor view's laid-out width and height, which setup and the
        // idling above have set; the PNG is saved at quality 100.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory; FileOutputStream throws if target/ does
        // not exist.
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture of the screen: " + file.getAbsolutePath());
    }

    private static void print(String title, View root) {
        System.out.println("== " + title + " ==");
        printTexts(root, "");
    }

    private static void printTexts(View view, String indent) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty TextView prints its hint instead, marked (hint); a missing hint prints as
            // null.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(hint) " + text.getHint();
            System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in order, with two more spaces of indent per level.
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
