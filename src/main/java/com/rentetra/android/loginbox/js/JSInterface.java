package com.rentetra.android.loginbox.js;

/**
 * Marker interface for all JS interfaces.
 * 
 */
public interface JSInterface {

}
