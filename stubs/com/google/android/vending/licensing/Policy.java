/*
 * Stand-in for the Play licensing library's Policy, which no registry serves: the reason the
 * stand-in licence server gives.
 */
package com.google.android.vending.licensing;

public interface Policy {

    int NOT_LICENSED = 0x0231;
}
