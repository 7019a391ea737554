/*
 * Runs the account flows end to end under Robolectric. Each test opens screens through their
 * companion starters from a bare BaseActivity, fills and taps their fields, and follows each
 * started intent into the next activity. Outcomes are checked on the toasts, the next intent, the
 * session and user data PrefUtils stored, and the users, carts and codes StandInServer holds.
 * Google sign-in is driven by answering the started sign-in activity with a result intent from
 * googleAccount. guestAt prepares the preferences that a guest who picked an address would have.
 */
package za.co.alletro.dash.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.alletro.dash.AppHost.next;
import static za.co.alletro.dash.AppHost.startedForResult;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import stubs.server.StandInServer;
import za.co.alletro.dash.AppHost;
import za.co.alletro.dash.R;
import za.co.alletro.dash.helper.PrefUtils;
import za.co.alletro.dash.model.RetroFitService;
import za.co.alletro.dash.model.requestModels.cart.AddToCartRequest;
import za.co.alletro.dash.model.responseModels.nearestMall.MallModel;
import za.co.alletro.dash.model.responseModels.profile.UserAddress;

/** Sign up, sign in, Google sign-in and sign-up, forgot and reset password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The account StandInServer already knows, signed in with Password1, which resetRefusals also
     * expects to find stored.
     */
    private static final String EMAIL = "thandi@example.com";

    /**
     * The activity every starter is called from; open(type, start) reads its next started intent.
     */
    private BaseActivity base;

    @Before
    public void setUp() {
        AppHost.start();
        base = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    // A guest with a cart signs up; the account is made, the guest cart becomes the user's.
    @Test
    public void signUpWithEmail() {
        // Earlier, as a guest, the user put two bunches of bananas in the cart.
        PrefUtils.setSESSION(base, "guest-7f3a");
        // The guest line is posted straight through the app's Retrofit service under the guest
        // session. blockingFirst waits for the reply, so the cart exists before the sign-up.
        AddToCartRequest line = new AddToCartRequest();
        line.setProductID("1001");
        line.setQuantity(2);
        line.setType("A");
        line.setMallID(1);
        line.setStoreID("1");
        RetroFitService.INSTANCE.getService().addToCart("guest-7f3a", line).blockingFirst();

        SignUpActivity signUp = open(SignUpActivity.class, () -> SignUpActivity.Companion.startActivity(base, ""));
        fillSignUp(signUp, "Lindiwe", "Dlamini", "lindiwe@example.com", "Secret12", "Secret12");
        // The terms box is ticked before tapping Sign up, because signUpRefusals shows the form
        // refusing otherwise.
        signUp.findViewById(R.id.rbTermsAndConditions).performClick();
        signUp.findViewById(R.id.btnSignUp).performClick();

        // A new account goes on to AddAddressActivity.
        assertEquals(AddAddressActivity.class.getName(), next(signUp).getComponent().getClassName());
        assertEquals("Welcome Lindiwe Dlamini!!", ShadowToast.getTextOfLatestToast());
        assertTrue(PrefUtils.isUserLoggedIn(signUp));
        // The stored session is the one the server issued for the new email.
        assertEquals(StandInServer.sessionOf("lindiwe@example.com"), PrefUtils.getSESSION(signUp));
        assertEquals("Lindiwe", StandInServer.user("lindiwe@example.com").get("fname").getAsString());
        JsonObject cart = StandInServer.cart("lindiwe@example.com");
        // Product 1001 from the guest cart is now in the new user's cart, and the guest cart is
        // gone.
        assertEquals(1001, cart.getAsJsonArray("products").get(0).getAsJsonObject().get("ID").getAsInt());
        assertNull(StandInServer.cart("guest-7f3a"));
    }

    @Test
    public void signUpRefusals() {
        SignUpActivity signUp = open(SignUpActivity.class, () -> SignUpActivity.Companion.startActivity(base, ""));
        // The client checks come in this order: empty first name, mismatched confirmation, then
        // the terms; only after those does the server answer.
        signUp.findViewById(R.id.btnSignUp).performClick();
        assertEquals(signUp.getString(R.string.please_enter_FirstName), ShadowToast.getTextOfLatestToast());

        fillSignUp(signUp, "Thandi", "Nkosi", EMAIL, "Secret12", "Secret13");
        signUp.findViewById(R.id.btnSignUp).performClick();
        assertEquals(signUp.getString(R.string.confirm_password_mismatch), ShadowToast.getTextOfLatestToast());

        ((EditText) signUp.findViewById(R.id.edtConfirmPassword)).setText("Secret12");
        signUp.findViewById(R.id.btnSignUp).performClick();
        assertEquals("Please accept terms of service", ShadowToast.getTextOfLatestToast());

        signUp.findViewById(R.id.rbTermsAndConditions).performClick();
        signUp.findViewById(R.id.btnSignUp).performClick();
        // EMAIL already has an account, so the server refuses: no screen opens and the user stays
        // signed out.
        AppHost.waitUntil(() -> "An account with this email address already exists.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(signUp).getNextStartedActivity());
        assertFalse(PrefUtils.isUserLoggedIn(signUp));

        // Raising the minimum version makes the next attempt show the update dialog.
        StandInServer.setMinAppVersion("9.0");
        signUp.findViewById(R.id.btnSignUp).performClick();
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("A new version of the app is available. Please update to continue.",
                ((TextView) update.findViewById(android.R.id.message)).getText().toString());
    }

    // The right password signs in and stores the session and the profile.
    @Test
    public void signInWithEmail() {
        SignInActivity signIn = openSignIn();
        signIn(signIn, EMAIL, "Password1");

        assertEquals(AddAddressActivity.class.getName(), next(signIn).getComponent().getClassName());
        assertEquals("Welcome Thandi Nkosi!!", ShadowToast.getTextOfLatestToast());
        assertTrue(PrefUtils.isUserLoggedIn(signIn));
        assertEquals(StandInServer.sessionOf(EMAIL), PrefUtils.getSESSION(signIn));
        assertEquals(EMAIL, PrefUtils.getCustomerData(signIn).getEmail());
        assertEquals("12 Kloof Street", PrefUtils.getADDRESS(signIn));
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void signInRefusals() {
        SignInActivity signIn = openSignIn();
        signIn(signIn, EMAIL, "Password2");
        TextView error = signIn.findViewById(R.id.txtWrongEmail);
        // A wrong password shows an inline error rather than a toast, and the wait covers the
        // server's reply.
        AppHost.waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("The email address or password you entered is incorrect.", error.getText().toString());
        assertFalse(PrefUtils.isUserLoggedIn(signIn));

        StandInServer.setMinAppVersion("9.0");
        signIn(signIn, EMAIL, "Password1");
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("A new version of the app is available. Please update to continue.",
                ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        // The dialog's positive button starts a market URI intent for the app, and the user stays
        // signed out.
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=za.co.alletro.dash", next(signIn).getDataString());
        assertFalse(PrefUtils.isUserLoggedIn(signIn));
    }

    // Google's sign-in screen hands back an account unknown to the shop; googleLogin makes the user.
    @Test
    public void googleSignInMakesANewUser() throws Exception {
        SignInActivity signIn = openSignIn();
        // Tapping the Google card starts SignInHubActivity for a result; startedForResult returns
        // that request so the answer can be fed back.
        signIn.findViewById(R.id.googleLoginCard).performClick();
        IntentForResult google = startedForResult(signIn);
        assertEquals(SignInHubActivity.class.getName(), google.intent.getComponent().getClassName());

        // receiveResult delivers RESULT_OK with the account intent, as if Google had returned the
        // chosen account.
        shadowOf(signIn).receiveResult(google.intent, Activity.RESULT_OK,
                googleAccount("108877665544", "sipho.mokoena@example.com", "Sipho Mokoena"));

        assertEquals(AddAddressActivity.class.getName(), next(signIn).getComponent().getClassName());
        assertEquals("Welcome Sipho Mokoena!!", ShadowToast.getTextOfLatestToast());
        JsonObject user = StandInServer.user("sipho.mokoena@example.com");
        // The server stores the Google id and the login type on the user it made.
        assertEquals("108877665544", user.get("google_id").getAsString());
        assertEquals("google", user.get("login_type").getAsString());
        assertEquals(StandInServer.sessionOf("sipho.mokoena@example.com"), PrefUtils.getSESSION(signIn));
        assertTrue(PrefUtils.isUserLoggedIn(signIn));
    }

    // From the sign-up screen: a Google account with a known email signs in to that user.
    @Test
    public void googleSignUpFindsTheKnownUser() throws Exception {
        SignUpActivity signUp = open(SignUpActivity.class, () -> SignUpActivity.Companion.startActivity(base, ""));
        signUp.findViewById(R.id.signUpGoogleCard).performClick();
        IntentForResult google = startedForResult(signUp);

        // The welcome toast carries the stored user's full name, not the display name sent here,
        // so the match is made by email.
        shadowOf(signUp).receiveResult(google.intent, Activity.RESULT_OK,
                googleAccount("104455667788", EMAIL, "Thandi N"));

        assertEquals(AddAddressActivity.class.getName(), next(signUp).getComponent().getClassName());
        assertEquals("Welcome Thandi Nkosi!!", ShadowToast.getTextOfLatestToast());
        assertEquals(StandInServer.sessionOf(EMAIL), PrefUtils.getSESSION(signUp));
    }

    // Forgot password, the emailed code, a new password, then sign in with it.
    @Test
    public void forgotThenResetPassword() {
        SignInActivity signIn = openSignIn();
        signIn.findViewById(R.id.txtForgotPassword).performClick();
        // Each open asserts the class of the next intent before building the activity from it.
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class, next(signIn));
        ((EditText) forgot.findViewById(R.id.edtResetEmail)).setText(EMAIL);
        forgot.findViewById(R.id.btnResetPassword).performClick();

        // On a known email, the next screen is ResetPasswordActivity, with the email already in
        // its field.
        ResetPasswordActivity reset = open(ResetPasswordActivity.class, next(forgot));
        assertEquals("We've emailed a reset code to " + EMAIL + ".", ShadowToast.getTextOfLatestToast());
        assertEquals(EMAIL, ((EditText) reset.findViewById(R.id.edtResetEmail)).getText().toString());
        ((EditText) reset.findViewById(R.id.edtVerificationCode)).setText(StandInServer.lastOtp(EMAIL));
        ((EditText) reset.findViewById(R.id.edtNewPassword)).setText("NewSecret9");
        ((EditText) reset.findViewById(R.id.edtConfirmNewPassword)).setText("NewSecret9");
        reset.findViewById(R.id.btnResetPassword).performClick();

        // A successful reset returns to SignInActivity, where the new password now signs in.
        SignInActivity again = open(SignInActivity.class, next(reset));
        assertEquals("Your password has been reset. Please sign in.", ShadowToast.getTextOfLatestToast());
        signIn(again, EMAIL, "NewSecret9");
        assertEquals(AddAddressActivity.class.getName(), next(again).getComponent().getClassName());
        assertTrue(PrefUtils.isUserLoggedIn(again));
        // The release build writes no request bodies, and so no password, to the device log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("NewSecret9"));
    }

    @Test
    public void resetRefusals() {
        // An unknown email is refused with a toast, and no screen opens.
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class, () -> ForgotPasswordActivity.Companion.startActivity(base));
        ((EditText) forgot.findViewById(R.id.edtResetEmail)).setText("nobody@example.com");
        forgot.findViewById(R.id.btnResetPassword).performClick();
        AppHost.waitUntil(() -> "We couldn't find an account with that email address.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(forgot).getNextStartedActivity());

        ((EditText) forgot.findViewById(R.id.edtResetEmail)).setText(EMAIL);
        forgot.findViewById(R.id.btnResetPassword).performClick();
        ResetPasswordActivity reset = open(ResetPasswordActivity.class, next(forgot));
        // The entered code is whichever of two six-digit strings differs from the issued one, so
        // it is wrong in every case.
        String code = StandInServer.lastOtp(EMAIL);
        ((EditText) reset.findViewById(R.id.edtVerificationCode)).setText(code.equals("000000") ? "111111" : "000000");
        ((EditText) reset.findViewById(R.id.edtNewPassword)).setText("NewSecret9");
        ((EditText) reset.findViewById(R.id.edtConfirmNewPassword)).setText("NewSecret9");
        reset.findViewById(R.id.btnResetPassword).performClick();
        AppHost.waitUntil(() -> "The code you entered is incorrect.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(reset).getNextStartedActivity());
        // A refused code leaves the password unchanged and the issued code still current.
        assertEquals("Password1", StandInServer.user(EMAIL).get("password").getAsString());
        assertEquals(code, StandInServer.lastOtp(EMAIL));
    }


    // An account made before any address was picked gets the address the guest picked later.
    @Test
    public void signInGivesTheGuestAddressToAnAccountWithoutOne() throws Exception {
        SignUpActivity signUp = open(SignUpActivity.class, () -> SignUpActivity.Companion.startActivity(base, ""));
        fillSignUp(signUp, "Lindiwe", "Dlamini", "lindiwe@example.com", "Secret12", "Secret12");
        signUp.findViewById(R.id.rbTermsAndConditions).performClick();
        signUp.findViewById(R.id.btnSignUp).performClick();
        next(signUp);
        // The account is made with no stored address.
        assertEquals(0, StandInServer.user("lindiwe@example.com").getAsJsonArray("addresses").size());

        // Clearing the logged-in flag makes the app a guest again, who then picks an address.
        PrefUtils.setLoggedIn(base, false);
        guestAt(base, -33.9295, 18.4106, "12 Kloof Street, Gardens, Cape Town");
        SignInActivity signIn = openSignIn();
        signIn(signIn, "lindiwe@example.com", "Secret12");

        // On sign-in, the guest's address is saved to the account as its default, with IsDefault
        // "1", and kept as the app's address.
        assertEquals(AddAddressActivity.class.getName(), next(signIn).getComponent().getClassName());
        JsonObject address = StandInServer.user("lindiwe@example.com").getAsJsonArray("addresses").get(0).getAsJsonObject();
        assertEquals("12 Kloof Street, Gardens, Cape Town", address.get("address1").getAsString());
        assertEquals("1", address.get("IsDefault").getAsString());
        assertEquals("12 Kloof Street, Gardens, Cape Town", PrefUtils.getADDRESS(signIn));
    }

    // ------------------------------------------------------------------ the user's and the host's part

    /** A guest who picked an address, as AddressActivity leaves them: session, address, its mall. */
    private static void guestAt(BaseActivity activity, double lat, double lng, String line) throws Exception {
        // The session comes from the hash of the address line, so the same line always gives the
        // same session; it is set first because both mall calls send it.
        PrefUtils.setSESSION(activity, "guest-" + Math.abs(line.hashCode()));
        Map<String, Double> at = new HashMap<>();
        at.put("latitude", lat);
        at.put("longitude", lng);
        // execute() runs each Retrofit call synchronously: the nearest mall for the point is
        // stored, then fetched again by its ID and stored as the mall.
        MallModel mall = RetroFitService.INSTANCE.getServerlessService().getNearestMall(PrefUtils.getSESSION(activity), at)
                .execute().body().getDetails();
        PrefUtils.setMallData(activity, mall);
        PrefUtils.setMall(activity, RetroFitService.INSTANCE.getServerlessService()
                .getMall(PrefUtils.getSESSION(activity), String.valueOf(mall.getID())).execute().body().getDetails());
        // The address is stored as the default Home address, with its coordinates kept as strings.
        UserAddress address = new UserAddress();
        address.setIsDefault("1");
        address.setAddressType("Home");
        address.setAddressTypeID(1);
        address.setAddress1(line);
        address.setLatitude(String.valueOf(lat));
        address.setLongitude(String.valueOf(lng));
        PrefUtils.setDefaultAddress(activity, address);
        PrefUtils.setADDRESS(activity, line);
    }

    /** The sign-in screen as the address screen's "Sign in" link opens it. */
    private SignInActivity openSignIn() {
        return open(SignInActivity.class, () -> SignInActivity.Companion.startActivity(base, ""));
    }

    private <T extends Activity> T open(Class<T> type, Runnable start) {
        // Runs the starter, which launches from base, then builds the intent that base recorded.
        start.run();
        return open(type, shadowOf(base).getNextStartedActivity());
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails if the intent is for another class; otherwise setup() takes the activity through
        // create, start and resume.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void signIn(SignInActivity signIn, String email, String password) {
        ((EditText) signIn.findViewById(R.id.edtSignInEmail)).setText(email);
        ((EditText) signIn.findViewById(R.id.edtSignInPassword)).setText(password);
        // Only fills and taps; callers poll or read the outcome themselves.
        signIn.findViewById(R.id.btnSignIn).performClick();
    }

    private static void fillSignUp(SignUpActivity signUp, String first, String last, String email, String password, String confirm) {
        ((EditText) signUp.findViewById(R.id.edtFirstName)).setText(first);
        ((EditText) signUp.findViewById(R.id.edtLastName)).setText(last);
        ((EditText) signUp.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) signUp.findViewById(R.id.edtPassword)).setText(password);
        ((EditText) signUp.findViewById(R.id.edtConfirmPassword)).setText(confirm);
    }

    /**
     * What Google's sign-in screen hands back for a chosen account: the account under
     * "googleSignInAccount", built from the JSON form in which play-services-auth keeps signed-in
     * accounts.
     */
    private static Intent googleAccount(String id, String email, String name) throws Exception {
        // The expiry is one hour past now in epoch seconds, so the parsed account is not already
        // expired.
        JSONObject json = new JSONObject().put("id", id).put("email", email).put("displayName", name)
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", id)
                .put("grantedScopes", new JSONArray().put("email").put("profile"));
        // The parsed account goes under the extra name the sign-in result is read from.
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(json.toString()));
    }
}
