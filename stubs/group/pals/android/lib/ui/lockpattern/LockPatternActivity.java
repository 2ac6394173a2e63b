/*
 * Stand-in for the lock pattern library, which no registry serves: only the two constants the app
 * reads.
 */
package group.pals.android.lib.ui.lockpattern;

public class LockPatternActivity {

    public static final String ACTION_CREATE_PATTERN = LockPatternActivity.class.getName() + ".create_pattern";

    public static final String EXTRA_RETRY_COUNT = LockPatternActivity.class.getName() + ".retry_count";
}
