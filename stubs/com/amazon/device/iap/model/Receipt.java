/*
 * Stand-in for Amazon's In-App Purchasing receipt, which no registry serves.
 */
package com.amazon.device.iap.model;

public class Receipt {
}
