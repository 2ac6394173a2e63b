/*
 * Exercises the pass code screen in its configuring and authenticating modes by clicking its digit
 * buttons. A mode, when given, goes in the intent extra; without one, the screen behaves as when
 * configuring a first code. Results are read from the screen's message text, whether the screen is
 * finishing, the lock manager's password and the stored failure count.
 */
package com.rentetra.android.loginbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.rentetra.android.loginbox.ui.DrawCircleView;
import com.rentetra.android.loginbox.util.PinUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.wordpress.passcodelock.AppLockManager;

@RunWith(RobolectricTestRunner.class)
public class PassCodeTest {

    /**
     * Indexed by digit, so KEYS[d] is the button for digit d.
     */
    private static final int[] KEYS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

    private static PassCodeActivity screen(PassCodeActivity.PassCodeMode mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PassCodeActivity.class);
        if (mode != null) {
            intent.putExtra(PassCodeActivity.MODE, mode);
        }
        return Robolectric.buildActivity(PassCodeActivity.class, intent).setup().get();
    }

    private static void type(PassCodeActivity activity, String digits) {
        for (char digit : digits.toCharArray()) {
            // digit - '0' maps the characters '0' to '9' to indexes 0 to 9; any other character
            // would fall outside the array.
            activity.findViewById(KEYS[digit - '0']).performClick();
        }
    }

    private static String message(PassCodeActivity activity) {
        return ((TextView) activity.findViewById(R.id.pass_code_text_view)).getText().toString();
    }

    @Test
    public void configuringKeepsTheCodeEnteredTwice() {
        PassCodeActivity activity = screen(null);
        DrawCircleView circles = (DrawCircleView) ((android.view.ViewGroup) activity.findViewById(R.id.pass_code_button_layout)).getChildAt(0);

        // Two digits fill two circles, and erase drops one, leaving "1". Typing "579" then
        // completes "1579" as the first entry, which clears the circles and asks for it again.
        type(activity, "13");
        assertEquals(2, circles.getNumOfFilled());
        activity.findViewById(R.id.button_erase).performClick();
        type(activity, "579");
        assertEquals(0, circles.getNumOfFilled());
        assertEquals(activity.getString(R.string.passcode_re_enter_passcode), message(activity));

        type(activity, "1579");
        assertTrue(activity.isFinishing());
        assertTrue(AppLockManager.getInstance().getCurrentAppLock().verifyPassword("1579"));
    }

    @Test
    public void configuringStartsOverOnAMismatch() {
        PassCodeActivity activity = screen(PassCodeActivity.PassCodeMode.CONFIGURING_1ST_TIME);

        // The second entry, 2222, differs from 1111, so the screen goes back to the first prompt,
        // stays open and sets no password.
        type(activity, "1111");
        type(activity, "2222");

        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.passcode_enter_passcode), message(activity));
        assertFalse(AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked());
    }

    @Test
    public void authenticatingCountsWrongCodesUntilTheRightOne() {
        AppLockManager.getInstance().getCurrentAppLock().setPassword("2468");
        PassCodeActivity activity = screen(PassCodeActivity.PassCodeMode.AUTHENTICATING);

        // Two wrong codes raise the failure count from 0 to 2 and show the wrong-code message.
        type(activity, "1357");
        type(activity, "0000");
        assertEquals(2, PinUtils.getNumberOfFailures(activity));
        assertEquals(activity.getString(R.string.passcode_wrong_passcode), message(activity));
        assertFalse(activity.isFinishing());

        // The right code finishes the screen and resets the failure count to 0.
        type(activity, "2468");
        assertTrue(activity.isFinishing());
        assertEquals(0, PinUtils.getNumberOfFailures(activity));
    }
}
