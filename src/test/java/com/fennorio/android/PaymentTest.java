/*
 * Robolectric tests of the payment screen: each test builds it from an intent holding one order
 * and clicks pay, then checks what the screen does. The outcome is set through AppRun.paid. Left
 * unset, the screen shows a toast and stays open. With paid(true), a caller that passed back 1
 * gets result code 1 and the screen finishes, while back 0 opens the order success screen with the
 * order type.
 */
package com.fennorio.android;

import static com.fennorio.android.AppRun.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fennorio.android.ui.OrderSuccessActivity;
import com.fennorio.android.ui.PaymentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * Creates and resumes the screen through setup() with a fixed order (type 2, amount "30.0")
     * and the given back flag, then clicks pay before returning, so every test starts from the
     * state after one payment attempt.
     */
    private PaymentActivity pay(int back) {
        Intent intent = new Intent()
                .putExtra("orderId", "o-1")
                .putExtra("orderName", "精致洗车")
                .putExtra("orderAmount", "30.0")
                .putExtra("orderType", 2)
                .putExtra("back", back);
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        payment.findViewById(R.id.pay_button).performClick();
        return payment;
    }

    @After
    public void tearDown() throws Exception {
        // Two tests set paid(true); resetting it after each test keeps the first test, which never
        // sets it, on the unpaid path whatever the run order.
        AppRun.paid(false);
    }

    @Test
    public void theStandInLeavesTheOrderUnpaid() {
        PaymentActivity payment = pay(1);
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        assertFalse(payment.isFinishing());
    }

    @Test
    public void paidReturnsOneToTheCallerThatAskedBack() throws Exception {
        AppRun.paid(true);
        PaymentActivity payment = pay(1);
        assertEquals(1, shadowOf(payment).getResultCode());
        assertTrue(payment.isFinishing());
        // With back 1 the screen hands its result to the caller and starts nothing, so the success
        // screen is never opened on this path.
        assertEquals(null, shadowOf(payment).getNextStartedActivity());
    }

    @Test
    public void paidOtherwiseOpensOrderSuccessForTheOrderType() throws Exception {
        AppRun.paid(true);
        Intent success = next(pay(0));
        assertEquals(OrderSuccessActivity.class.getName(), success.getComponent().getClassName());
        // The type 2 placed in the payment intent must arrive unchanged; the default 0 makes a
        // missing extra fail the check.
        assertEquals(2, success.getIntExtra("orderType", 0));
    }
}
