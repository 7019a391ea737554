/*
 * Robolectric tests for AddressActivity, the address-entry screen a launcher start reaches through
 * SplashActivity once deals onboarding is marked shown. setUp follows that route and keeps the
 * resulting activity in screen. pick() registers a geocoder result, types a query, taps the first
 * suggestion and waits for a default address to be saved. The tests then tap Get started and check
 * the started activity, stored prefs and toasts.
 */
package za.co.alletro.dash.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import stubs.server.StandInServer;
import za.co.alletro.dash.AppHost;
import za.co.alletro.dash.DeviceGeocoder;
import za.co.alletro.dash.FilterThread;
import za.co.alletro.dash.R;
import za.co.alletro.dash.helper.PrefUtils;
import za.co.alletro.dash.model.responseModels.StoreDetail;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceGeocoder.class, FilterThread.class})
public class AddressActivityTest {

    // Used as the geocoded address line. The picked suggestion shows it prefixed with the suburb.
    private static final String WATERFRONT = "19 Dock Road, Victoria & Alfred Waterfront, Cape Town, 8001, South Africa";

    // Set fresh by setUp before every test.
    private AddressActivity screen;

    /** A user who has seen onboarding launches the app: the splash screen opens address entry. */
    @Before
    public void setUp() {
        AppHost.start();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Set before setup() so the splash screen already sees onboarding as shown when it decides
        // where to go.
        PrefUtils.setShownDealsOnBoarding(splash.get());
        splash.setup();
        // Advances the main looper by five seconds so work the splash posts with a delay runs
        // before its started intent is read.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // Builds the address screen from the intent the splash started, not from a fresh one.
        screen = Robolectric.buildActivity(AddressActivity.class, next).setup().get();
    }

    /**
     * Types into the address field and picks the first suggestion; the device's geocoder knows the
     * given address.
     */
    private String pick(String typed, String line, String suburb, String locality, String postalCode, double lat, double lng) {
        Address geocoded = new Address(Locale.getDefault());
        geocoded.setAddressLine(0, line);
        geocoded.setSubLocality(suburb);
        geocoded.setLocality(locality);
        geocoded.setPostalCode(postalCode);
        geocoded.setCountryName("South Africa");
        geocoded.setLatitude(lat);
        geocoded.setLongitude(lng);
        DeviceGeocoder.know(geocoded);

        AutoCompleteTextView field = screen.findViewById(R.id.edtEnterAddress);
        // Gives the field focus before typing. Each character is appended separately, as a
        // keyboard would enter them.
        field.requestFocus();
        for (char c : typed.toCharArray()) {
            field.append(String.valueOf(c));
        }
        // Robolectric reports the window as gone, so the field can't open its drop-down itself
        // when the suggestions arrive; the test opens it as the device would, then taps the row.
        AppHost.waitUntil(() -> field.getAdapter().getCount() > 0);
        field.showDropDown();
        // Takes the latest ListPopupWindow the shadow application recorded, which showDropDown
        // just opened.
        ListPopupWindow rows = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        // Lets the popup's list lay out so child 0 exists to read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        String suggestion = ((TextView) rows.getListView().getChildAt(0)).getText().toString();
        rows.performItemClick(0);
        // The default address is stored only after the picked suggestion is resolved.
        AppHost.waitUntil(() -> PrefUtils.getDefaultAddress(screen) != null);
        return suggestion;
    }

    @Test
    public void aGuestPicksAnAddressAndReachesTheDashboardOfTheNearestMall() {
        String suggestion = pick("dock wat", WATERFRONT, "V&A Waterfront", "Cape Town", "8001", -33.9036, 18.4205);
        // The suggestion reads "V&A Waterfront, " followed by the full address line.
        assertEquals("V&A Waterfront, " + WATERFRONT, suggestion);

        screen.findViewById(R.id.btnGetStarted).performClick();
        // Peeks so the started intent is still there for getNextStartedActivity below.
        AppHost.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(WATERFRONT, PrefUtils.getADDRESS(screen));
        assertEquals("V&A Waterfront", PrefUtils.getDefaultAddress(screen).getSuburb());
        assertEquals(1, PrefUtils.getMallData(screen).getID());
        List<String> stores = new ArrayList<>();
        for (StoreDetail store : PrefUtils.getMall(screen).getStores()) {
            stores.add(store.getName());
        }
        // Stores are compared in order, so a different order from the mall fails the test.
        assertEquals(List.of("FreshMart Waterfront", "Cellar Wines Waterfront"), stores);
        assertFalse(PrefUtils.isUserLoggedIn(screen));
        // A guest still leaves with a non-empty session while the user stays signed out.
        assertFalse(PrefUtils.getSESSION(screen).isEmpty());
    }

    @Test
    public void anEmptyAddressAndOneOutsideEveryMallShowTheirMessages() {
        screen.findViewById(R.id.btnGetStarted).performClick();
        // With nothing picked, the toast is checked right after the tap, without waiting.
        assertEquals(screen.getString(R.string.please_enter_address), ShadowToast.getTextOfLatestToast());

        // This geocoded address has no suburb, and the mall lookup finds none for it.
        pick("Sutherland", "Sutherland, 6920, South Africa", null, "Sutherland", "6920", -32.3803, 20.8107);
        screen.findViewById(R.id.btnGetStarted).performClick();
        AppHost.waitUntil(() -> screen.getString(R.string.not_in_area).equals(ShadowToast.getTextOfLatestToast()));
        // Null here means the refused address started no activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the progress indicator is closed
    }

    @Test
    public void aSessionThatExpiresWhileTheMallLoadsLeadsToSignInOnly() {
        pick("dock wat", WATERFRONT, "V&A Waterfront", "Cape Town", "8001", -33.9036, 18.4205);
        screen.findViewById(R.id.btnGetStarted).performClick();
        // The session the mall is then fetched with has expired.
        PrefUtils.setSESSION(screen, "guest-expired");
        StandInServer.expireSession("guest-expired");

        AppHost.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(SignInActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // A second read is null, so the expiry started the sign-in screen exactly once.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The session-timeout toast accompanies the move to sign-in.
        assertEquals(screen.getString(R.string.session_time_out), ShadowToast.getTextOfLatestToast());
    }
}
