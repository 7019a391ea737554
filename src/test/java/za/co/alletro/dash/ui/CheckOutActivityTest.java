/*
 * Drives the checkout screen end to end under Robolectric, against StandInServer. setUp signs a
 * user in through AppHost, adds one item on the dashboard, opens the cart, builds CheckOutActivity
 * from the intent the checkout button started, and waits for delivery slots. Each test taps views,
 * reads text back and checks the orders and user record StandInServer stored. pay() stands in for
 * the shopper on the payment library's CheckoutActivity and hands its result back to checkout. A
 * payment only succeeds when both CheckoutActivity.setTestPaymentPaid and
 * StandInServer.setPaymentsPaid are set true before proceeding.
 */
package za.co.alletro.dash.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;
import za.co.alletro.dash.AppHost;
import za.co.alletro.dash.R;
import za.co.alletro.dash.helper.SharedPrefManager;

/** A tall screen, so that the home rows and the delivery slots the tests tap are laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1800dp")
public class CheckOutActivityTest {

    /**
     * Used both to sign in and as the key for the orders and user record read back from
     * StandInServer.
     */
    private static final String EMAIL = "thandi@example.com";

    /**
     * Kept so a test can recreate the screen; checkOut must then be replaced with the new
     * instance, or text() would read views of the destroyed one.
     */
    private ActivityController<CheckOutActivity> controller;
    private CheckOutActivity checkOut;

    /** A signed-in user in Cape Town adds bananas on the home screen, opens the cart and taps checkout. */
    @Before
    public void setUp() {
        AppHost.start();
        // Reset to unpaid for each test, so only a test that sets it true sees a paid checkout.
        CheckoutActivity.setTestPaymentPaid(false);
        AppHost.signIn(Robolectric.buildActivity(BaseActivity.class).setup().get(), EMAIL, "Password1");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The home rows arrive after the dashboard is set up, so the button is polled for rather
        // than looked up once.
        AppHost.waitUntil(() -> dashboard.findViewById(R.id.btnAddToCart) != null);
        dashboard.findViewById(R.id.btnAddToCart).performClick();
        // A count of "1" shows the add reached the cart before the test moves on to it.
        AppHost.waitUntil(() -> "1".equals(text(dashboard, R.id.txtCartCount)));
        dashboard.findViewById(R.id.navCart).performClick();
        // Waits for the cart total, so checkout is tapped only once the cart has loaded.
        AppHost.waitUntil(() -> "R 61.24".equals(text(dashboard, R.id.txtCheckOutTotal)));
        dashboard.findViewById(R.id.clCheckout).performClick();
        // Building the screen from the intent the dashboard started gives it the same extras a
        // real launch would.
        controller = Robolectric.buildActivity(CheckOutActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        checkOut = controller.get();
        AppHost.waitUntil(() -> slots().getChildCount() > 0);
    }

    // Contact details and address from the profile, a slot, a R10 tip, a substitution choice,
    // leave at door; the order is created, paid on the Peach checkout (set paid by the test) and confirmed.
    @Test
    public void aFilledCartIsOrderedPaidAndConfirmed() {
        assertEquals("Thandi Nkosi +27821112222", text(checkOut, R.id.txtContactDetailsDescription));
        assertEquals(View.GONE, checkOut.findViewById(R.id.cvAlcoholDisclaimer).getVisibility());
        // Child 1 is the second slot; its label is kept so it can be compared with the stored
        // start and end times.
        slots().getChildAt(1).performClick();
        String slot = text(checkOut, R.id.txtDeliveryTimeDescription);
        checkOut.findViewById(R.id.tipCollapseBtn).performClick();
        // The three taps toggle the R10 tip: on (59.99 + 10 = 69.99), off again (59.99), then on,
        // so the order carries a tip of 10.
        checkOut.findViewById(R.id.txtTipTen).performClick();
        assertEquals("R69.99", text(checkOut, R.id.txtCartTotal_Checkout));
        checkOut.findViewById(R.id.txtTipTen).performClick();
        assertEquals("R59.99", text(checkOut, R.id.txtCartTotal_Checkout));
        checkOut.findViewById(R.id.txtTipTen).performClick();
        checkOut.findViewById(R.id.txtEditSubstitutionOptions).performClick();
        checkOut.findViewById(R.id.llSubstitute2).performClick();
        checkOut.findViewById(R.id.rbLeaveAtMyDoor).performClick();
        // Both flags must be true before proceeding: one makes the payment screen report paid, the
        // other makes StandInServer mark the order paid.
        CheckoutActivity.setTestPaymentPaid(true);
        StandInServer.setPaymentsPaid(true);

        // Proceeding creates the order and opens the payment screen, which pay() then completes.
        checkOut.findViewById(R.id.rlProceedToPayment).performClick();
        pay();
        AppHost.waitUntil(() -> shadowOf(checkOut).peekNextStartedActivity() != null);
        Intent confirmation = shadowOf(checkOut).getNextStartedActivity();
        assertEquals(OrderConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
        assertTrue(checkOut.isFinishing());

        // Index 0 is the order this test just created.
        JsonObject order = StandInServer.orders(EMAIL).get(0);
        assertEquals(order.get("ID").getAsLong(), confirmation.getLongExtra("orderId", 0));
        assertTrue(order.get("paid").getAsBoolean());
        assertEquals(10, order.get("tip").getAsInt());
        // The stored total is the cart's 61.24 plus the 10 tip.
        assertEquals(71.24, order.get("total").getAsDouble(), 0.001);
        // The slot label reads as start time, " - ", end time.
        assertEquals(slot, order.get("startTime").getAsString() + " - " + order.get("endTime").getAsString());
        assertEquals("Please leave the order at my door.", order.get("deliveryInstruction").getAsString());
        // The substitution choice is saved on the user record, not on the order.
        assertEquals("Choose substitutes for me", StandInServer.user(EMAIL).get("substitute_option").getAsString());

        OrderConfirmationActivity confirmed = Robolectric.buildActivity(OrderConfirmationActivity.class, confirmation).setup().get();
        // The cart is still stored while the confirmation shows; going back from it clears the
        // cart.
        assertNotNull(SharedPrefManager.INSTANCE.getCartData(confirmed));
        confirmed.onBackPressed();
        assertNull(SharedPrefManager.INSTANCE.getCartData(confirmed));
    }

    // On a rotation: the checkout screen, with its contact and substitution panels, is recreated
    // and shows the contact details again.
    @Test
    public void checkoutComesBackAfterARecreate() {
        // recreate() returns a new instance, and the contact details are polled for because they
        // are filled in again after the rebuild.
        checkOut = controller.recreate().get();
        AppHost.waitUntil(() -> "Thandi Nkosi +27821112222".equals(text(checkOut, R.id.txtContactDetailsDescription)));
    }

    // Error paths: a tip under R5, a bad phone number, no slot and no street number are refused
    // before any order; an unpaid checkout shows the payment error and no confirmation, and can be paid again.
    @Test
    public void checkoutRefusesBadEntriesAndAnUnpaidCheckout() {
        checkOut.findViewById(R.id.tipCollapseBtn).performClick();
        checkOut.findViewById(R.id.txtEnterYourAmount).performClick();
        ((EditText) checkOut.findViewById(R.id.edtEnterTipAmount)).setText("3");
        checkOut.findViewById(R.id.rlProceedToPayment).performClick();
        assertTrue(ShadowToast.showedToast("Enter a minimum tip of R5"));
        checkOut.findViewById(R.id.txtTipNotNow).performClick();

        // The first Edit opens the contact fields; "08211" is too short to pass, and the second
        // Edit closes them with the valid number.
        checkOut.findViewById(R.id.txtContact_Details_Edit).performClick();
        ((EditText) checkOut.findViewById(R.id.edtMobile_ContactDetails)).setText("08211");
        checkOut.findViewById(R.id.rlProceedToPayment).performClick();
        assertTrue(ShadowToast.showedToast("Please enter a valid phone number"));
        ((EditText) checkOut.findViewById(R.id.edtMobile_ContactDetails)).setText("082 111 2222");
        checkOut.findViewById(R.id.txtContact_Details_Edit).performClick();
        assertTrue(text(checkOut, R.id.txtContactDetailsDescription).startsWith("Thandi Nkosi "));

        // setUp only waits for slots and picks none, so the slot check is the one that fails here.
        checkOut.findViewById(R.id.rlProceedToPayment).performClick();
        assertTrue(ShadowToast.showedToast("Please select a delivery time first"));
        // allMatch is also true on an empty list, so this holds as long as no unpaid order was
        // created by the refused attempts.
        assertTrue(StandInServer.orders(EMAIL).stream().allMatch(o -> o.get("paid").getAsBoolean()));

        slots().getChildAt(0).performClick();
        EditText number = checkOut.findViewById(R.id.edtStreetNumber);
        // The street number is saved so it can be put back once the empty-field refusal has been
        // seen.
        String street = number.getText().toString();
        number.setText("");
        checkOut.findViewById(R.id.rlProceedToPayment).performClick();
        assertTrue(ShadowToast.showedToast(checkOut.getString(R.string.please_enter_street_number)));
        assertTrue(StandInServer.orders(EMAIL).stream().allMatch(o -> o.get("paid").getAsBoolean()));
        number.setText(street);

        checkOut.findViewById(R.id.rlProceedToPayment).performClick();
        // The paid flag is still false from setUp, so the payment is declined: the order exists
        // but stays unpaid, and checkout stays open.
        pay();
        assertTrue(ShadowToast.showedToast("The payment was not made (ERROR_CODE_TRANSACTION_DECLINED)"));
        assertNull(shadowOf(checkOut).peekNextStartedActivity());
        assertFalse(checkOut.isFinishing());
        assertFalse(StandInServer.orders(EMAIL).get(0).get("paid").getAsBoolean());

        // Paying on a second try orders the same cart.
        CheckoutActivity.setTestPaymentPaid(true);
        // Both flags are switched to paid for the retry on the same screen.
        StandInServer.setPaymentsPaid(true);
        checkOut.findViewById(R.id.rlProceedToPayment).performClick();
        pay();
        AppHost.waitUntil(() -> shadowOf(checkOut).peekNextStartedActivity() != null);
        assertEquals(OrderConfirmationActivity.class.getName(), shadowOf(checkOut).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Plays the shopper on the Peach checkout screen the app opened (request 242; the host's log of
     * started screens also lists earlier plain starts): taps Pay, lets the app's receiver answer the
     * before-submit call, and hands the screen's result back to checkout.
     */
    private void pay() {
        // Requests for a result with any code other than 242 are popped and dropped, so the peek
        // can reach the payment request.
        AppHost.waitUntil(() -> {
            ShadowActivity.IntentForResult next = shadowOf(checkOut).peekNextStartedActivityForResult();
            if (next != null && next.requestCode != 242) shadowOf(checkOut).getNextStartedActivityForResult();
            return next != null && next.requestCode == 242;
        });
        ShadowActivity.IntentForResult request = shadowOf(checkOut).getNextStartedActivityForResult();
        // Pops the plain-start entry of the same launch, so the later waits on
        // peekNextStartedActivity only see the confirmation.
        shadowOf(checkOut).getNextStartedActivity();
        ActivityController<CheckoutActivity> peach = Robolectric.buildActivity(CheckoutActivity.class, request.intent).setup();
        peach.get().getWindow().getDecorView().findViewWithTag("pay").performClick();
        // Tapping Pay makes the payment screen start an intent through the application; it is
        // taken from there and fed back with newIntent, after which the screen finishes.
        AppHost.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        peach.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(peach.get().isFinishing());
        // Passes the finished payment screen's result code and data to checkout, as the system
        // would on return.
        shadowOf(checkOut).receiveResult(request.intent, shadowOf(peach.get()).getResultCode(), shadowOf(peach.get()).getResultIntent());
    }

    /**
     * The delivery slot list; a child count above zero means the slots have loaded.
     */
    private RecyclerView slots() {
        return checkOut.findViewById(R.id.rvDeliveryTimeCheckOut);
    }

    /**
     * Returns null when the view is not there yet, so waitUntil conditions can poll without
     * throwing.
     */
    private static String text(android.app.Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
