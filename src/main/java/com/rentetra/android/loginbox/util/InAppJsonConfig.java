/*
 * Holds one mutable static counter, daysFromInstall, which starts at zero.
 */
package com.rentetra.android.loginbox.util;

public class InAppJsonConfig
{

	public static int daysFromInstall = 0;

}
