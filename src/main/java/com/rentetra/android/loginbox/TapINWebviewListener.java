/*
 * Declares a single no-argument callback, webviewTouched, for implementers.
 */
package com.rentetra.android.loginbox;

public interface TapINWebviewListener {
	void webviewTouched();
}
