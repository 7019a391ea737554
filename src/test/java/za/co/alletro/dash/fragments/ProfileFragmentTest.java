package za.co.alletro.dash.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.alletro.dash.AppHost.next;
import static za.co.alletro.dash.AppHost.startedForResult;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import stubs.server.StandInServer;
import za.co.alletro.dash.AppHost;
import za.co.alletro.dash.R;
import za.co.alletro.dash.helper.PrefUtils;
import za.co.alletro.dash.model.RetroFitService;
import za.co.alletro.dash.model.requestModels.profile.RemoveAddressRequest;
import za.co.alletro.dash.ui.BaseActivity;
import za.co.alletro.dash.ui.DashboardActivity;
import za.co.alletro.dash.ui.SignInActivity;
import za.co.alletro.dash.ui.profile.EditProfileActivity;

/** The profile tab and its edit screen; an expired session. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    private static final String EMAIL = "thandi@example.com";

    /**
     * Used only as a context: it signs in, and its shadow hands back the intents it started.
     */
    private BaseActivity device;
    /**
     * Set by profileTab, so viewAndEditProfile can recreate the same dashboard.
     */
    private ActivityController<DashboardActivity> controller;

    @Before
    public void setUp() {
        // Runs before any activity is built or any sign-in request is made.
        AppHost.start();
        device = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The session this stores is read back later through PrefUtils.getSESSION(device).
        AppHost.signIn(device, EMAIL, "Password1");
    }

    /** The dashboard, its profile tab tapped once the profile is shown. */
    private DashboardActivity profileTab() {
        // Robolectric records this start but does not run it, so the next line takes the intent
        // from the device's shadow and builds the dashboard from it.
        DashboardActivity.Companion.startActivity(device, "");
        controller = Robolectric.buildActivity(DashboardActivity.class, shadowOf(device).getNextStartedActivity()).setup();
        DashboardActivity dashboard = controller.get();
        dashboard.findViewById(R.id.navProfile).performClick();
        // The profile loads asynchronously, so the test polls until the name view exists and reads
        // "Thandi", not just until the tab is shown.
        AppHost.waitUntil(() -> dashboard.findViewById(R.id.txtUserName) != null
                && "Thandi".contentEquals(((TextView) dashboard.findViewById(R.id.txtUserName)).getText()));
        return dashboard;
    }

    // The profile shows name and address; edit name, phone and photo.
    @Test
    public void viewAndEditProfile() throws Exception {
        DashboardActivity dashboard = profileTab();
        // Only the end of the address is fixed, so any prefix the screen adds is allowed.
        assertTrue(((TextView) dashboard.findViewById(R.id.txtProfileAddress)).getText().toString().endsWith("12 Kloof Street"));

        dashboard.findViewById(R.id.txtEditProfile).performClick();
        // The edit screen is built from the intent the "edit profile" tap started.
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, next(dashboard)).setup().get();
        EditText phone = edit.findViewById(R.id.edtPhoneNumber);
        // The edit screen fills its fields after a load, so the test waits for the stored phone
        // before it reads or changes anything.
        AppHost.waitUntil(() -> "+27821112222".contentEquals(phone.getText()));
        assertEquals(EMAIL, ((EditText) edit.findViewById(R.id.edtEmail)).getText().toString());
        ((EditText) edit.findViewById(R.id.edtFirstName)).setText("Thandeka");
        ((EditText) edit.findViewById(R.id.edtLastName)).setText("Nkosi-Mbeki");
        // Typed in local form with spaces; the server is expected to store "+27825551234", so "082
        // 555 1234" loses its spaces and the leading 0 becomes +27.
        phone.setText("082 555 1234");

        // The user allowed the camera, then picks a photo from the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The tap opens a list dialog; its first item is the gallery choice, as the ACTION_PICK
        // check below confirms.
        edit.findViewById(R.id.txtEditAddProfilePicture).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult pick = startedForResult(edit);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/41");
        // The content URI is backed by real PNG bytes, so the app can decode and upload the photo
        // it reads from it.
        shadowOf(edit.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png()));
        // Hands back RESULT_OK with the URI as data, as a gallery pick would.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));

        edit.findViewById(R.id.txtSaveChanges).performClick();
        // Saving makes the edit screen start an intent tagged isFrom "EditProfile".
        Intent back = next(edit);
        assertEquals("EditProfile", back.getStringExtra("isFrom"));
        assertEquals("Your profile has been updated.", ShadowToast.getTextOfLatestToast());
        JsonObject user = StandInServer.user(EMAIL);
        assertEquals("Thandeka", user.get("fname").getAsString());
        assertEquals("Nkosi-Mbeki", user.get("sname").getAsString());
        assertEquals("+27825551234", user.get("phone").getAsString());
        String image = user.get("image_url").getAsString();
        assertTrue(StandInServer.uploadedFiles().contains(image.substring(image.lastIndexOf('/') + 1)));

        // A rotation brings the profile tab back, with the new name.
        DashboardActivity again = controller.recreate().get();
        AppHost.waitUntil(() -> again.findViewById(R.id.txtUserName) != null
                && "Thandeka".contentEquals(((TextView) again.findViewById(R.id.txtUserName)).getText()));
    }

    // The profile tab once the user's only address has been removed elsewhere.
    @Test
    public void profileWithoutAnAddress() throws Exception {
        // profileTab is not used here, because the address has to go before the profile tab is
        // opened.
        DashboardActivity.Companion.startActivity(device, "");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, shadowOf(device).getNextStartedActivity()).setup().get();
        // The chat user being stored is taken as the point where the dashboard's first loads are
        // done, before the address is removed.
        AppHost.waitUntil(() -> PrefUtils.getChatUser(dashboard) != null);
        RemoveAddressRequest remove = new RemoveAddressRequest();
        remove.setAddressID(String.valueOf(PrefUtils.getDefaultAddress(device).getAddressID()));
        // A direct, synchronous Retrofit call outside the UI, with the signed-in session, removes
        // the default address as another device would.
        RetroFitService.INSTANCE.getService().removeAddress(PrefUtils.getSESSION(device), remove).execute();

        dashboard.findViewById(R.id.navProfile).performClick();
        AppHost.waitUntil(() -> dashboard.findViewById(R.id.txtUserName) != null
                && "Thandi".contentEquals(((TextView) dashboard.findViewById(R.id.txtUserName)).getText()));
        // With no address, the view holds an empty string rather than keeping old text.
        assertEquals("", ((TextView) dashboard.findViewById(R.id.txtProfileAddress)).getText().toString());
    }

    // Log out only after "Yes" in the two-option confirmation.
    @Test
    public void logOutAfterConfirming() {
        DashboardActivity dashboard = profileTab();
        dashboard.findViewById(R.id.txtLogOut).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(PrefUtils.isUserLoggedIn(dashboard));

        dashboard.findViewById(R.id.txtLogOut).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent signIn = next(dashboard);
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("You have been logged out.", ShadowToast.getTextOfLatestToast());
        assertFalse(PrefUtils.isUserLoggedIn(dashboard));
        // The stored session becomes an empty string, and the server keeps no session for the
        // email.
        assertEquals("", PrefUtils.getSESSION(dashboard));
        assertNull(StandInServer.sessionOf(EMAIL));
        // The dashboard finishes, so back does not return to it.
        assertTrue(dashboard.isFinishing());
    }

    // Back in the app after the session expired, the server answers "session expired" and
    // the app clears the login and opens sign-in.
    @Test
    public void anExpiredSessionSendsTheUserToSignIn() {
        // The session expires on the server before the dashboard starts, so its first
        // authenticated request gets the expired answer.
        StandInServer.expireSession(PrefUtils.getSESSION(device));
        DashboardActivity.Companion.startActivity(device, "");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, shadowOf(device).getNextStartedActivity()).setup().get();

        // No tap is made; the dashboard itself starts sign-in.
        Intent again = next(dashboard);
        assertEquals(SignInActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(dashboard.getString(R.string.session_time_out), ShadowToast.getTextOfLatestToast());
        assertFalse(PrefUtils.isUserLoggedIn(dashboard));
        // The stored address is cleared along with the login.
        assertEquals("", PrefUtils.getADDRESS(dashboard));
        assertTrue(dashboard.isFinishing());
    }

    /** A photo in the device's gallery. */
    private static byte[] png() {
        // A 64x48 bitmap filled with one colour; the PNG format is lossless, so the quality
        // argument of 100 does not change the output.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 140, 90));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
