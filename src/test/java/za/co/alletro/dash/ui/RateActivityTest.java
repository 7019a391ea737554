/*
 * Robolectric tests of RateActivity against StandInServer. setUp signs in on the sign-in screen,
 * and open() starts RateActivity from it for an order ID and builds it from the started intent.
 * One test submits ratings, a comment and a tip, follows the rate-the-app prompt to the store page
 * and checks the rating stored on the order. The other walks the refusals: a missing rating, bad
 * tips, a low overall rating that skips the prompt, and an expired session that sends the user
 * back to sign in.
 */
package za.co.alletro.dash.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;
import za.co.alletro.dash.AppHost;
import za.co.alletro.dash.R;
import za.co.alletro.dash.custom.RateAppDialog;
import za.co.alletro.dash.helper.PrefUtils;

@RunWith(RobolectricTestRunner.class)
public class RateActivityTest {

    private static final String EMAIL = "thandi@example.com";

    /**
     * Every open() starts from this screen, so its list of started screens grows across a test.
     */
    private SignInActivity signIn;

    @Before
    public void setUp() {
        AppHost.start();
        // The address screen the sign-in opens next is not part of these tests.
        signIn = AppHost.signInOnScreen(EMAIL, "Password1");
    }

    // Ratings with sub-ratings at 3 or less, comments and a R15 tip; then Rate now opens the store page.
    @Test
    public void rateAnOrderThenRateTheApp() {
        // Order 1001 is the entry read back at index 1 of StandInServer's orders.
        RateActivity rate = open("1001");
        ((RatingBar) rate.findViewById(R.id.ratingBarShopper)).setRating(2);
        // A rating of 2, at or below 3, shows the sub-ratings; a 5 for the driver below keeps them
        // hidden.
        assertEquals(View.VISIBLE, rate.findViewById(R.id.linearShopperSubRatings).getVisibility());
        ((EditText) rate.findViewById(R.id.edtLeaveCommentShopper)).setText("  Bread was squashed ");
        ((RatingBar) rate.findViewById(R.id.ratingBarDriver)).setRating(5);
        assertEquals(View.GONE, rate.findViewById(R.id.linearDriverSubRatings).getVisibility());
        ((RatingBar) rate.findViewById(R.id.ratingBarOverallExperience)).setRating(3);
        ((EditText) rate.findViewById(R.id.edtLeaveCommentOverallExperience)).setText("Late by ten minutes");
        // The R15 tip ends up in both the stored rating and the order's tip.
        rate.findViewById(R.id.txtTipFifteen).performClick();
        rate.findViewById(R.id.txtSubmitRating).performClick();

        // Only the rate-the-app dialog is wanted among the dialogs shown.
        Dialog prompt = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof RateAppDialog).findFirst().get();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.txtRateNow).performClick();
        Intent store = shadowOf(rate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=za.co.alletro.dash", store.getDataString());

        // The store intent has already been popped, so the next started screen is the dashboard,
        // started once the server has answered.
        AppHost.waitUntil(() -> shadowOf(rate).peekNextStartedActivity() != null);
        assertEquals("Thank you for your rating!", ShadowToast.getTextOfLatestToast());
        assertEquals(DashboardActivity.class.getName(), shadowOf(rate).getNextStartedActivity().getComponent().getClassName());
        JsonObject stored = StandInServer.orders(EMAIL).get(1);
        // The comment is stored trimmed, and the driver comment left empty is sent as an empty
        // string.
        assertEquals("{\"shopperRating\":2,\"shopperComment\":\"Bread was squashed\",\"driverRating\":5,\"driverComment\":\"\","
                + "\"overallRating\":3,\"overallComment\":\"Late by ten minutes\",\"tip\":15}", stored.get("rating").toString());
        assertEquals(15, stored.get("tip").getAsInt());
    }

    // Error paths: a missing rating, a tip that is no number or under R5, an expired session; an own R20 tip below 3 stars goes without the prompt.
    @Test
    public void errorPaths() {
        RateActivity rate = open("1001");
        rate.findViewById(R.id.txtSubmitRating).performClick();
        // With no ratings set, the shopper rating is the first one required.
        assertEquals("Please rate for shopper", ShadowToast.getTextOfLatestToast());

        rate.findViewById(R.id.txtEnterYourAmount).performClick();
        ((EditText) rate.findViewById(R.id.edtEnterTipAmount)).setText(".");
        // Clicking the amount again checks the entry: "." is no number and "4" is under R5, so
        // both give the minimum-tip toast; "20" is accepted and relabels the button.
        rate.findViewById(R.id.txtEnterYourAmount).performClick();
        assertEquals("Enter a minimum tip of R5", ShadowToast.getTextOfLatestToast());
        ((EditText) rate.findViewById(R.id.edtEnterTipAmount)).setText("4");
        rate.findViewById(R.id.txtEnterYourAmount).performClick();
        assertEquals("Enter a minimum tip of R5", ShadowToast.getTextOfLatestToast());
        ((EditText) rate.findViewById(R.id.edtEnterTipAmount)).setText("20");
        rate.findViewById(R.id.txtEnterYourAmount).performClick();
        assertEquals("Edit your R20.00 tip", ((TextView) rate.findViewById(R.id.txtEnterYourAmount)).getText().toString());

        ((RatingBar) rate.findViewById(R.id.ratingBarShopper)).setRating(4);
        ((RatingBar) rate.findViewById(R.id.ratingBarDriver)).setRating(4);
        ((RatingBar) rate.findViewById(R.id.ratingBarOverallExperience)).setRating(2);
        rate.findViewById(R.id.txtSubmitRating).performClick();
        // An overall rating of 2 means no rate-the-app prompt; the screen just finishes and the
        // R20 tip is stored.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof RateAppDialog));
        AppHost.waitUntil(() -> rate.isFinishing());
        assertEquals(20, StandInServer.orders(EMAIL).get(1).get("tip").getAsInt());

        // Expires the current session on the server, so the next submission is refused.
        StandInServer.expireSession(PrefUtils.getSESSION(rate));
        RateActivity expired = open("1002");
        for (int bar : new int[] {R.id.ratingBarShopper, R.id.ratingBarDriver, R.id.ratingBarOverallExperience})
            ((RatingBar) expired.findViewById(bar)).setRating(1);
        expired.findViewById(R.id.txtSubmitRating).performClick();
        // The dashboard the first rating opened is still among the started screens: wait for the answer itself.
        AppHost.waitUntil(expired::isFinishing);
        assertEquals(expired.getString(R.string.session_time_out), ShadowToast.getTextOfLatestToast());
        // An expired session sends the user to sign in, and order 1002, at index 0, keeps a null
        // rating.
        assertEquals(SignInActivity.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
        assertTrue(StandInServer.orders(EMAIL).get(0).get("rating").isJsonNull());
    }

    /**
     * Starts RateActivity from the signed-in screen for the given order and builds it from that
     * intent.
     */
    private RateActivity open(String orderID) {
        RateActivity.Companion.startActivity(signIn, "Home", orderID);
        return Robolectric.buildActivity(RateActivity.class, shadowOf(signIn).getNextStartedActivity()).setup().get();
    }
}
