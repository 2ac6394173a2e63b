/*
 * Shows a borderless, non-cancelable dialog whose window is a 120 dp square with a border
 * drawable. The window is placed at the top-left of the screen and can be dragged by touch.
 * onCreateView builds the square view. onActivityCreated runs after it, positions the window and
 * attaches the drag listener to that view. The listener moves the window by the finger's movement
 * in raw screen coordinates between events.
 */
package com.rentetra.android.loginbox.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rentetra.android.loginbox.R;

@Deprecated
public class ThumbnailOpaqueLayer extends DialogFragment {
    private RelativeLayout main;

    public static ThumbnailOpaqueLayer newInstance() {
        ThumbnailOpaqueLayer f = new ThumbnailOpaqueLayer();

        // Attaches an empty arguments bundle; the fragment takes no parameters.
        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.CustomDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        main = new RelativeLayout(getActivity());
        main.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
        // This border resource replaces the transparent drawable set on the line above as the
        // background.
        main.setBackgroundResource(R.drawable.thumbnail_edit_border);
        // 120 dp scaled by density, for example 240 px at density 2.0.
        int squareSize = getSizeInDP(120);
        main.setLayoutParams(new LinearLayout.LayoutParams(squareSize, squareSize));
        main.setMinimumHeight(squareSize);
        main.setMinimumWidth(squareSize);

        return main;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Back press and outside touches cannot dismiss the dialog.
        setCancelable(false);

        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        Window window = dialog.getWindow();

        WindowManager.LayoutParams wlp = window.getAttributes();


        int x = 0;
        int y = 60;

        // With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner, so the
        // frame starts 60 px down at the left edge.
        wlp.gravity = Gravity.TOP | Gravity.LEFT;
        wlp.x = x;
        wlp.y = y;

        wlp.width = getSizeInDP(120);
        wlp.height = getSizeInDP(120);

        window.setAttributes(wlp);

        // main was set in onCreateView, which runs before this callback, so it is non-null here.
        FrameOnTouchListener dragListener = new FrameOnTouchListener(window);
        main.setOnTouchListener(dragListener);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        int retValue = super.show(transaction, tag);
        return retValue;
    }

    private int getSizeInDP(int sizeInPx) {
        final float scale = getResources().getDisplayMetrics().density;
        int sizeInDp = (int) (sizeInPx * scale + 0.5f);
        return sizeInDp;
    }

    /**
     * Drags a whole window, not a view, by rewriting the window's layout attributes.
     */
    public static class FrameOnTouchListener implements View.OnTouchListener {

        private Window mWindow;
        private int dx = 0;
        private int dy = 0;

        public FrameOnTouchListener(Window window) {
            mWindow = window;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are measured on the screen, so they stay valid while the
                    // window under the finger moves. They hold the last point seen.
                    dx = (int) motionEvent.getRawX();
                    dy = (int) motionEvent.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The window moves by how far the finger went on the screen since the last
                    // event.
                    int x = (int) motionEvent.getRawX() - dx;
                    int y = (int) motionEvent.getRawY() - dy;
                    dx = (int) motionEvent.getRawX();
                    dy = (int) motionEvent.getRawY();
                    // Example: the last raw point is (100, 300), the finger is now at (130, 280)
                    // and the window is at (0, 60). Then x = 30 and y = -20, so newY of 40 is
                    // raised to 61, giving (30, 61).
                    int topBarHeight = 60;

                    WindowManager.LayoutParams wlp = mWindow.getAttributes();

                    int newX = wlp.x + x;
                    int newY = wlp.y + y;

                    // Keep the frame below the top bar
                    if (newY < topBarHeight + 1) {
                        newY = topBarHeight + 1;
                    }

                    wlp.x = newX;
                    wlp.y = newY;
                    Log.d("drag toolbar to ", "x: " + wlp.x + " y: " + wlp.y );
                    // Setting the attributes again is what applies the new position to the window.
                    mWindow.setAttributes(wlp);
                    break;
                default:
                    break;
            }

            // True consumes every event, so the move events keep coming to this listener.
            return true;

        }
    }

}
