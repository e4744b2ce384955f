/*
 * Checks the bridge's payment path under Robolectric. startRazorpayPayment validates a JSON
 * payload, opens Checkout with converted options and reports to the page through a single
 * JavaScript call, which pageResult parses back into JSON. onPaymentSuccess is driven directly
 * with pendingPaymentOptions set. Each bad payload, and any call from a page on another host, must
 * give a toast, a failed result and no checkout.
 */
package in.obrirel.pocodaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.razorpay.Checkout;
import com.razorpay.PaymentData;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Amount is a rupee string with paise, mobile has no country code, and context and info are
     * meant to be echoed to the page.
     */
    private static final String PAYLOAD = "{\"key\":\"rzp_test_1\",\"orderId\":\"order_9\",\"amount\":\"149.50\","
            + "\"mobile\":\"9876543210\",\"context\":\"cart\",\"info\":{\"plan\":2}}";

    private MainActivity activity;
    private MainActivity.AndroidBridge bridge;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (MainActivity.AndroidBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidBridge");
    }

    // The result the page's payment function was called with: one quoted JSON string.
    private JSONObject pageResult() throws Exception {
        // The argument runs from the quote after the last opening parenthesis to two characters
        // before the end; JSONTokener unquotes it into the string that is then parsed.
        String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("window.OBRIREL_nativePaymentResult && window.OBRIREL_nativePaymentResult(\""));
        String quoted = script.substring(script.lastIndexOf("(\"") + 1, script.length() - 2);
        return new JSONObject((String) new JSONTokener(quoted).nextValue());
    }

    @Test
    public void checkoutOpensWithPaiseAndPrefillAndThePageHearsUnpaid() throws Exception {
        // 149.50 rupees become 14950 paise in INR, orderId maps to order_id, and the ten-digit
        // mobile gains +91.
        bridge.startRazorpayPayment(PAYLOAD);
        assertEquals(14950L, Checkout.lastOptions.getLong("amount"));
        assertEquals("INR", Checkout.lastOptions.getString("currency"));
        assertEquals("order_9", Checkout.lastOptions.getString("order_id"));
        assertEquals("+919876543210", Checkout.lastOptions.getJSONObject("prefill").getString("contact"));
        // The page has already heard a failed result carrying the payload's context and info and
        // no order_id, and the pending options are cleared.
        JSONObject result = pageResult();
        assertFalse(result.getBoolean("success"));
        assertEquals("cart", result.getString("context"));
        assertEquals(2, result.getJSONObject("info").getInt("plan"));
        assertTrue(result.getString("error").startsWith("No payment was made"));
        assertFalse(result.has("order_id"));
        assertNull(activity.pendingPaymentOptions);
    }

    @Test
    public void successCarriesThePayloadsOrderElsePaymentDatas() throws Exception {
        // Pending options stand in for a checkout that is open.
        activity.pendingPaymentOptions = new JSONObject(PAYLOAD);
        // The payload's orderId wins over the order id in PaymentData, and payment id and
        // signature are passed on.
        activity.onPaymentSuccess("pay_1", new PaymentData("order_pd", "sig_1"));
        JSONObject result = pageResult();
        assertTrue(result.getBoolean("success"));
        assertEquals("order_9", result.getString("order_id"));
        assertEquals("pay_1", result.getString("payment_id"));
        assertEquals("sig_1", result.getString("signature"));
        assertEquals("cart", result.getString("context"));
        assertFalse(result.has("error"));
        assertNull(activity.pendingPaymentOptions);

        // Without orderId or context the order comes from PaymentData and context falls back to
        // "main"; both reads parse the same last script.
        activity.pendingPaymentOptions = new JSONObject("{\"key\":\"k\",\"amount\":\"1\"}");
        activity.onPaymentSuccess("pay_2", new PaymentData("order_pd", "sig_2"));
        assertEquals("order_pd", pageResult().getString("order_id"));
        assertEquals("main", pageResult().getString("context"));
    }

    @Test
    public void badPayloadsAndOtherHostsGiveAToastAndAFailedResult() throws Exception {
        // Each case replaces one key of the payload with a bad value; where the expected message
        // is null only the failure itself is checked.
        String[][] cases = {
                {"\"key\":\"\"", "Razorpay Key ID is missing"},
                {"\"orderId\":\" \"", "Razorpay order ID is missing"},
                {"\"amount\":\"\"", "Payment amount is missing"},
                {"\"amount\":\"1.005\"", null},
                {"\"amount\":\"abc\"", null},
                {"\"amount\":\"0\"", "Invalid payment amount"},
        };
        for (String[] c : cases) {
            // Reset so the null check below shows that this case never opened checkout.
            Checkout.lastOptions = null;
            JSONObject payload = new JSONObject(PAYLOAD);
            JSONObject change = new JSONObject("{" + c[0] + "}");
            // The change object holds one key, so both keys() calls return it.
            payload.put(change.keys().next(), change.get(change.keys().next()));
            bridge.startRazorpayPayment(payload.toString());
            JSONObject result = pageResult();
            assertFalse(c[0], result.getBoolean("success"));
            // Validation failures report context "main" even though the payload says "cart".
            assertEquals(c[0], "main", result.getString("context"));
            if (c[1] != null) assertEquals(c[1], result.getString("error"));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not open payment: "));
            assertNull(c[0], Checkout.lastOptions);
            assertNull(activity.pendingPaymentOptions);
        }
        // From a page on another host the same valid payload is refused before checkout opens.
        activity.webView.loadUrl("https://example.com/");
        bridge.startRazorpayPayment(PAYLOAD);
        assertEquals("Native payment is allowed only from OBRIREL", pageResult().getString("error"));
        assertNull(Checkout.lastOptions);
    }
}
