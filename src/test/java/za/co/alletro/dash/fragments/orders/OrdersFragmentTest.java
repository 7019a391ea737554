/*
 * Exercises the Orders tab and the order screens it opens. Each test signs in once, then starts a
 * dashboard from the sign-in screen with an isFrom value that picks where it opens. Lists are read
 * through rows, which lays a RecyclerView out at a fixed size so that its row views exist. Pages
 * are found as child fragments of OrdersFragment once they have views. Results are checked three
 * ways: the labels on screen, the intent each screen starts next, and the orders, cart and
 * analytics events that StandInServer and FirebaseAnalytics recorded. StandInServer.orders(EMAIL)
 * returns order 1002 first and 1001 second.
 */
package za.co.alletro.dash.fragments.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;
import za.co.alletro.dash.AppHost;
import za.co.alletro.dash.R;
import za.co.alletro.dash.custom.CancelOrderDialog;
import za.co.alletro.dash.fragments.ProfileFragment;
import za.co.alletro.dash.fragments.cart.CartFragment;
import za.co.alletro.dash.helper.PrefUtils;
import za.co.alletro.dash.ui.BaseActivity;
import za.co.alletro.dash.ui.CurrentOrderDetailsActivity;
import za.co.alletro.dash.ui.DashboardActivity;
import za.co.alletro.dash.ui.PreviousOrderDetailsActivity;
import za.co.alletro.dash.ui.SignInActivity;

@RunWith(RobolectricTestRunner.class)
public class OrdersFragmentTest {

    /**
     * The account whose orders StandInServer serves; setUp signs it in.
     */
    private static final String EMAIL = "thandi@example.com";

    /**
     * The sign-in screen that every dashboard here is started from, so its shadow holds the
     * dashboard intents.
     */
    private SignInActivity signIn;

    @Before
    public void setUp() {
        // The host starts before the sign-in, which then leaves signIn as the activity that
        // dashboard() launches from.
        AppHost.start();
        // The address screen the sign-in opens next is not part of these tests.
        signIn = AppHost.signInOnScreen(EMAIL, "Password1");
    }

    // The Orders tab lists current and completed orders in two tabs; Profile then replaces it.
    @Test
    public void ordersTabShowsCurrentAndCompletedOrders() {
        // An empty isFrom opens the dashboard on its default tab, so Orders is tapped here; the
        // other tests pass a value that opens Orders directly.
        DashboardActivity dashboard = dashboard("");
        tapNav(dashboard, R.id.navOrders);
        View current = page(dashboard, CurrentOrdersFragment.class);
        // The list fills only after the orders load, so its row count is polled; the one current
        // order is 1002.
        AppHost.waitUntil(() -> rows(current).size() == 1);
        View row = rows(current).get(0);
        assertEquals("1002", text(row, R.id.txtOrderNumber));
        assertEquals(dashboard.getString(R.string.processing_order), text(row, R.id.txtOrderStatus));
        assertEquals("02:00 PM - 03:00 PM", text(row, R.id.txtDeliveryTime));
        row.findViewById(R.id.imageWhatsApp).performClick();
        // The WhatsApp icon starts an activity whose CID extra joins "messaging:" and the order
        // number.
        assertEquals("messaging:1002", shadowOf(dashboard).getNextStartedActivity().getStringExtra("CID"));

        ((TabLayout) dashboard.findViewById(R.id.tabLayout)).getTabAt(1).select();
        View completed = page(dashboard, CompletedOrdersFragment.class);
        AppHost.waitUntil(() -> rows(completed).size() == 1);
        row = rows(completed).get(0);
        JsonObject stored = StandInServer.orders(EMAIL).get(1);
        assertEquals("1001", text(row, R.id.txtOrderNumber));
        assertEquals("completed", text(row, R.id.txtOrderStatus));
        // The row shows only the first ten characters of the stored date, its year-month-day part.
        assertEquals(stored.get("date").getAsString().substring(0, 10), text(row, R.id.txtDeliveryDate));
        assertEquals("12:40 PM", text(row, R.id.txtDeliveryTime));
        // The total is written with two decimals after "R "; for example, a stored 68.5 would read
        // "R 68.50".
        assertEquals(String.format("R %.2f", stored.get("total").getAsDouble()), text(row, R.id.txtOrderTotal));

        // Choosing Profile removes OrdersFragment rather than hiding it, hence the null lookup.
        tapNav(dashboard, R.id.navProfile);
        assertTrue(fragment(dashboard, ProfileFragment.class).isVisible());
        assertNull(fragment(dashboard, OrdersFragment.class));
    }

