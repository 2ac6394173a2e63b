/*
 * Checks that the list screen runs its licence check again each time a server reply interval
 * passes, and stops once the screen is finished. A subclass counts each call to doLicenseCheck,
 * and the helper advances the Robolectric clock by 5 s, then polls that count against a wall-clock
 * deadline.
 */
package com.rentetra.android.loginbox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /** The list screen, counting the licence checks it runs. */
    public static class CountingList extends TapletMainListActivity {
        /**
         * Volatile, so increments made on another thread are seen by the polling loop on the test
         * thread; the count starts at zero.
         */
        volatile int checks;

        @Override
        public void doLicenseCheck() {
            checks++;
            super.doLicenseCheck();
        }
    }

    @Test
    public void eachRefusalChecksAgainUntilTheListCloses() throws InterruptedException {
        ActivityController<CountingList> controller = Robolectric.buildActivity(CountingList.class).setup();
        CountingList list = controller.get();
        // By the time setup() has driven the activity to resumed, exactly one check has run.
        assertEquals(1, list.checks);

        assertEquals(2, checksOnceTheServerAnswers(list, 2));
        assertEquals(3, checksOnceTheServerAnswers(list, 3));

        list.finish();
        // Once finished, the count stays at three: no fourth check arrives, and the poll gives up
        // at its two-second deadline.
        assertEquals(3, checksOnceTheServerAnswers(list, 4));
        controller.destroy();
    }

    /** Lets the stand-in server's reply time pass, then waits a while for the list's next check. */
    private static int checksOnceTheServerAnswers(CountingList list, int expected) throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        long deadline = System.currentTimeMillis() + 2000;
        // Polls every 20 ms for at most about 2000 ms of wall time, then returns whatever count it
        // reached, so the caller's assertEquals decides the outcome.
        while (list.checks < expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return list.checks;
    }
}
