// Plain stand-in for the result type of the Cafe Bazaar in-app billing helper (the Bazaar billing
// service is not rebuilt here). Response 0 means success.
package com.elmero.melkyabikaraj.util;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