    // View order opens the current order's lines, totals, address and time.
    @Test
    public void viewCurrentOrderShowsItsDetails() {
        // "OrderConfirmation" opens on the current page of the Orders tab, so no tab is tapped.
        DashboardActivity dashboard = dashboard("OrderConfirmation");
        View current = page(dashboard, CurrentOrdersFragment.class);
        AppHost.waitUntil(() -> rows(current).size() == 1);
        rows(current).get(0).findViewById(R.id.txtViewOrder).performClick();
        // Robolectric records a started activity without creating it, so the details screen is
        // built here from the dashboard's intent.
        CurrentOrderDetailsActivity details = Robolectric.buildActivity(CurrentOrderDetailsActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();

        AppHost.waitUntil(() -> "2 items".equals(text(details, R.id.txtNumberOfItems)));
        List<View> lines = rows(details.findViewById(R.id.rvOrderItems));
        assertEquals(2, lines.size());
        assertTrue(text(lines.get(0), R.id.txtProductName).contains("Full Cream Milk 2L"));
        assertTrue(text(lines.get(1), R.id.txtProductName).contains("White Bread Loaf 700g"));
        assertEquals("1002", text(details, R.id.txtOrderNumber));
        // R 68.97 is the items total of the two lines, milk and bread; with no discount, the
        // rlDiscount row is gone.
        assertEquals("R 68.97", text(details, R.id.txtItemsTotalPrice));
        assertEquals(View.GONE, details.findViewById(R.id.rlDiscount).getVisibility());
        double net = StandInServer.orders(EMAIL).get(0).get("total").getAsDouble();
        // The order total is read from the server record and formatted just as on the row.
        assertEquals(String.format("R %.2f", net), text(details, R.id.txtOrderTotal));
        assertEquals("12 Kloof Street  , Cape Town", text(details, R.id.txtDeliveryAddress));
        assertEquals("02:00 PM - 03:00 PM", text(details, R.id.txtDeliveryTime));
        String date = StandInServer.orders(EMAIL).get(0).get("date").getAsString();
        // The date is the stored day formatted in the JVM's default-locale short style, so the
        // expected text follows the machine's locale.
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(java.sql.Date.valueOf(date.substring(0, 10))),
                text(details, R.id.txtDeliveryDate));

        // Re-order starts an activity with isFrom "ReOrder"; that launch is polled for rather than
        // expected at once.
        details.findViewById(R.id.txtReOrderItems).performClick();
        AppHost.waitUntil(() -> shadowOf(details).peekNextStartedActivity() != null);
        assertEquals("ReOrder", shadowOf(details).getNextStartedActivity().getStringExtra("isFrom"));
    }

