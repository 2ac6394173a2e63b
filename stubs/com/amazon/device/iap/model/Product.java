/*
 * Stand-in for Amazon's In-App Purchasing product, which no registry serves; the stand-in store
 * knows no product, so none is ever made.
 */
package com.amazon.device.iap.model;

public abstract class Product {

    public abstract String getSku();

    public abstract String getPrice();

    public abstract String getTitle();

    public abstract String getDescription();

    public abstract String getProductType();
}
