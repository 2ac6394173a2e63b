package com.rentetra.android.loginbox;

import static org.junit.Assert.assertEquals;

import com.google.android.vending.licensing.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /** The list screen, counting the licence checks it runs. */
    public static class CountingList extends TapletMainListActivity {
        int checks;

        @Override
        public void doLicenseCheck() {
            checks++;
            super.doLicenseCheck();
        }
    }

    @Test
    public void aRefusalChecksAgainUntilTheScreenCloses() {
        ActivityController<CountingList> controller = Robolectric.buildActivity(CountingList.class).setup();
        CountingList list = controller.get();
        assertEquals(1, list.checks);
        LoginLicenseCheckerCallback callback = new LoginLicenseCheckerCallback(list);

        callback.dontAllow(Policy.NOT_LICENSED);
        assertEquals(2, list.checks);
        callback.dontAllow(Policy.NOT_LICENSED + 1);
        assertEquals(2, list.checks);

        list.finish();
        callback.dontAllow(Policy.NOT_LICENSED);
        assertEquals(2, list.checks);
        controller.destroy();
    }
}
