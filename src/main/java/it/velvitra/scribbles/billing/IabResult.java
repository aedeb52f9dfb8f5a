/*
 * Success is decided only by equality with the OK code, so the local bad-response code and every
 * store error count as failures.
 */
package it.velvitra.scribbles.billing;

import com.android.vending.billing.InAppBillingService;

/**
 * Outcome of a billing operation: the store's response code (BILLING_RESPONSE_RESULT_OK means
 * success) and a text saying what was done.
 */
public class IabResult {

    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        // The code is appended to the text: code 7 with message "x" is stored as "x (response:
        // 7)".
        this.message = message + " (response: " + response + ")";
    }

    public boolean isSuccess() {
        return response == InAppBillingService.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
