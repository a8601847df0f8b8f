// Plain stand-in for the purchase type of the Cafe Bazaar in-app billing helper (the Bazaar billing
// service is not rebuilt here). The stand-in IabHelper never creates one.
package com.elmero.melkyabikaraj.util;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
