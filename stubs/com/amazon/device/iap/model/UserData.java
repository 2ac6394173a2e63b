/*
 * Stand-in for Amazon's In-App Purchasing user data, which no registry serves: no user is signed in.
 */
package com.amazon.device.iap.model;

public class UserData {

    public String getUserId() {
        return null;
    }

    public String getMarketplace() {
        return null;
    }

    @Override
    public String toString() {
        return "no user";
    }
}
