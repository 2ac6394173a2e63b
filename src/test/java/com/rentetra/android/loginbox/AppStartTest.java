/*
 * Robolectric tests of app start. The splash screen hands over to the list, which shows saved
 * taplets in the order they were saved, each with only its host, or shows the hint when there is
 * none. Back on the splash starts nothing, and the foreground flag follows started activities
 * across two activities. EditTest reuses startToList and rowText.
 */
package com.rentetra.android.loginbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Starts the app as the launcher does and follows the splash screen to the list. */
    static TapletMainListActivity startToList() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper clock by five seconds, so the splash's delayed start has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Robolectric records the start instead of launching, so the list activity is built from
        // the recorded intent below.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        assertEquals(TapletMainListActivity.class.getName(), next.getComponent().getClassName());
        TapletMainListActivity list = Robolectric.buildActivity(TapletMainListActivity.class, next).setup().get();
        // Runs the work the list posted while it was being set up.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /**
     * position is a child index, so only rows that are laid out can be read.
     */
    static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsSavedTapletsInStoredOrder() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TapinApplication);
        Taplets.save(RuntimeEnvironment.getApplication(), "Mail", "https://mail.example.com/login");
        // The query string and path are dropped: the row shows only bank.example.org.
        Taplets.save(RuntimeEnvironment.getApplication(), "Bank", "http://bank.example.org/signin?next=/");

        TapletMainListActivity activity = startToList();
        ListView list = (ListView) activity.findViewById(android.R.id.list);

        // Both rows fit on screen, so the child count equals the taplet count.
        assertEquals(2, list.getChildCount());
        assertEquals("Mail", rowText(list, 0, R.id.taplet_title));
        assertEquals("mail.example.com", rowText(list, 0, R.id.taplet_url));
        assertEquals("Bank", rowText(list, 1, R.id.taplet_title));
        assertEquals("bank.example.org", rowText(list, 1, R.id.taplet_url));
        assertEquals(View.GONE, activity.findViewById(R.id.noTapletHint).getVisibility());
    }

    @Test
    public void startWithNoTapletShowsTheHint() {
        TapletMainListActivity activity = startToList();

        assertEquals(0, ((ListView) activity.findViewById(android.R.id.list)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noTapletHint).getVisibility());
    }

    @Test
    public void backOnTheSplashStartsNoList() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Back is pressed and the splash destroyed before the five seconds pass, and the null
        // below shows that its pending start never fired.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void appIsInForegroundWhileAnyOfItsActivitiesIsStarted() {
        ActivityController<TapletMainListActivity> first = Robolectric.buildActivity(TapletMainListActivity.class).setup();
        // setup ran start on the first activity, so the count is 1.
        assertTrue(LoginBoxLifeCycleHandler.isApplicationInForeground());

        ActivityController<SplashActivity> second = Robolectric.buildActivity(SplashActivity.class);
        second.create().start();
        first.pause().stop();
        // The second activity's start took the count to 2 and the first one's stop brought it back
        // to 1, so the app is still in the foreground.
        assertTrue(LoginBoxLifeCycleHandler.isApplicationInForeground());

        second.stop();
        // The count is now 0.
        assertFalse(LoginBoxLifeCycleHandler.isApplicationInForeground());
        first.destroy();
        second.destroy();
    }
}
