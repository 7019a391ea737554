package za.co.alletro.dash.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.server.StandInServer;
import za.co.alletro.dash.AppHost;
import za.co.alletro.dash.R;
import za.co.alletro.dash.helper.PrefUtils;
import za.co.alletro.dash.helper.RandomString;
import za.co.alletro.dash.model.AppApi;
import za.co.alletro.dash.model.RetroFitService;
import za.co.alletro.dash.model.requestModels.cart.AvailableDateSlotRequest;
import za.co.alletro.dash.model.requestModels.cart.TimeSlotRequest;
import za.co.alletro.dash.model.responseModels.cart.AvailableDateSlotResponse;
import za.co.alletro.dash.model.responseModels.cart.TimeSlotResponse;
import za.co.alletro.dash.model.responseModels.nearestMall.MallModel;
import za.co.alletro.dash.ui.DashboardActivity;
import za.co.alletro.dash.ui.SplashActivity;

/** Home, see all, search, product details and the analytics of that path, as a guest. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-h3000dp")
public class ShoppingTest {
    /**
     * Stored as the address and expected back unchanged in the header.
     */
    private static final String KLOOF_STREET = "12 Kloof Street, Gardens, Cape Town";
    private static final String SANDTON = "5 Rivonia Road, Sandhurst, Sandton";

    private final String session = new RandomString().nextString();
    /**
     * Set by openDashboard and used to recreate the dashboard as a rotation.
     */
    private ActivityController<DashboardActivity> controller;
    private DashboardActivity dashboard;

    @Before
    public void setUp() {
        // Runs before each test's own setup and requests.
        AppHost.start();
        // The device's wall clock shows the real date, as the stand-ins' delivery dates do.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    }

    @Test
    public void homeShowsAddressBannersCategoriesRowsNextSlotAndTheClosedStoreNoticeOnce() throws Exception {
        JsonObject notice = new JsonObject();
        notice.addProperty("_id", "message-waterfront");
        notice.addProperty("_type", "message");
        notice.addProperty("name", "Cellar closed today");
        notice.addProperty("message", "Cellar Wines opens again tomorrow.");
        notice.addProperty("startDate", "2020-01-01");
        notice.addProperty("endDate", "2099-12-31");
        JsonObject mallRef = new JsonObject();
        mallRef.addProperty("_ref", "mall-1");
        mallRef.addProperty("_type", "reference");
        JsonArray malls = new JsonArray();
        malls.add(mallRef);
        notice.add("mall", malls);
        StandInServer.putSanityDocument(notice);

        openDashboard(-33.9295, 18.4106, KLOOF_STREET);
        // "Wine" appearing anywhere marks the home content as loaded.
        waitFor("Wine");

        assertEquals(KLOOF_STREET, textOf(R.id.txtUserAddress));
        // The banner pager holds two pages.
        assertEquals(2, ((ViewPager) dashboard.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(List.of("Fruit & Vegetables", "Bakery", "Dairy & Eggs", "Pantry", "Wine", "Drinks"), texts(R.id.txtCategoryName));
        // Six category chips but only five section rows at first: the Drinks row is laid out only
        // after the scroll below.
        assertEquals(List.of("Fruit & Vegetables", "Bakery", "Dairy & Eggs", "Pantry", "Wine"), texts(R.id.sectionTitle));
        // The base store's Wine row is replaced by the wine store's category.
        assertNotNull(find(dashboard.getWindow().getDecorView(), "Pinotage 750ml"));

        ((RecyclerView) dashboard.findViewById(R.id.rvHome)).smoothScrollBy(0, 100_000);
        waitFor("Drinks", R.id.sectionTitle);

        AppHost.waitUntil(() -> textOf(R.id.txtNextTimeSlot).contains(" - "));
        // The expected label is built from the same backend for mall 1 and store "1", so it holds
        // on any day.
        assertEquals(nextSlotLabel(1, "1"), textOf(R.id.txtNextTimeSlot));

        // The sheet appears after the home data loads, so the test polls for it.
        AppHost.waitUntil(() -> noticeSheet() != null);
        Dialog sheet = noticeSheet().getDialog();
        assertEquals("Cellar closed today", ((TextView) sheet.findViewById(R.id.txtAlertTitle)).getText().toString());
        assertEquals("Cellar Wines opens again tomorrow.", ((TextView) sheet.findViewById(R.id.txtAlertMessage)).getText().toString());
        // The notice is dismissed, search is opened and home is returned to, which reloads it; the
        // notice must not show a second time.
        sheet.findViewById(R.id.txtAlertOk).performClick();
        dashboard.findViewById(R.id.rlSearch).performClick();
        // Lets the search screen's fragment transaction run before back is pressed.
        ShadowLooper.idleMainLooper();
        dashboard.onBackPressed();
        waitFor("Wine", R.id.sectionTitle);
        assertNull(noticeSheet());
    }

    @Test
    public void seeAllPicksASubcategoryAndSortsByPriceAndName() throws Exception {
        openDashboard(-33.9295, 18.4106, KLOOF_STREET);
        waitFor("Fruit & Vegetables", R.id.sectionTitle);
        clickSeeAllOf("Fruit & Vegetables");
        // "See all" for this section lists six products.
        AppHost.waitUntil(() -> texts(R.id.txtContent_Product).size() == 6);
        assertEquals("Fruit & Vegetables", textOf(R.id.seeAllTitle));

        dashboard.findViewById(R.id.txtSelectedCategory).performClick();
        // The progress dialog shows first; the picker follows the categories response.
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txtCategoryName).isEmpty());
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals(List.of("Fresh Fruit", "Vegetables"), texts(picker.getWindow().getDecorView(), R.id.txtCategoryName));
        click(find(picker.getWindow().getDecorView(), "Vegetables"));
        AppHost.waitUntil(() -> texts(R.id.txtContent_Product).size() == 3);
        assertEquals("Vegetables", textOf(R.id.seeAllTitle));
        assertEquals(List.of("Baby Spinach 200g", "Carrots 1kg", "Tomatoes 500g"), texts(R.id.txtContent_Product));

        sortBy("Price (High - Low)");
        // The prices come out descending: R27.99, R21.99, R16.99.
        AppHost.waitUntil(() -> texts(R.id.txtRate_Product).equals(List.of("R27.99", "R21.99", "R16.99")));
        assertEquals(List.of("Baby Spinach 200g", "Tomatoes 500g", "Carrots 1kg"), texts(R.id.txtContent_Product));
        sortBy("Name (Z - A)");
        // Reverse alphabetical order is Tomatoes, Carrots, Baby Spinach.
        AppHost.waitUntil(() -> texts(R.id.txtContent_Product).equals(List.of("Tomatoes 500g", "Carrots 1kg", "Baby Spinach 200g")));
        assertEquals("Name (Z - A)", textOf(R.id.txtSort));
    }

    @Test
    public void searchSuggestsAndFindsOnlyTheCurrentStoresProductsAndRecordsInsights() throws Exception {
        // Other coordinates give a different mall, whose store's products are the only ones search
        // may return.
        openDashboard(-26.1076, 28.0567, SANDTON);
        waitFor("Pantry", R.id.sectionTitle);
        dashboard.findViewById(R.id.rlSearch).performClick();
        AppHost.waitUntil(() -> dashboard.findViewById(R.id.searchView) != null);
        SearchView box = dashboard.findViewById(R.id.searchView);

        // Typing without submitting asks only for suggestions.
        box.setQuery("wine", false);
        AppHost.waitUntil(() -> texts(R.id.suggestionName).contains("house red wine 750ml"));
        // Suggestions are lower case and include the typed query itself.
        assertTrue(texts(R.id.suggestionName).contains("wine"));

        // Submitting runs the full search.
        box.setQuery("wine", true);
        AppHost.waitUntil(() -> !texts(R.id.rvSearchResults, R.id.txtContent_Product).isEmpty());
        assertEquals(List.of("House Red Wine 750ml", "House White Wine 750ml"), texts(R.id.rvSearchResults, R.id.txtContent_Product));
        assertEquals(List.of("R79.99", "R74.99"), texts(R.id.rvSearchResults, R.id.txtRate_Product));

        View results = dashboard.findViewById(R.id.rvSearchResults);
        // Adding product 1020 is expected to record a conversion event; its cart line must name
        // store 3.
        click(cardOf(find(results, "House White Wine 750ml")).findViewById(R.id.btnAddToCart));
        AppHost.waitUntil(() -> StandInServer.cart(session).getAsJsonArray("products").size() == 1);
        assertEquals(3, cartLine(1020).get("storeID").getAsInt());
        // Opening product 1019's details is expected to record a click event, after the
        // conversion.
        click(find(results, "House Red Wine 750ml"));
        AppHost.waitUntil(() -> StandInServer.insightsEvents().size() == 2);
        List<String> recorded = new ArrayList<>();
        for (JsonObject event : StandInServer.insightsEvents()) {
            recorded.add(event.get("eventType").getAsString() + " " + event.getAsJsonArray("objectIDs").get(0).getAsString());
            // An event counts for the search whose queryID it carries only under that search's index.
            assertEquals(indexThatAnswered(event.get("queryID").getAsString()), event.get("index").getAsString());
        }
        assertEquals(List.of("conversion 1020", "click 1019"), recorded);
        waitFor("House Red Wine 750ml from the FreshMart range.");

        // Back on the results, the other wine's details open over them.
        dashboard.onBackPressed();
        // Lets the pop back to the results finish before the next tap.
        ShadowLooper.idleMainLooper();
        click(find(results, "House White Wine 750ml"));
        waitFor("House White Wine 750ml from the FreshMart range.");
        // The details cover the results, which stop being shown.
        assertFalse(results.isShown());
    }

    @Test
    public void productDetailsTakesQuantityNoteAndSubstituteAndShowsSimilarProducts() throws Exception {
        openDashboard(-33.9295, 18.4106, KLOOF_STREET);
        waitFor("Bananas 1kg");
        click(find(dashboard.findViewById(R.id.rvHome), "Bananas 1kg"));
        AppHost.waitUntil(() -> "Bananas 1kg".equals(textOf(R.id.txtProductName)));
        assertEquals("R24.99", textOf(R.id.txtProductPrice));
        // In stock, so the out-of-stock card is gone.
        assertEquals(View.GONE, dashboard.findViewById(R.id.outOfStockCard).getVisibility());
        View details = dashboard.findViewById(R.id.nsvProductDetails);
        // Similar products appear inside the details' scroll view.
        AppHost.waitUntil(() -> texts(details, R.id.txtContent_Product).contains("Red Apples 1.5kg"));

        // Each quantity change waits for the shown count, because it follows a server round-trip.
        dashboard.findViewById(R.id.btnAddToCart).performClick();
        AppHost.waitUntil(() -> "1".equals(textOf(R.id.txtQtyProduct)));
        dashboard.findViewById(R.id.btnIncrement).performClick();
        AppHost.waitUntil(() -> "2".equals(textOf(R.id.txtQtyProduct)));
        dashboard.findViewById(R.id.btnDecrement).performClick();
        AppHost.waitUntil(() -> "1".equals(textOf(R.id.txtQtyProduct)));

        ((TextView) dashboard.findViewById(R.id.edtSpecialInstructions)).setText("Not too ripe please");
        dashboard.findViewById(R.id.txtSaveInstructions).performClick();
        AppHost.waitUntil(() -> "Instructions added successfully.".equals(ShadowToast.getTextOfLatestToast()));

        // The options dialog: "out of stock" reveals the choices, and "shopper chooses" is picked.
        dashboard.findViewById(R.id.addSubstitutionLayout).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.txtOutOfStock).performClick();
        options.findViewById(R.id.txtShopperChoose).performClick();
        assertEquals("Let the shopper choose", textOf(R.id.txtSubstitutionOption));

        // Offline, "substitute now" closes its progress along with the no-connection notice.
        ConnectivityManager network = (ConnectivityManager) dashboard.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline step.
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network is how the app sees being offline.
        shadowOf(network).setActiveNetworkInfo(null);
        dashboard.findViewById(R.id.addSubstitutionLayout).performClick();
        Dialog offline = ShadowDialog.getLatestDialog();
        offline.findViewById(R.id.txtOutOfStock).performClick();
        offline.findViewById(R.id.txtSubstituteNow).performClick();
        // progressDialog is private to the activity and is read by reflection; it must not be left
        // showing.
        assertFalse(ReflectionHelpers.<Dialog>getField(dashboard, "progressDialog").isShowing());
        // The offline dialog is closed by hand and the network restored before the online attempt.
        offline.dismiss();
        shadowOf(network).setActiveNetworkInfo(online);

        dashboard.findViewById(R.id.addSubstitutionLayout).performClick();
        Dialog substitutes = ShadowDialog.getLatestDialog();
        substitutes.findViewById(R.id.txtOutOfStock).performClick();
        substitutes.findViewById(R.id.txtSubstituteNow).performClick();
        // The substitute list lives inside the options dialog.
        View rvSubstitute = substitutes.findViewById(R.id.rvSubstitute);
        AppHost.waitUntil(() -> find(rvSubstitute, "Red Apples 1.5kg") != null);
        click(cardOf(find(rvSubstitute, "Red Apples 1.5kg")).findViewById(R.id.btnAddToCart));
        AppHost.waitUntil(() -> "Substitute chosen".equals(textOf(R.id.txtSubstitutionOption)));

        // The bananas' cart line (1001) must hold quantity 1, the note, and 1002, the Red Apples,
        // as substitute.
        JsonObject line = cartLine(1001);
        assertEquals(1, line.get("quantity").getAsInt());
        assertEquals("Not too ripe please", line.get("note").getAsString());
        assertEquals(1002, line.get("substituteID").getAsInt());
        // Instructions saved after the substitute keep it: the product opens with it again.
        dashboard.findViewById(R.id.txtSaveInstructions).performClick();
        AppHost.waitUntil(() -> "Instructions added successfully.".equals(ShadowToast.getTextOfLatestToast()));
        dashboard.onBackPressed();
        waitFor("Bananas 1kg");
        click(find(dashboard.findViewById(R.id.rvHome), "Bananas 1kg"));
        AppHost.waitUntil(() -> "Bananas 1kg".equals(textOf(R.id.txtProductName)));
        assertEquals("Substitute chosen", textOf(R.id.txtSubstitutionOption));

        dashboard.onBackPressed();
        waitFor("Avocados 4 Pack");
        click(find(dashboard.findViewById(R.id.rvHome), "Avocados 4 Pack"));
        AppHost.waitUntil(() -> "Avocados 4 Pack".equals(textOf(R.id.txtProductName)));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.outOfStockCard).getVisibility());
    }

    // A rotation brings home back; product details come back without a product (saved instructions
    // stored) and fall back to the dashboard.
    @Test
    public void homeAndProductDetailsAfterARotation() throws Exception {
        openDashboard(-33.9295, 18.4106, KLOOF_STREET);
        // The next-slot label shows once home has loaded, so the rotation happens after that.
        AppHost.waitUntil(() -> textOf(R.id.txtNextTimeSlot).contains(" - "));
        // The field is reassigned because every helper reads dashboard.
        dashboard = controller.recreate().get();
        waitFor("Bananas 1kg");
        click(find(dashboard.findViewById(R.id.rvHome), "Bananas 1kg"));
        AppHost.waitUntil(() -> "Bananas 1kg".equals(textOf(R.id.txtProductName)));
        dashboard.findViewById(R.id.btnAddToCart).performClick();
        AppHost.waitUntil(() -> "1".equals(textOf(R.id.txtQtyProduct)));
        ((TextView) dashboard.findViewById(R.id.edtSpecialInstructions)).setText("Not too ripe please");
        dashboard.findViewById(R.id.txtSaveInstructions).performClick();
        AppHost.waitUntil(() -> "Instructions added successfully.".equals(ShadowToast.getTextOfLatestToast()));

        // The system keeps no product for the details screen it recreates.
        dashboard = controller.recreate().get();
        // The recreated dashboard starts an intent, which AppHost.next returns.
        assertEquals("ProductPage", AppHost.next(dashboard).getStringExtra("isFrom"));
    }

    @Test
    public void theShoppingPathsEventsReachAnalyticsWithTheirParameters() throws Exception {
        openDashboard(-33.9295, 18.4106, KLOOF_STREET);
        FirebaseAnalytics analytics = dashboard.firebaseAnalytics;
        // Events logged before the path are counted so that only the new ones are checked.
        int before = analytics.getLoggedEvents().size();
        waitFor("Bananas 1kg");
        click(find(dashboard.findViewById(R.id.rvHome), "Bananas 1kg"));
        AppHost.waitUntil(() -> "Bananas 1kg".equals(textOf(R.id.txtProductName)));
        dashboard.findViewById(R.id.btnAddToCart).performClick();
        AppHost.waitUntil(() -> "1".equals(textOf(R.id.txtQtyProduct)));
        dashboard.onBackPressed();
        AppHost.waitUntil(() -> dashboard.findViewById(R.id.rlSearch) != null);
        // Search opened and left once first: the search screen's next view records each search once.
        dashboard.findViewById(R.id.rlSearch).performClick();
        AppHost.waitUntil(() -> dashboard.findViewById(R.id.searchView) != null);
        dashboard.onBackPressed();
        AppHost.waitUntil(() -> dashboard.findViewById(R.id.searchView) == null);
        dashboard.findViewById(R.id.rlSearch).performClick();
        AppHost.waitUntil(() -> dashboard.findViewById(R.id.searchView) != null);
        ((SearchView) dashboard.findViewById(R.id.searchView)).setQuery("milk", true);
        // The test waits for at least three new events and then demands exactly three, so an extra
        // event fails it.
        AppHost.waitUntil(() -> analytics.getLoggedEvents().size() >= before + 3);
        assertEquals(before + 3, analytics.getLoggedEvents().size());

        List<FirebaseAnalytics.LoggedEvent> events =
                analytics.getLoggedEvents().subList(before, analytics.getLoggedEvents().size());
        assertEquals("ProductViewed", events.get(0).getName());
        assertEquals("1001", events.get(0).getParams().getString("product_id"));
        assertEquals("Bananas 1kg", events.get(0).getParams().getString("name"));
        // 24.99 is the R24.99 shown for the bananas, logged as a double.
        assertEquals(24.99, events.get(0).getParams().getDouble("price"), 0.001);
        assertEquals("1", events.get(0).getParams().getString("mall"));
        assertEquals("ProductAdded", events.get(1).getName());
        assertEquals("ZAR", events.get(1).getParams().getString("currency"));
        assertEquals("SearchedProduct", events.get(2).getName());
        assertEquals("milk", events.get(2).getParams().getString("query"));
    }

    // ------------------------------------------------------------------ the app's entry

    /**
     * A returning guest: the address screen found the mall at these coordinates and stored it as
     * AddressActivity does; the launcher then routes to the dashboard.
     */
    private void openDashboard(double lat, double lng, String address) throws Exception {
        // Built but not set up until the preferences are seeded, so the splash sees a returning
        // guest.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        SplashActivity activity = splash.get();
        Map<String, Double> at = new HashMap<>();
        at.put("latitude", lat);
        at.put("longitude", lng);
        AppApi serverless = RetroFitService.INSTANCE.getServerlessService();
        // The nearest mall for the coordinates, fetched synchronously with the test's session.
        MallModel mall = serverless.getNearestMall(session, at).execute().body().getDetails();
        PrefUtils.setShownDealsOnBoarding(activity);
        PrefUtils.setSESSION(activity, session);
        PrefUtils.setStoreDistance(activity, String.valueOf(mall.getDistance()));
        PrefUtils.setMallData(activity, mall);
        // The mall's full record is fetched by the ID the nearest-mall answer gave.
        PrefUtils.setMall(activity, serverless.getMall(session, String.valueOf(mall.getID())).execute().body().getDetails());
        PrefUtils.setADDRESS(activity, address);
        // Guest: not logged in.
        PrefUtils.setLoggedIn(activity, false);
        splash.setup();
        // Advances the main looper by five seconds, so any delayed routing in the splash runs.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The intent the splash started is the one the dashboard is built from.
        Intent next = shadowOf(activity).getNextStartedActivity();
        controller = Robolectric.buildActivity(DashboardActivity.class, next).setup();
        dashboard = controller.get();
    }

    // ------------------------------------------------------------------ what the stand-ins hold

    /** The label for the mall's first open date and its first slot, as the stand-in backend answers them. */
    private String nextSlotLabel(int mallID, String storeID) throws Exception {
        AppApi api = RetroFitService.INSTANCE.getService();
        AvailableDateSlotRequest datesRequest = new AvailableDateSlotRequest();
        datesRequest.setMallID(mallID);
        // An empty cart ID asks for dates without a cart.
        datesRequest.setCartID("");
        String first = null;
        for (AvailableDateSlotResponse date : api.availableDates(session, datesRequest).execute().body().getDetails())
            if (first == null && date.is_open() != 0) first = date.getDate();
        TimeSlotRequest slotRequest = new TimeSlotRequest();
        slotRequest.setDate(first);
        slotRequest.setMallID(String.valueOf(mallID));
        slotRequest.setStoreID(storeID);
        slotRequest.setCartID("");
        TimeSlotResponse slot = api.getTimeSlots(session, slotRequest).execute().body().getDetails().get(0);
        LocalDate day = LocalDate.parse(first);
        // Today gives no word, tomorrow gives "tomorrow ", and any other day gives the weekday,
        // two-digit day and short month, each followed by a space.
        String when = day.equals(LocalDate.now()) ? "" : day.equals(LocalDate.now().plusDays(1)) ? "tomorrow "
                : new SimpleDateFormat("EEEE, dd MMM ", Locale.getDefault()).format(new SimpleDateFormat("yyyy-MM-dd").parse(first));
        // The first five characters of each time are kept, so "09:00:00" and "10:00:00" give "Next
        // delivery slot tomorrow at 09:00 - 10:00" when the first open date is tomorrow.
        return "Next delivery slot " + when + "at " + slot.getDelivery_from().substring(0, 5) + " - " + slot.getDelivery_to().substring(0, 5);
    }

    /**
     * Finds the index name of the recorded search request that carries this queryID; returns null
     * when none does, which fails the caller's assertion.
     */
    private String indexThatAnswered(String queryID) {
        for (JsonObject request : StandInServer.searchRequests())
            if (request.has("queryID") && request.get("queryID").getAsString().equals(queryID))
                return request.get("indexName").getAsString();
        return null;
    }

    private JsonObject cartLine(int productID) {
        for (JsonElement line : StandInServer.cart(session).getAsJsonArray("products"))
            if (line.getAsJsonObject().get("ID").getAsInt() == productID) return line.getAsJsonObject();
        // A missing product fails the test with a message instead of returning null.
        throw new AssertionError("product " + productID + " is not in the cart");
    }

    // ------------------------------------------------------------------ what the user sees and taps

    private BottomAlertFragment noticeSheet() {
        // Only a sheet whose dialog still exists counts as shown.
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments())
            if (fragment instanceof BottomAlertFragment && ((BottomAlertFragment) fragment).getDialog() != null) return (BottomAlertFragment) fragment;
        return null;
    }

    private void clickSeeAllOf(String section) {
        // Only visible titles are checked; the "See all" is found through the title's parent, so
        // it belongs to the same row.
        for (View title : views(dashboard.getWindow().getDecorView(), R.id.sectionTitle))
            if (((TextView) title).getText().toString().equals(section))
                ((View) title.getParent()).findViewById(R.id.txtSeeAll).performClick();
    }

    private void sortBy(String option) {
        dashboard.findViewById(R.id.txtSort).performClick();
        Dialog sort = ShadowDialog.getLatestDialog();
        // Lets the sort dialog lay out its options before they are searched for.
        ShadowLooper.idleMainLooper();
        click(find(sort.getWindow().getDecorView(), option));
    }

    private void waitFor(String text) {
        AppHost.waitUntil(() -> find(dashboard.getWindow().getDecorView(), text) != null);
    }

    private void waitFor(String text, int id) {
        AppHost.waitUntil(() -> texts(id).contains(text));
    }

    private String textOf(int id) {
        View view = dashboard.findViewById(id);
        // Returns null when no view has the id, so polling predicates keep waiting.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private List<String> texts(int id) {
        return texts(dashboard.getWindow().getDecorView(), id);
    }

    private List<String> texts(int parentId, int id) {
        View parent = dashboard.findViewById(parentId);
        // An absent parent gives an empty list, so waits keep polling instead of throwing.
        return parent == null ? new ArrayList<>() : texts(parent, id);
    }

    private static List<String> texts(View root, int id) {
        List<String> texts = new ArrayList<>();
        for (View view : views(root, id)) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    /** The shown views with this id, in layout order. */
    private static List<View> views(View root, int id) {
        List<View> found = new ArrayList<>();
        collect(root, id, found);
        return found;
    }

    private static void collect(View view, int id, List<View> found) {
        // Views that are not VISIBLE are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
    }

    private static TextView find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        // The first match in depth-first layout order wins, and the text must match exactly.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The product card around a view of it. */
    private static View cardOf(View view) {
        while (view.getId() != R.id.productCardView) view = (View) view.getParent();
        // Walks up until it reaches the card; the view must lie inside one.
        return view;
    }

    /** Taps the view, or the nearest parent that takes taps, as a finger on it would. */
    private static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // Runs the work the tap posted to the main looper before the caller goes on.
        ShadowLooper.idleMainLooper();
    }
}
