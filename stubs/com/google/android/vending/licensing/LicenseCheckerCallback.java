/*
 * Stand-in for the Play licensing library's callback, which no registry serves.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
