/*
 * A DialogFragment that builds a horizontal toolbar in code and floats its window at the top left
 * of the screen, undimmed and with the screen kept on. onCreateView creates the drag bars, taplets
 * button, record toggle and logo; onActivityCreated, which runs once the dialog and views exist,
 * adjusts the window and attaches one shared drag listener to both drag bars and the logo. Clicks
 * go to a FloatingToolbarListener set by the host, and touches outside the toolbar pass through to
 * the windows below.
 */
package com.rentetra.android.loginbox.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.rentetra.android.loginbox.R;

/**
 * A floating toolbar for defining Taplets on a Taplet webpage.
 * 
 * 
 */
@Deprecated
public class TapinFloatingToolbar extends DialogFragment {
	private ImageButton tapinSmallLogo;
	private ImageButton leftDragBar;
	private ImageButton rightDragBar;
	private ImageButton tapletsButton;
	private Button recordButton;
	private LinearLayout toolbarLayout;

	/**
	 * Must be set through setFloatingToolbarListener before the user clicks, since the click
	 * handlers call it with no null check.
	 */
	private FloatingToolbarListener mFloatingToolbarListener;

	public static TapinFloatingToolbar newInstance() {
		TapinFloatingToolbar f = new TapinFloatingToolbar();

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}

	public void setFloatingToolbarListener(FloatingToolbarListener listener) {
		this.mFloatingToolbarListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle has effect only before the dialog is created, which is why it runs here in
		// onCreate; STYLE_NO_TITLE drops the dialog's title area.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set the layout
		toolbarLayout = new LinearLayout(getActivity());
		toolbarLayout.setOrientation(LinearLayout.HORIZONTAL);

		// Add the left drag bar image
		leftDragBar = new ImageButton(getActivity());
		leftDragBar.setImageResource(R.drawable.drag_bar);
		leftDragBar.setBackgroundColor(Color.TRANSPARENT);
		toolbarLayout.addView(leftDragBar);

		// Add the taplets button/menu.
		tapletsButton = new ImageButton(getActivity());
		tapletsButton.setImageResource(R.drawable.taplets_4);
		tapletsButton.setBackgroundColor(Color.TRANSPARENT);
		toolbarLayout.addView(tapletsButton);
		tapletsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFloatingToolbarListener.onTapletsMenuClick();
			}
		});

		// Add the record button
		recordButton = new Button(getActivity());
		recordButton.setText("record");
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's label doubles as its state: "record" starts recording and switches
				// to "stop record", and any other label stops recording and switches back.
				if (recordButton.getText().equals("record")) {
					mFloatingToolbarListener.onRecordClick();
					recordButton.setText("stop record");
				} else {
					mFloatingToolbarListener.onStopRecordClick();
					recordButton.setText("record");
				}
			}
		});
		toolbarLayout.addView(recordButton);

		// Add the small logo.
		tapinSmallLogo = new ImageButton(getActivity());
		tapinSmallLogo.setImageResource(R.drawable.new_logo_tinier);
		tapinSmallLogo.setBackgroundColor(Color.TRANSPARENT);
		toolbarLayout.addView(tapinSmallLogo);

		// Add the right drag bar image
		rightDragBar = new ImageButton(getActivity());
		rightDragBar.setImageResource(R.drawable.drag_bar);
		rightDragBar.setBackgroundColor(Color.TRANSPARENT);
		toolbarLayout.addView(rightDragBar);

		return toolbarLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The back key does not close the toolbar.
		setCancelable(false);
		super.onActivityCreated(savedInstanceState);

		Dialog dialog = getDialog();
		Window window = dialog.getWindow();

		WindowManager.LayoutParams wlp = window.getAttributes();
		// With TOP | LEFT gravity, wlp.x and wlp.y are offsets from the top-left corner, which is
		// what the drag listener adds to.
		wlp.gravity = Gravity.TOP | Gravity.LEFT;
		// Clears the dim flag so the content behind the toolbar stays at full brightness.
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(wlp);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// ------------------- Drag listeners ---------------------------
		TapinFloatingToolbarDragOnTouchListener onDragListener = new TapinFloatingToolbarDragOnTouchListener(window);
		leftDragBar.setOnTouchListener(onDragListener);
		tapinSmallLogo.setOnTouchListener(onDragListener);
		rightDragBar.setOnTouchListener(onDragListener);

		// Let touches outside the toolbar reach the windows behind it
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		// Returns the back stack entry id from DialogFragment.show unchanged.
		int retValue = super.show(transaction, tag);
		return retValue;
	}

	/**
	 * Each move shifts the window by how far the finger went on the screen since the last event;
	 * a finger moved by (5, 3) takes the window from (100, 40) to (105, 43).
	 */
	public static class TapinFloatingToolbarDragOnTouchListener implements View.OnTouchListener {
		private Window mWindow;
		/**
		 * Raw screen coordinates of the finger at the last DOWN or MOVE event.
		 */
		private int dx = 0;
		private int dy = 0;

		public TapinFloatingToolbarDragOnTouchListener(Window window) {
			mWindow = window;
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Raw coordinates are used because the window itself moves; coordinates relative
				// to the view would shift along with it.
				dx = (int) motionEvent.getRawX();
				dy = (int) motionEvent.getRawY();
				break;
			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_MOVE: {
				int xDelta = (int) motionEvent.getRawX() - dx;
				int yDelta = (int) motionEvent.getRawY() - dy;

				WindowManager.LayoutParams wlp = mWindow.getAttributes();

				int newX = wlp.x + xDelta;
				int newY = wlp.y + yDelta;
				wlp.x = newX;
				wlp.y = newY;
				Log.d("drag toolbar to ", "x: " + newX + " y: " + newY);
				mWindow.setAttributes(wlp);

				// The finger's screen position, which the next move is measured from.
				dx = (int) motionEvent.getRawX();
				dy = (int) motionEvent.getRawY();
				break;
			}
			default:
				break;
			}

			// Returning true claims the gesture from ACTION_DOWN on, which keeps the MOVE events
			// coming to this listener.
			return true;
		}
	}

	/**
	 * Implemented by the host to react to toolbar clicks: the taplets button calls
	 * onTapletsMenuClick, and the record toggle alternates between onRecordClick and
	 * onStopRecordClick.
	 */
	public interface FloatingToolbarListener {
		public void onBackTaplet();

		public void onRecordClick();

		public void onStopRecordClick();

		public void onTapletsMenuClick();
	}
}
