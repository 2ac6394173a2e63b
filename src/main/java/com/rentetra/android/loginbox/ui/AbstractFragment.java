package com.rentetra.android.loginbox.ui;

import android.support.v4.app.Fragment;

/**
 * A basic abstraction for any fragment that takes control over the main view.
 * 
 */
public abstract class AbstractFragment extends Fragment {
	public abstract void resetMainView();

	// Reset the main view when the fragment is destroyed
	@Override
	public void onDestroy() {
		super.onDestroy();
		// This runs after the framework's own onDestroy, so subclasses must not rely on fragment
		// state that is already gone.
		resetMainView();
	}
}