    // Cancel order asks for a reason, cancels the order with it and refreshes the list.
    @Test
    public void cancelOrderWithAReason() {
        DashboardActivity dashboard = dashboard("OrderConfirmation");
        View current = page(dashboard, CurrentOrdersFragment.class);
        AppHost.waitUntil(() -> rows(current).size() == 1);
        // cancelFirstOrder returns the dialog once its four reasons are listed; row 1 is the
        // second reason.
        Dialog dialog = cancelFirstOrder(current);
        View reason = rows(dialog.findViewById(R.id.reasonsRV)).get(1).findViewById(R.id.rbReason);
        assertEquals("The delivery time is too late", ((TextView) reason).getText().toString());
        reason.performClick();
        // Rebound, as on a scroll, the list keeps the chosen reason checked.
        ((RecyclerView) dialog.findViewById(R.id.reasonsRV)).getAdapter().notifyDataSetChanged();
        assertTrue(((RadioButton) rows(dialog.findViewById(R.id.reasonsRV)).get(1).findViewById(R.id.rbReason)).isChecked());
        dialog.findViewById(R.id.txtCancelOrder).performClick();

        // With its only current order cancelled, the page shows txtNoOrders. The toast, the stored
        // status and reason, and the last analytics event are then checked.
        AppHost.waitUntil(() -> current.findViewById(R.id.txtNoOrders).getVisibility() == View.VISIBLE);
        assertEquals("Your order has been cancelled.", ShadowToast.getTextOfLatestToast());
        JsonObject order = StandInServer.orders(EMAIL).get(0);
        assertEquals("cancelled", order.get("status").getAsString());
        assertEquals("The delivery time is too late", order.get("cancelReason").getAsString());
        // The newest FirebaseAnalytics event must be OrderCancelled, carrying the order id as a
        // string.
        FirebaseAnalytics.LoggedEvent event = lastEvent(dashboard);
        assertEquals("OrderCancelled", event.getName());
        assertEquals("1002", event.getParams().getString("order_id"));
    }

