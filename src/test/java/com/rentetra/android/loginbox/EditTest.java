/*
 * Robolectric tests of the taplet editor and the thumbnail cropper opened from the main list in
 * edit mode, with native graphics so bitmaps have real pixels. openEditor starts the app through
 * AppStartTest, turns on edit mode and taps the first row. The tests then change fields or drag
 * the crop square and press accept, waiting for the pool before they read LocalStore or the saved
 * thumbnail. They cover saving the title and a password, a plain field, crop placement even past
 * the preview's bottom, and back from the crop keeping the old thumbnail.
 */
package com.rentetra.android.loginbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.rentetra.android.loginbox.data.LocalStore;
import com.rentetra.android.loginbox.db.TapletData;
import com.rentetra.android.loginbox.util.ThumbnailRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditTest {

    /**
     * Its password appears in two fields; the first test expects this form to be saved unchanged
     * while the single password in RecordTest.LOGIN_FORM takes the new value.
     */
    private static final String TWICE_FORM = "{\"fields\":{\"pin\":{\"type\":\"password\",\"value\":\"s3cret\"},"
            + "\"confirm\":{\"type\":\"password\",\"value\":\"s3cret\"}},\"formIndex\":0}";

    private TapletMainListActivity activity;

    /**
     * The taplet must be the first row, since row 0 is the one tapped.
     */
    private EditTapleFragment openEditor(TapletData taplet) {
        activity = AppStartTest.startToList();
        activity.findViewById(R.id.menu_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The click goes through onItemClick and onRowClick, which opens EditTapleFragment because
        // the list is in edit mode.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        EditTapleFragment editor = (EditTapleFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main);
        assertEquals(taplet.getTid(), editor.getTapletData().getTid());
        return editor;
    }

    /**
     * Depth-first, it returns the first EditText whose input type is exactly text plus password,
     * or null; any extra flag makes a field fail the match.
     */
    private static EditText passwordField(View view) {
        if (view instanceof EditText && ((EditText) view).getInputType()
                == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = passwordField(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void editorSavesTheTitleAndAPasswordFoundOnce() {
        Context context = RuntimeEnvironment.getApplication();
        TapletData taplet = Taplets.save(context, "Mail", "https://mail.example.com/login", null,
                "https://mail.example.com/session", RecordTest.LOGIN_FORM, "https://mail.example.com/pin", TWICE_FORM);
        Taplets.save(context, "Bank", "https://bank.example.org/signin");
        EditTapleFragment editor = openEditor(taplet);
        View view = editor.getView();

        assertEquals("mail.example.com", ((android.widget.TextView) view.findViewById(R.id.settingsAddress)).getText().toString());
        EditText password = passwordField(view);
        assertEquals("s3cret", password.getText().toString());
        // The toggle is taken as the second child of the password field's parent. The first click
        // clears the transformation to show the text, and the second brings it back.
        View eye = ((RelativeLayout) password.getParent()).getChildAt(1);
        eye.performClick();
        assertNull(password.getTransformationMethod());
        eye.performClick();
        assertTrue(password.getTransformationMethod() != null);

        ((EditText) view.findViewById(R.id.settingsTitle)).setText("My mail");
        password.setText("n3w-pass");
        activity.findViewById(R.id.menu_accept).performClick();
        // Accept posts its refresh after the pool work, so that work has to finish before the
        // store and the list are read.
        Taplets.finishPoolWork();

        TapletData saved = LocalStore.getInstance(context).getTapletData(taplet.getTid());
        assertEquals("My mail", saved.getTitle());
        // Request 0 is the login page, request 1 the post with LOGIN_FORM and request 2 the post
        // with TWICE_FORM.
        assertEquals(RecordTest.LOGIN_FORM.replace("s3cret", "n3w-pass"), saved.getRequests().get(1).getFormData());
        assertEquals(TWICE_FORM, saved.getRequests().get(2).getFormData());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // the edited taplet keeps its place in the list
        assertEquals("My mail", AppStartTest.rowText(list, 0, R.id.taplet_title));
        assertEquals("Bank", AppStartTest.rowText(list, 1, R.id.taplet_title));
        // Saving closed the editor, so R.id.main is empty again.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.main));
    }

    @Test
    public void editorListsAPlainFieldUnderItsOwnKey() {
        Context context = RuntimeEnvironment.getApplication();
        TapletData taplet = Taplets.save(context, "Search", "https://search.example.com/", null,
                "https://search.example.com/find", "{\"fields\":{\"q\":\"shoes\"},\"formIndex\":0}");
        View view = openEditor(taplet).getView();

        List<String> texts = new ArrayList<String>();
        for (View field : PlayTest.views(view, new ArrayList<View>())) {
            if (field instanceof EditText) {
                texts.add(((EditText) field).getText().toString());
            }
        }
        // containsAll ignores order and any other fields, so it only checks that the key and the
        // value each have a box.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("q", "shoes")));
    }

    /**
     * Builds a 320-wide PNG that is red except for a blue block from (100, 100) to the
     * bottom-right corner; a height of 400 gives a 220 by 300 block. PNG is lossless, so the exact
     * colors survive.
     */
    private static byte[] previewPng(int height) {
        Bitmap preview = Bitmap.createBitmap(320, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(preview);
        canvas.drawColor(Color.RED);
        preview.eraseColor(Color.RED);
        for (int x = 100; x < 320; x++) {
            for (int y = 100; y < height; y++) {
                preview.setPixel(x, y, Color.BLUE);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        preview.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private EditThumbnailFragment openThumbnailEditor(TapletData taplet, int previewHeight) {
        // The preview is saved before the editor opens, so the cropper has an image to show.
        ThumbnailRetriever.getInstance().savePreview(previewPng(previewHeight), taplet.getTid(), RuntimeEnvironment.getApplication());
        EditTapleFragment editor = openEditor(taplet);
        View thumbnail = editor.getView().findViewById(R.id.settingsThumbnail);
        // A down event on the thumbnail is enough to open the cropper.
        thumbnail.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // the thumbnail service can't be reached, so the thumbnail falls back to a crop of the preview
        Taplets.finishPoolWork();
        return (EditThumbnailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main);
    }

    private static void touch(View view, int action, float x, float y) throws InterruptedException {
        Thread.sleep(250); // the square follows at most one touch each 200 ms
        // Each event is stamped with the current uptime.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void movedSquareIsCroppedIntoTheThumbnail() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TapletData taplet = Taplets.save(context, "Mail", "https://mail.example.com/login");
        EditThumbnailFragment cropper = openThumbnailEditor(taplet, 400);
        // The thumbnail mode flag is set, so accept shows while the cropper is open.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_accept).getVisibility());

        Bitmap thumbnail = cropMovedBy(cropper, 150, 150);
        // the whole 144 dp square shown is cropped
        assertEquals(144, thumbnail.getWidth());
        // Blue at (10, 10) means the crop starts inside the blue block, past x and y of 100.
        assertEquals(Color.BLUE, thumbnail.getPixel(10, 10));
        // Accept popped the cropper, so the taplet editor is back in R.id.main.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main) instanceof EditTapleFragment);
    }

    /** Drags the clear square, the middle child of the dimmed view's middle row, and accepts the crop. */
    private Bitmap cropMovedBy(EditThumbnailFragment cropper, int dx, int dy) throws InterruptedException {
        // Finds the square by child index, so it depends on the cropper's layout.
        ViewGroup frame = (ViewGroup) cropper.getView().findViewById(R.id.thumbnailEditImage).getParent();
        ViewGroup dimmed = (ViewGroup) frame.getChildAt(1);
        View square = ((ViewGroup) dimmed.getChildAt(1)).getChildAt(1);
        // 72 is half of the 144 square, so the drag starts at its center; the up event is given
        // relative to the square, which has moved by then.
        touch(square, MotionEvent.ACTION_DOWN, 72, 72);
        touch(square, MotionEvent.ACTION_MOVE, 72 + dx, 72 + dy);
        touch(square, MotionEvent.ACTION_UP, 72, 72);
        activity.findViewById(R.id.menu_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ThumbnailRetriever.getInstance().getInternalSavedThumbnailForID(cropper.getTapletData().getTid(),
                RuntimeEnvironment.getApplication());
    }

    @Test
    public void squarePastThePreviewsBottomIsCroppedWholeFromItsBottom() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TapletData taplet = Taplets.save(context, "Mail", "https://mail.example.com/login");
        // Example: the preview is 300 high, so a square clamped to it spans y 156 to 300 at 1 px
        // per dp, as the width of 144 shows; all of it lies below y 100.
        Bitmap thumbnail = cropMovedBy(openThumbnailEditor(taplet, 300), 0, 1000);
        // the square goes to the frame's bottom, past the preview's: it is moved up inside it, not cut short
        assertEquals(144, thumbnail.getHeight());
        // Bottom-left at x 10 is red and the top row at x 120 is blue, matching a crop from 156 to
        // 300.
        assertEquals(Color.RED, thumbnail.getPixel(10, 143));
        assertEquals(Color.BLUE, thumbnail.getPixel(120, 0));
    }

    @Test
    public void backFromTheCropKeepsTheOldThumbnail() {
        Context context = RuntimeEnvironment.getApplication();
        TapletData taplet = Taplets.save(context, "Mail", "https://mail.example.com/login");
        openThumbnailEditor(taplet, 400);
        // The fallback crop from the preview's red top-left corner is already saved before any
        // drag.
        assertEquals(Color.RED, ThumbnailRetriever.getInstance().getInternalSavedThumbnailForID(taplet.getTid(), context).getPixel(10, 10));

        // Back closes the cropper without saving a crop.
        activity.onBackPressed();
        Taplets.finishPoolWork();

        assertEquals(Color.RED, ThumbnailRetriever.getInstance().getInternalSavedThumbnailForID(taplet.getTid(), context).getPixel(10, 10));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main) instanceof EditTapleFragment);
    }
}
