/*
 * Robolectric tests for AddAddressActivity that drive its screens as a signed-in user and check
 * the results both in the views and in the user record StandInServer keeps. Each test starts from
 * signIn(), which waits until the user's one existing address is listed. The geocoder answers come
 * from DeviceGeocoder.know, so geocodes() must run before any search pick or location fix that
 * needs them. useCurrentLocation, typeOf, row and answerPermission click real views or deliver
 * system callbacks, then wait on AppHost.waitUntil until the activity's asynchronous work shows
 * up.
 */
package za.co.alletro.dash.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stubs.server.StandInServer;
import za.co.alletro.dash.AppHost;
import za.co.alletro.dash.DeviceGeocoder;
import za.co.alletro.dash.FilterThread;
import za.co.alletro.dash.R;
import za.co.alletro.dash.fragments.BottomAlertFragment;
import za.co.alletro.dash.helper.PrefUtils;
import za.co.alletro.dash.helper.SharedPrefManager;
import za.co.alletro.dash.model.responseModels.Product;
import za.co.alletro.dash.model.responseModels.cart.CartModel;

/**
 * Installs DeviceGeocoder and FilterThread as Robolectric shadows. Geocoding and the filtering
 * used by the search field therefore run against them in every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceGeocoder.class, FilterThread.class})
public class AddAddressActivityTest {

    @Before
    public void setUp() {
        // Runs before each test, so each test starts with a freshly started AppHost.
        AppHost.start();
    }

    // Add by current location and by search, edit one, make the other default, delete one.
    @Test
    public void addEditMakeDefaultAndDelete() {
        AddAddressActivity activity = signIn();
        RecyclerView list = activity.findViewById(R.id.rvAddresses);

        // Current location: the device grants the permission and has a fix at the Waterfront.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Registers the Dock Road address with the geocoder and then simulates a GPS fix at the
        // same coordinates, so the lookup for the fix resolves to that address.
        useCurrentLocation(activity, -33.9040, 18.4210, "19", "Dock Road", "V&A Waterfront", "Cape Town", "8001");
        assertEquals("19 Dock Road, V&A Waterfront, Cape Town, 8001", text(activity, R.id.txtCurrentLocation));
        typeOf(activity, "Home");
        ((EditText) activity.findViewById(R.id.edtStreetNumber)).setText("19");
        ((EditText) activity.findViewById(R.id.edtStreetName)).setText("Dock Road");
        activity.findViewById(R.id.llSaveAddress_loc).performClick();
        // signIn left one address in the list, so a count of 2 means the new address was saved and
        // the list was reloaded.
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Address added successfully.", ShadowToast.getTextOfLatestToast());
        // The fix latitude -33.9040 is a double, so it reaches the server as "-33.904".
        assertEquals("-33.904", address("Dock Road").get("latitude").getAsString());

        // Search: Rosebank, a Work address.
        AutoCompleteTextView search = activity.findViewById(R.id.edtAddAddress);
        // The query goes in as two edits, "R" and then "osebank". The wait below passes once the
        // adapter holds at least one suggestion.
        search.setText("R");
        search.append("osebank");
        AppHost.waitUntil(() -> search.getAdapter().getCount() > 0);
        // Registered before the suggestion is tapped, so the lookup that follows the pick can
        // resolve Bath Avenue.
        geocodes(-26.1457, 28.0436, "50", "Bath Avenue", "Rosebank", "Johannesburg", "2196");
        search.showDropDown();
        // Reads the field's private mPopup through reflection to reach the drop-down's ListView.
        // Row 0 is built from the adapter, so the click does not depend on the list having
        // laid-out children.
        ListView rows = ReflectionHelpers.<ListPopupWindow>getField(search, "mPopup").getListView();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        AppHost.waitUntil(() -> "Bath Avenue".equals(text(activity, R.id.edtStreetName)));
        assertEquals("50", text(activity, R.id.edtStreetNumber));
        typeOf(activity, "Work");
        // Tapping the Work type relabels the details field, and the text it enters is saved as
        // building.
        assertEquals("Work Details *", text(activity, R.id.txtAddressTypeName));
        ((EditText) activity.findViewById(R.id.edtAddressTypeName)).setText("Unit 4");
        activity.findViewById(R.id.llSaveAddress_loc).performClick();
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 3);
        JsonObject rosebank = address("Bath Avenue");
        assertEquals("Work", rosebank.get("addressType").getAsString());
        assertEquals("Unit 4", rosebank.get("building").getAsString());
        assertEquals("2", rosebank.get("mallID").getAsString());

        // Right after that Work tap, edit the postcode of the Home address at Dock Road without
        // tapping a type; it stays a Home address.
        row(list, "Dock Road").findViewById(R.id.imgEdit).performClick();
        // This label confirms the edit icon opened the form in update mode rather than add mode.
        assertEquals("Update Address", text(activity, R.id.txtAddAddressLabel));
        ((EditText) activity.findViewById(R.id.edtPostalCode)).setText("8002");
        activity.findViewById(R.id.llSaveAddress_loc).performClick();
        // The row text ends in "Cape Town, 8002" only after the update has saved and the list has
        // re-rendered.
        AppHost.waitUntil(() -> row(list, "Cape Town, 8002") != null);
        assertEquals(1, address("Dock Road").get("addressTypeID").getAsInt());

        // With products in the cart, making Dock Road the default moves the user from Sandton to the Waterfront.
        CartModel cart = new CartModel();
        // Uses a mutable list holding one blank Product, so the cart is non-empty when the default
        // changes.
        cart.setProducts(new ArrayList<>(List.of(new Product())));
        // Stored before the radio tap so that the activity reads a non-empty cart while it handles
        // the new default.
        SharedPrefManager.INSTANCE.setCartData(activity, cart);
        row(list, "Dock Road").findViewById(R.id.rbDefault).performClick();
        AppHost.waitUntil(() -> "Default address updated.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", address("Dock Road").get("IsDefault").getAsString());
        // Only laid-out rows are counted. Exactly one of them must show a checked default button
        // after the change.
        int checked = 0;
        for (int i = 0; i < list.getChildCount(); i++)
            if (((RadioButton) list.getChildAt(i).findViewById(R.id.rbDefault)).isChecked()) checked++;
        assertEquals(1, checked);
        assertEquals(1, PrefUtils.getMallData(activity).getID());
        // The message is read from the BottomAlertFragment shown after the default moved. alert()
        // returns null if no such fragment exists.
        assertEquals("Please note that the products in your cart have updated based on the store stock levels", alert(activity));

        // Delete the first address.
        row(list, "Kloof Street").findViewById(R.id.imgDelete).performClick();
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // Kloof Street is the address signIn found on the server, and here it is removed from the
        // user record itself, not only from the list.
        assertNull(address("Kloof Street"));
        assertEquals(2, StandInServer.user("thandi@example.com").getAsJsonArray("addresses").size());
    }

    // Error paths: a blank postcode, an address outside every mall (its spinner closes), a refused permission and GPS switched off.
    @Test
    public void blankFieldsAndAddressOutsideEveryMallAreNotSaved() {
        // The existing Kloof Street address stays the only saved one for the whole test.
        AddAddressActivity activity = signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        useCurrentLocation(activity, -33.9040, 18.4210, "19", "Dock Road", "V&A Waterfront", "Cape Town", "8001");
        typeOf(activity, "Home");
        ((EditText) activity.findViewById(R.id.edtStreetName)).setText("Dock Road");
        ((EditText) activity.findViewById(R.id.edtPostalCode)).setText("");
        // Street name is filled and the postcode is blank, so the postcode check is the one that
        // fails.
        activity.findViewById(R.id.llSaveAddress_loc).performClick();
        AppHost.waitUntil(() -> "Please insert postal code".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) activity.findViewById(R.id.edtPostalCode)).setText("8001");
        ((EditText) activity.findViewById(R.id.edtStreetName)).setText("");
        // Now the postcode is valid and the street is blank, so the street check fails next.
        activity.findViewById(R.id.llSaveAddress_loc).performClick();
        AppHost.waitUntil(() -> "Please enter your street address.".equals(ShadowToast.getTextOfLatestToast()));

        // A second location request on the same activity, at coordinates where the save below is
        // refused with the no-delivery message.
        useCurrentLocation(activity, -32.3803, 20.8107, "1", "Piet Retief Street", "Sutherland", "Sutherland", "6920");
        typeOf(activity, "Home");
        ((EditText) activity.findViewById(R.id.edtStreetName)).setText("Piet Retief Street");
        activity.findViewById(R.id.llSaveAddress_loc).performClick();
        AppHost.waitUntil(() -> "Sorry, we do not deliver to your area yet.".equals(ShadowToast.getTextOfLatestToast()));
        // Reads the activity's private progressDialog through reflection. The refused save must
        // leave it closed.
        assertFalse(ReflectionHelpers.<Dialog>getField(activity, "progressDialog").isShowing());
        assertEquals(1, StandInServer.user("thandi@example.com").getAsJsonArray("addresses").size());
    }

    @Test
    public void refusedPermissionAndGpsOffAskAgain() {
        AddAddressActivity activity = signIn();
        // The same shadow LocationManager is kept so GPS can be switched back on later in the
        // test.
        ShadowLocationManager gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity.findViewById(R.id.llUseCurrentLocation).performClick();
        // With no permission granted, the tap requests fine location. The denial is delivered
        // here, and the Retry button in the dialog that follows asks again.
        answerPermission(activity, false);
        ShadowDialog.getLatestDialog().findViewById(R.id.txtRetry).performClick();

        // Granted now, but GPS is off: the user switches it on and allows.
        answerPermission(activity, true);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowDialog.getLatestDialog().findViewById(R.id.txtAllow).performClick();
        geocodes(-33.9040, 18.4210, "19", "Dock Road", "V&A Waterfront", "Cape Town", "8001");
        // The fix is simulated after the Allow tap, so it reaches whatever listener the activity
        // registered once GPS was on.
        gps.simulateLocation(fix(-33.9040, 18.4210));
        AppHost.waitUntil(() -> text(activity, R.id.edtAddress_loc).startsWith("19 Dock Road"));
    }

    /** The user's answer to the location permission request the app has just made, as the system delivers it. */
    private static void answerPermission(AddAddressActivity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The first requested permission must be fine location. Each requested permission gets the
        // same answer.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Also grants the permission on the shadow application, so later permission checks by the
        // activity agree with the delivered result.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Packs names and results under the framework's permission-result extra keys. Activity's
        // dispatchRequestPermissionsResult reads them from an Intent, as it does for a real system
        // answer.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
        // Runs whatever the permission callback posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void useCurrentLocation(AddAddressActivity activity, double lat, double lng, String number,
                                           String street, String suburb, String city, String postcode) {
        geocodes(lat, lng, number, street, suburb, city, postcode);
        activity.findViewById(R.id.llUseCurrentLocation).performClick();
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(lat, lng));
        // Waits until the address field shows the geocoded line, for example "19 Dock Road, V&A
        // Waterfront, ...".
        AppHost.waitUntil(() -> text(activity, R.id.edtAddress_loc).startsWith(number + " " + street));
    }

    private static String alert(AddAddressActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof BottomAlertFragment) return ((TextView) f.getView().findViewById(R.id.txtAlertMessage)).getText().toString();
        return null;
    }

    private static JsonObject address(String street) {
        // Returns the first server address whose address1 contains the given street text, or null
        // if none matches.
        for (JsonElement a : StandInServer.user("thandi@example.com").getAsJsonArray("addresses"))
            if (a.getAsJsonObject().get("address1").getAsString().contains(street)) return a.getAsJsonObject();
        return null;
    }

    private static View row(RecyclerView list, String text) {
        // Measures and lays the list out 4000 pixels tall so the RecyclerView creates child views.
        // Rows beyond that height are not searched.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.txtAddress)).getText().toString().contains(text)) return row;
        }
        return null;
    }

    private static void typeOf(AddAddressActivity activity, String name) {
        RecyclerView types = activity.findViewById(R.id.rvAddressesTypeAddAddress);
        // Waits until all three address types are loaded. The 400-pixel layout below makes their
        // rows exist as children.
        AppHost.waitUntil(() -> types.getAdapter() != null && types.getAdapter().getItemCount() == 3);
        types.measure(0, 0);
        types.layout(0, 0, 1080, 400);
        for (int i = 0; i < types.getChildCount(); i++) {
            TextView type = types.getChildAt(i).findViewById(R.id.txtAddressType);
            // No break, so every type row whose text equals the name is clicked.
            if (type.getText().toString().equals(name)) type.performClick();
        }
    }

    private static String text(AddAddressActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Gives the fix the current time as its timestamp.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** An address the device's geocoder knows. */
    private static void geocodes(double lat, double lng, String number, String street, String suburb, String city,
                                 String postcode) {
        Address a = new Address(Locale.getDefault());
        a.setLatitude(lat);
        a.setLongitude(lng);
        a.setSubThoroughfare(number);
        a.setThoroughfare(street);
        a.setSubLocality(suburb);
        a.setLocality(city);
        // Only Johannesburg gets Gauteng as the admin area. Every other city gets Western Cape.
        a.setAdminArea(city.equals("Johannesburg") ? "Gauteng" : "Western Cape");
        a.setPostalCode(postcode);
        a.setCountryName("South Africa");
        // For example, ("50", "Bath Avenue", "Rosebank", "Johannesburg", "2196") gives "50 Bath
        // Avenue, Rosebank, Johannesburg, 2196".
        a.setAddressLine(0, number + " " + street + ", " + suburb + ", " + city + ", " + postcode);
        DeviceGeocoder.know(a);
    }

    /** A returning signed-in user opens My addresses. */
    private static AddAddressActivity signIn() {
        // A plain BaseActivity serves as the signed-in context that launches the address screen.
        BaseActivity device = Robolectric.buildActivity(BaseActivity.class).setup().get();
        AppHost.signIn(device, "thandi@example.com", "Password1");
        // The companion helper starts the screen from the device activity. Robolectric records
        // that intent instead of launching it.
        AddAddressActivity.Companion.startActivity(device);
        // Builds the activity from the recorded intent, so it receives exactly what startActivity
        // put in it.
        AddAddressActivity activity = Robolectric.buildActivity(AddAddressActivity.class,
                shadowOf(device).getNextStartedActivity()).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvAddresses);
        // Returns only after the user's single stored address is listed, the starting count the
        // tests' item-count waits build on.
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        return activity;
    }
}
