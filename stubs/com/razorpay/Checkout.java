/*
 * Stand-in for the Razorpay checkout SDK, a payment service that is not rebuilt here. It takes no
 * payment: open() keeps the options it was given and reports to the opening activity that no
 * payment was made.
 */
package com.razorpay;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

public class Checkout {
    public static final int NO_PAYMENT = 0;

    // The options of the last checkout opened, for a test to read.
    public static JSONObject lastOptions;

    public String keyId;

    public static void preload(Context context) {
    }

    public void setKeyID(String keyId) {
        this.keyId = keyId;
    }

    public void setFullScreenDisable(boolean disable) {
    }

    public void open(Activity activity, JSONObject options) {
        lastOptions = options;
        ((PaymentResultWithDataListener) activity).onPaymentError(NO_PAYMENT,
                "No payment was made: payments are not available in this build", null);
    }
}