    // A completed order shows its sections; Re-order fills the cart and opens the Cart tab.
    @Test
    public void viewCompletedOrderAndReOrderIt() {
        DashboardActivity dashboard = dashboard("CompletedOrderDetails");
        // "CompletedOrderDetails" opens the pager on page 1, the completed orders.
        assertEquals(1, ((ViewPager) dashboard.findViewById(R.id.viewPager)).getCurrentItem());
        View completed = page(dashboard, CompletedOrdersFragment.class);
        AppHost.waitUntil(() -> rows(completed).size() == 1);
        rows(completed).get(0).findViewById(R.id.imgViewOrder).performClick();
        PreviousOrderDetailsActivity details = Robolectric.buildActivity(PreviousOrderDetailsActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();

        // The order loads after the screen is built, so txtOderId is polled.
        AppHost.waitUntil(() -> "Order #1001".equals(text(details, R.id.txtOderId)));
        assertEquals("12 Kloof Street, Gardens, Cape Town, 8001", text(details, R.id.txtAddressDetails));
        List<String> sections = new ArrayList<>();
        for (View section : rows(details.findViewById(R.id.rvOrderItemsType)))
            sections.add(text(section, R.id.sectionTitle) + " " + text(section, R.id.sectionTotalPrice) + ": "
                    + names(rows(section.findViewById(R.id.rvSection))));
        // Each string is a section's title and total, then each item as name and quantity label.
        assertEquals(List.of(
                "Found Items (2) R 149.97: Bananas 1kg X2, Chenin Blanc 750ml X1",
                "Out Of Stock Items (1) R 89.99: Olive Oil 500ml X1",
                "Substituted Items (1) R 32.99: Avocados 4 Pack X1",
                "Partially Found Items R 79.99: Cheddar Cheese 400g X2"), sections);
        // The total adds the found, substituted and partially found sections but not the
        // out-of-stock one: 149.97 + 32.99 + 79.99 = 262.95, while adding the R 89.99 would give
        // 352.94.
        assertEquals("R 262.95", text(details, R.id.txtTotalPrice));

        // Re-order starts a dashboard, built here from that intent, which opens with the cart
        // visible.
        details.findViewById(R.id.txtReOrder).performClick();
        AppHost.waitUntil(() -> shadowOf(details).peekNextStartedActivity() != null);
        DashboardActivity cart = Robolectric.buildActivity(DashboardActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        assertTrue(fragment(cart, CartFragment.class).isVisible());
        List<String> products = new ArrayList<>();
        for (com.google.gson.JsonElement line : StandInServer.cart(EMAIL).getAsJsonArray("products"))
            products.add(line.getAsJsonObject().get("name").getAsString() + " x" + line.getAsJsonObject().get("quantity").getAsString());
        // The server cart holds the found, partially found and out-of-stock products at their
        // ordered quantities; the substituted avocados are not added.
        assertEquals(List.of("Bananas 1kg x2", "Cheddar Cheese 400g x2", "Olive Oil 500ml x1", "Chenin Blanc 750ml x1"), products);
    }

    // Tax invoice of a completed order opens the invoice PDF the backend made.
    @Test
    public void downloadTaxInvoice() throws Exception {
        DashboardActivity dashboard = dashboard("CompletedOrderDetails");
        View completed = page(dashboard, CompletedOrdersFragment.class);
        AppHost.waitUntil(() -> rows(completed).size() == 1);
        // The invoice link starts an ACTION_VIEW intent whose data is the invoice URL, which the
        // test then downloads itself.
        rows(completed).get(0).findViewById(R.id.txtDownloadTaxInvoice).performClick();
        AppHost.waitUntil(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        Intent view = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String pdf;
        try (InputStream in = new URL(view.getDataString()).openStream()) {
            // ISO-8859-1 maps each byte to one char, so the binary PDF decodes without loss and
            // its header and text can be matched.
            pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        assertTrue(pdf.startsWith("%PDF-"));
        // PDF writes literal text strings inside parentheses, hence the "(" in the expected
        // fragments.
        assertTrue(pdf.contains("(Order #1001 "));
        assertTrue(pdf.contains("(Customer: Thandi Nkosi <thandi@example.com>)"));
    }

    // Error paths: no reason picked, an order past cancelling, an invoice of an order not
    // delivered, a re-order with nothing in stock, and an expired session.
    @Test
    public void errorPaths() {
        DashboardActivity dashboard = dashboard("OrderConfirmation");
        View current = page(dashboard, CurrentOrdersFragment.class);
        AppHost.waitUntil(() -> rows(current).size() == 1);
        Dialog dialog = cancelFirstOrder(current);
        // With no reason chosen, Cancel only shows a toast and leaves the dialog open.
        dialog.findViewById(R.id.txtCancelOrder).performClick();
        assertEquals("Please select a reason for canceling your order.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // The analytics count is taken first, so that the refused cancel can be shown to log
        // nothing.
        int events = FirebaseAnalytics.getInstance(dashboard).getLoggedEvents().size();
        // Once order 1002 is "Shopping Started" on the server, the same cancel is refused there
        // and the stored status is left as set.
        StandInServer.setOrderStatus(1002, "Shopping Started");
        rows(dialog.findViewById(R.id.reasonsRV)).get(0).findViewById(R.id.rbReason).performClick();
        dialog.findViewById(R.id.txtCancelOrder).performClick();
        AppHost.waitUntil(() -> "This order can no longer be cancelled.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Shopping Started", StandInServer.orders(EMAIL).get(0).get("status").getAsString());
        assertEquals(events, FirebaseAnalytics.getInstance(dashboard).getLoggedEvents().size());

        // Once 1002 is cancelled on the server, the completed list has two rows: 1002 at index 0
        // and 1001 at index 1.
        StandInServer.setOrderStatus(1002, "cancelled");
        DashboardActivity history = dashboard("CompletedOrderDetails");
        View completed = page(history, CompletedOrdersFragment.class);
        AppHost.waitUntil(() -> rows(completed).size() == 2);
        rows(completed).get(0).findViewById(R.id.txtDownloadTaxInvoice).performClick();
        // The invoice of the undelivered order fails with the generic error toast, and no viewer
        // is started.
        AppHost.waitUntil(() -> history.getString(R.string.something_went_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(history).getNextStartedActivity());

        // Each "a:b" entry is split at the colon into the two integers passed to setStock, with 0
        // as the third argument; for example, "2003:2" becomes setStock(2003, 2, 0).
        for (String product : new String[] {"1001:1", "1012:1", "1017:1", "2003:2"})
            StandInServer.setStock(Integer.parseInt(product.split(":")[0]), Integer.parseInt(product.split(":")[1]), 0);
        rows(completed).get(1).findViewById(R.id.imgViewOrder).performClick();
        PreviousOrderDetailsActivity details = Robolectric.buildActivity(PreviousOrderDetailsActivity.class,
                shadowOf(history).getNextStartedActivity()).setup().get();
        AppHost.waitUntil(() -> "Order #1001".equals(text(details, R.id.txtOderId)));
        details.findViewById(R.id.txtReOrder).performClick();
        // After those four setStock calls, Re-order shows this toast instead of opening the cart.
        AppHost.waitUntil(() -> "None of the products of this order are in stock.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(details).getNextStartedActivity());

        // Expiring the stored session makes the next dashboard show the timeout toast and start
        // SignInActivity.
        StandInServer.expireSession(PrefUtils.getSESSION(history));
        DashboardActivity expired = dashboard("OrderConfirmation");
        AppHost.waitUntil(() -> shadowOf(expired).peekNextStartedActivity() != null);
        assertEquals(expired.getString(R.string.session_time_out), ShadowToast.getTextOfLatestToast());
        assertEquals(SignInActivity.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps Cancel on the first current order; the dialog it opens, once its four reasons are listed. */
    private static Dialog cancelFirstOrder(View current) {
        rows(current).get(0).findViewById(R.id.txtCancelOrder).performClick();
        // The shown dialogs are scanned for a CancelOrderDialog; if none is found, the test fails.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof CancelOrderDialog) {
                AppHost.waitUntil(() -> rows(dialog.findViewById(R.id.reasonsRV)).size() == 4);
                return dialog;
            }
        throw new AssertionError("no cancel dialog shown");
    }

    /**
     * Starts a dashboard through the app's companion starter from the sign-in screen, then builds
     * the recorded intent so that the isFrom extra reaches the activity.
     */
    private DashboardActivity dashboard(String isFrom) {
        DashboardActivity.Companion.startActivity(signIn, isFrom);
        return Robolectric.buildActivity(DashboardActivity.class, shadowOf(signIn).getNextStartedActivity()).setup().get();
    }

    /**
     * Clicks the menu item's view, then waits until the bottom bar reports that item selected.
     */
    private static void tapNav(DashboardActivity dashboard, int item) {
        BottomNavigationView nav = dashboard.findViewById(R.id.navigation);
        nav.findViewById(item).performClick();
        AppHost.waitUntil(() -> nav.getSelectedItemId() == item);
    }

    /**
     * Returns the first fragment of the given type in the activity's manager, or null.
     */
    private static <T extends Fragment> T fragment(BaseActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** The root view of an orders page (current or completed), once the Orders tab made it. */
    private static View page(DashboardActivity dashboard, Class<? extends Fragment> type) {
        // Polls until OrdersFragment is added and its child manager holds a fragment of the type
        // that already has a view.
        AppHost.waitUntil(() -> {
            OrdersFragment orders = fragment(dashboard, OrdersFragment.class);
            if (orders == null || !orders.isAdded()) return false;
            for (Fragment f : orders.getChildFragmentManager().getFragments())
                if (type.isInstance(f) && f.getView() != null) return true;
            return false;
        });
        for (Fragment f : fragment(dashboard, OrdersFragment.class).getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView();
        throw new AssertionError();
    }

    /** The rows a list shows, laid out as the device would. */
    private static List<View> rows(View root) {
        // A RecyclerView argument is used as it is; any other root is searched for rvOrders.
        RecyclerView list = root instanceof RecyclerView ? (RecyclerView) root : root.findViewById(R.id.rvOrders);
        // RecyclerView adds its row views only during layout, so the list is measured 1080 px wide
        // with up to 10000 px of height and laid out before its children are read; rows beyond
        // that height would be absent.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static String names(List<View> rows) {
        List<String> names = new ArrayList<>();
        // Each entry is the name, a space, then the quantity label, for example "Bananas 1kg X2".
        for (View row : rows) names.add(text(row, R.id.txtProductName) + " " + text(row, R.id.txtItemQuantity));
        return String.join(", ", names);
    }

    /**
     * These lookups cast and read directly, so the view must exist when they are called.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(BaseActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when nothing was logged; otherwise, the newest event.
     */
    private static FirebaseAnalytics.LoggedEvent lastEvent(BaseActivity activity) {
        List<FirebaseAnalytics.LoggedEvent> events =
                FirebaseAnalytics.getInstance(activity).getLoggedEvents();
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }
}
