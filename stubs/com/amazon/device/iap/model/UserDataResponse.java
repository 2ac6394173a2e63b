/*
 * Stand-in for Amazon's In-App Purchasing user data response, which no registry serves.
 */
package com.amazon.device.iap.model;

public class UserDataResponse {

    public enum RequestStatus { SUCCESSFUL, FAILED }

    public RequestStatus getRequestStatus() {
        return RequestStatus.FAILED;
    }

    public UserData getUserData() {
        return new UserData();
    }
}
