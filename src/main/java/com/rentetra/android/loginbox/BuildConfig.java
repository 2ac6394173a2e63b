package com.rentetra.android.loginbox;

public final class BuildConfig {

    public static final boolean DEBUG = true;

}
