/*
 * Drives the taplet list screen through its row and menu actions: playing a row, filtering,
 * reordering and deleting in edit mode, opening the editor, the rate row, and the add and settings
 * buttons. Before each test the same three taplets are saved as Mail, Bank, Shop, and the screen
 * is then started on them. Each test acts through clicks and filter text, idling the main looper
 * so that posted work runs. It then asserts on the visible rows, the fragment in the main
 * container, the stored order or the started intents.
 */
package com.rentetra.android.loginbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.rentetra.android.loginbox.data.LocalStore;
import com.rentetra.android.loginbox.db.TapletData;
import com.rentetra.android.loginbox.ui.TapletListView;
import com.rentetra.android.loginbox.util.BookmarkHistoryRetriever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ListActionsTest {

    private Context context;
    private TapletData mail;
    private TapletData bank;
    private TapletData shop;

    @Before
    public void saveTaplets() {
        context = RuntimeEnvironment.getApplication();
        // Saved in this order, so rows 0, 1 and 2 show Mail, Bank and Shop unless a test reorders
        // them.
        mail = Taplets.save(context, "Mail", "https://mail.example.com/login");
        bank = Taplets.save(context, "Bank", "https://bank.example.org/signin");
        shop = Taplets.save(context, "Shop", "https://shop.example.net/account");
    }

    private static ListView list(TapletMainListActivity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private static void click(TapletMainListActivity activity, int position) {
        ListView list = list(activity);
        // performItemClick takes the row view, its position and an id; the position also serves as
        // the id here.
        list.performItemClick(list.getChildAt(position), position, position);
        // Runs the work the click posted to the main looper, so the resulting fragment or started
        // activity is in place before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowTapPlaysTheTapletAndCountsTheVisit() {
        TapletMainListActivity activity = AppStartTest.startToList();

        click(activity, 1);
        // Lets the pool work started by the play finish before the visit count is read.
        Taplets.finishPoolWork();

        BrowserFragment browser = (BrowserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main);
        // Row 1 is Bank, so the player holds Bank's taplet and Bank's visit counter goes from 0 to
        // 1.
        assertEquals(bank.getTid(), browser.getTapletData().getTid());
        assertEquals(1, BookmarkHistoryRetriever.getInstance().getCounter(context, bank.getTid()));

        // Back removes the player, leaving nothing in the main container.
        activity.onBackPressed();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.main));
    }

    @Test
    public void filterNarrowsTheListAndClearingShowsAllInTheStoredOrder() {
        TapletMainListActivity activity = AppStartTest.startToList();
        EditText filter = (EditText) activity.findViewById(R.id.searchTapletsView);

        // Only one row remains for this text, and it is Bank.
        filter.setText("bank");
        waitForRows(activity, 1);
        assertEquals("Bank", AppStartTest.rowText(list(activity), 0, R.id.taplet_title));

        filter.setText("");
        waitForRows(activity, 3);
        // The reorder is made in edit mode, as in the edit-mode test below.
        activity.findViewById(R.id.menu_edit).performClick();
        ((TapletListView) list(activity)).moveItem(2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Moving row 2 to 0 turns Mail, Bank, Shop into Shop, Mail, Bank, so the cleared filter
        // left the rows in the stored order.
        assertEquals("Shop", AppStartTest.rowText(list(activity), 0, R.id.taplet_title));
        assertEquals("Mail", AppStartTest.rowText(list(activity), 1, R.id.taplet_title));
    }

    private static void waitForRows(TapletMainListActivity activity, int rows) {
        // Keeps idling the main looper until the list shows the wanted number of rows or 5 s of
        // wall time pass; the assertion after the loop then fails with the last count seen.
        long end = System.currentTimeMillis() + 5000;
        while (list(activity).getChildCount() != rows && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, list(activity).getChildCount());
    }

    @Test
    public void editModeReordersByDropAndDeletesCheckedTaplets() {
        TapletMainListActivity activity = AppStartTest.startToList();
        TapletListView list = (TapletListView) list(activity);

        activity.findViewById(R.id.menu_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Edit mode shows a checkbox and a drag handle on each row, and keeps delete hidden while
        // nothing is checked.
        assertTrue(list.isEditMode());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.taplet_row_checkbox).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.drag_handle).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.menu_delete).getVisibility());

        list.moveItem(2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The drop is stored, not only shown: the stored order becomes Shop, Mail, Bank.
        assertEquals(Arrays.asList(shop.getTid(), mail.getTid(), bank.getTid()),
                LocalStore.getInstance(context).getOrderedTapletIDs());
        assertEquals("Shop", AppStartTest.rowText(list, 0, R.id.taplet_title));

        // After the move, row 1 is Mail, so Mail is the taplet checked and deleted.
        list.getChildAt(1).findViewById(R.id.taplet_row_checkbox).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_delete).getVisibility());
        activity.findViewById(R.id.menu_delete).performClick();
        Taplets.waitForPoolWork();
        // a layout with no new measure, before anything else runs on the main thread
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
        // Only now does the work queued on the main thread run, after the layout above.
        shadowOf(Looper.getMainLooper()).idle();

        // Mail is gone from storage, and Shop and Bank keep their order.
        assertEquals(Arrays.asList(shop.getTid(), bank.getTid()), LocalStore.getInstance(context).getOrderedTapletIDs());
        assertEquals(2, list.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.menu_delete).getVisibility());
        // the deleted taplet no longer counts as checked
        View box = list.getChildAt(0).findViewById(R.id.taplet_row_checkbox);
        // Checking and then unchecking this row leaves nothing checked, so delete must stay
        // hidden; if the deleted Mail still counted as checked, delete would reappear.
        box.performClick();
        box.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.menu_delete).getVisibility());

        // Accept leaves edit mode and hides the row checkboxes again.
        activity.findViewById(R.id.menu_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!list.isEditMode());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.taplet_row_checkbox).getVisibility());
    }

    @Test
    public void aCheckLeftWhenEditModeEndsIsNotDeletedLater() {
        TapletMainListActivity activity = AppStartTest.startToList();
        activity.findViewById(R.id.menu_edit).performClick();
        // Row 0, Mail, is checked, then edit mode ends without a delete.
        list(activity).getChildAt(0).findViewById(R.id.taplet_row_checkbox).performClick();
        activity.findViewById(R.id.menu_accept).performClick();
        // the rows are made again, as after a filter or a return from the player
        EditText filter = (EditText) activity.findViewById(R.id.searchTapletsView);
        filter.setText("shop");
        waitForRows(activity, 1);
        filter.setText("");
        waitForRows(activity, 3);

        // Only row 2, Shop, is checked this time; if Mail's old check had survived, the delete
        // would remove Mail as well.
        activity.findViewById(R.id.menu_edit).performClick();
        list(activity).getChildAt(2).findViewById(R.id.taplet_row_checkbox).performClick();
        activity.findViewById(R.id.menu_delete).performClick();
        Taplets.finishPoolWork();

        // Mail and Bank remain, so only Shop was deleted.
        assertEquals(Arrays.asList(mail.getTid(), bank.getTid()), LocalStore.getInstance(context).getOrderedTapletIDs());
    }

    @Test
    public void rowTapInEditModeOpensTheEditor() {
        TapletMainListActivity activity = AppStartTest.startToList();
        activity.findViewById(R.id.menu_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // In edit mode, a tap on row 2 opens the editor for Shop instead of playing it, and the
        // accept button shows.
        click(activity, 2);

        EditTapleFragment editor = (EditTapleFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main);
        assertEquals(shop.getTid(), editor.getTapletData().getTid());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_accept).getVisibility());
    }

    @Test
    public void rateRowShowsAfterMoreThanThreeVisitsAndOpensTheStore() {
        // Three visits are counted before start, and the list then has no rate row; the play below
        // makes the fourth visit.
        for (int i = 0; i < 3; i++) {
            BookmarkHistoryRetriever.getInstance().incrementCounter(context, mail.getTid());
        }
        TapletMainListActivity activity = AppStartTest.startToList();
        assertEquals(3, list(activity).getChildCount());

        click(activity, 0);
        Taplets.finishPoolWork();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = list(activity);
        // The three taplets plus the rate row, which comes last.
        assertEquals(4, list.getChildCount());
        assertNotNull(list.getChildAt(3).findViewById(R.id.taplet_title_rate));
        // while the filter is applied, the rate row follows the taplets found
        EditText filter = (EditText) activity.findViewById(R.id.searchTapletsView);
        filter.setText("mail");
        waitForRows(activity, 2);
        // With one match, the rate row is row 1, directly after the matching taplet.
        assertNotNull(list.getChildAt(1).findViewById(R.id.taplet_title_rate));
        filter.setText("");
        waitForRows(activity, 4);
        // Clears earlier started intents, so the next one read is the one the rate row starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        click(activity, 3);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The rate row opens the store page for the app's package through a market URI.
        assertEquals("market://details?id=com.rentetra.android.loginbox", store.getDataString());
    }

    @Test
    public void addAndSettingsButtonsStartTheirScreens() {
        TapletMainListActivity activity = AppStartTest.startToList();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // Selecting the record menu item starts the search list screen.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_record));
        assertEquals(SearchListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The settings handler is called with a null view and still starts the preferences screen.
        activity.openSettings(null);
        assertEquals(TapinPreferenceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
