/*
 * Drives the dashboard's cart screen under Robolectric. Each test signs in, adds products by
 * tapping their home cards, opens the cart tab and taps its lines. It then checks both the labels
 * on screen and the cart StandInServer stored for the same email. Every step that waits on the app
 * polls a condition through AppHost.waitUntil. The view lookups return null rather than throw, so
 * those conditions can be polled before the views exist. The dashboard field is shared by the
 * helpers and is replaced whenever a test builds or recreates another activity, so the helpers
 * search the newest one.
 */
package za.co.alletro.dash.fragments.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;
import za.co.alletro.dash.AppHost;
import za.co.alletro.dash.R;
import za.co.alletro.dash.ui.BaseActivity;
import za.co.alletro.dash.ui.DashboardActivity;

/** A tall screen, so that the home rows and the cart lines the tests tap are laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1800dp")
public class CartFragmentTest {

    /**
     * The account signed in before each test, and the key under which StandInServer.cart is read
     * back.
     */
    private static final String EMAIL = "thandi@example.com";

    /**
     * The activity the helpers search; theCartComesBackAfterARecreate reassigns it so that lookups
     * follow the newest instance.
     */
    private DashboardActivity dashboard;

    @Before
    public void setUp() {
        // The host is started before any activity is built, and the sign-in runs on a throwaway
        // BaseActivity before the dashboard is set up, so the dashboard starts with the session of
        // EMAIL.
        AppHost.start();
        AppHost.signIn(Robolectric.buildActivity(BaseActivity.class).setup().get(), EMAIL, "Password1");
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    // Two products from the home rows, one more of one in the cart, the other deleted, an
    // instruction on a line, a coupon; the totals as the cart shows them and as the server stored them.
    @Test
    public void theCartAddsChangesRemovesAndTakesACoupon() {
        View screen = fillCart();
        // The basket total changes only after the update is applied, so the next line polls the
        // label instead of asserting at once.
        line("Cheddar Cheese 400g").findViewById(R.id.btnIncrement).performClick();
        AppHost.waitUntil(() -> "R 184.97".equals(text(screen, R.id.txtBasketTotal)));
        assertEquals("2", text(line("Cheddar Cheese 400g"), R.id.txtQtyProduct));
        // Deleting the bananas leaves one line. The 159.98 shown then is two cheeses at 79.99, and
        // 184.97 − 159.98 puts the bananas at 24.99.
        line("Bananas 1kg").findViewById(R.id.imgDeleteProduct).performClick();
        AppHost.waitUntil(() -> "1 items".equals(text(screen, R.id.txtDeleteCart)));
        assertEquals("R 159.98", text(screen, R.id.txtBasketTotal));
        assertEquals("R 35.00", text(screen, R.id.txtDeliveryFeeTotal));
        // 202.98 is the basket 159.98 plus the R 35.00 delivery fee plus a further R 8.00, which
        // the test pins only through this total.
        assertEquals("R 202.98", text(screen, R.id.txtCheckOutTotal));
        // The slot is matched by pattern because its times depend on the clock; the optional group
        // allows extra words before "at".
        assertTrue(text(screen, R.id.txtNextTimeSlot), text(screen, R.id.txtNextTimeSlot)
                .matches("Next delivery slot (.* )?at \\d\\d:\\d\\d - \\d\\d:\\d\\d"));

        // The sheet is opened from the cheese line, and the server later shows the note stored on
        // that product.
        line("Cheddar Cheese 400g").findViewById(R.id.txtAddInstructions).performClick();
        View sheet = instructionsSheet();
        ((EditText) sheet.findViewById(R.id.edtAddSpecialInstructions)).setText("Mature, please");
        sheet.findViewById(R.id.txtConfirmInstructions).performClick();
        // The link text changes once the note is saved, so that is what the test waits on.
        // Reopening the sheet then shows the saved text is filled back in.
        AppHost.waitUntil(() -> "Instructions added".equals(text(line("Cheddar Cheese 400g"), R.id.txtAddInstructions)));
        line("Cheddar Cheese 400g").findViewById(R.id.txtAddInstructions).performClick();
        assertEquals("Mature, please", text(instructionsSheet(), R.id.edtAddSpecialInstructions));

        ((EditText) screen.findViewById(R.id.edtCoupon)).setText("WELCOME10");
        screen.findViewById(R.id.applyCouponCard).performClick();
        // The coupon takes R 16.00 off: 202.98 − 16.00 = 186.98, the figure that both this label
        // and the server's net_total must show.
        AppHost.waitUntil(() -> "R 186.98".equals(text(screen, R.id.txtCheckOutTotal)));
        assertTrue(ShadowToast.showedToast("Coupon applied."));
        assertEquals("R 16.00", text(screen, R.id.txtCouponDiscountValue));

        // The cart the app synced is read back from StandInServer. The one remaining product is
        // the cheese, with quantity 2 and the note typed above.
        JsonObject cart = StandInServer.cart(EMAIL);
        assertEquals("WELCOME10", cart.get("coupon_code").getAsString());
        assertEquals(186.98, cart.get("net_total").getAsDouble(), 0.001);
        JsonObject cheese = cart.getAsJsonArray("products").get(0).getAsJsonObject();
        assertEquals(1, cart.getAsJsonArray("products").size());
        assertEquals(2, cheese.get("quantity").getAsInt());
        assertEquals("Mature, please", cheese.get("note").getAsString());
    }

    // Error paths: an unknown coupon is refused and changes nothing; delete cart empties it after confirmation.
    @Test
    public void aBadCouponIsRefusedAndTheCartCanBeDeleted() {
        // fillCart leaves bananas and cheese at one each; R 145.23 is that cart's checkout total,
        // which a refused code must leave as it is.
        View screen = fillCart();
        ((EditText) screen.findViewById(R.id.edtCoupon)).setText("NOSUCHCODE");
        screen.findViewById(R.id.applyCouponCard).performClick();
        AppHost.waitUntil(() -> ShadowToast.showedToast("This coupon code is not valid."));
        assertEquals("R 145.23", text(screen, R.id.txtCheckOutTotal));
        assertEquals(View.GONE, screen.findViewById(R.id.txtCouponDiscountValue).getVisibility());

        // Deleting asks first through an AlertDialog, and only the positive button goes on to
        // empty the cart.
        screen.findViewById(R.id.txtDeleteCart).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to delete this cart?", text(confirm.getWindow().getDecorView(), android.R.id.message));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the empty layout shows, the server cart has no products, and the dashboard badge
        // ends hidden rather than showing 0.
        AppHost.waitUntil(() -> screen.findViewById(R.id.empty_cart_layout).getVisibility() == View.VISIBLE);
        assertEquals(0, StandInServer.cart(EMAIL).getAsJsonArray("products").size());
        AppHost.waitUntil(() -> dashboard.findViewById(R.id.txtCartCount).getVisibility() == View.GONE);
    }

    // On a rotation: the cart opened on its own (as after a re-order) is recreated with the
    // instructions sheet open; the cart comes back and the sheet, which has no product once recreated, closes.
    @Test
    public void theCartComesBackAfterARecreate() {
        // The product is added on the first dashboard. The second one, started with isFrom
        // "ReOrder", opens with the cart showing, so no tab is tapped.
        addFromHome("Bananas 1kg");
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(dashboard, DashboardActivity.class).putExtra("isFrom", "ReOrder")).setup();
        dashboard = controller.get();
        line("Bananas 1kg").findViewById(R.id.txtAddInstructions).performClick();
        instructionsSheet();
        // recreate() rebuilds the activity as on a rotation and returns a new instance, so the
        // field is reassigned before the helpers search again.
        dashboard = controller.recreate().get();
        line("Bananas 1kg");
        // line has waited for the bananas row to return; after that, no added instructions sheet
        // may remain.
        assertNull(sheetFragment());
    }

    /** Bananas and cheese added from the home rows; the badge counts two lines; the cart tab opened. */
    private View fillCart() {
        addFromHome("Bananas 1kg");
        addFromHome("Cheddar Cheese 400g");
        // The badge counts cart lines, not units, so two different products at one each give "2".
        AppHost.waitUntil(() -> "2".equals(text(dashboard.getWindow().getDecorView(), R.id.txtCartCount)));
        dashboard.findViewById(R.id.navCart).performClick();
        AppHost.waitUntil(() -> "2 items".equals(text(dashboard.getWindow().getDecorView(), R.id.txtDeleteCart)));
        // The cart fragment's root view is returned so that tests can search its labels; if there
        // is no cart fragment, the test fails.
        for (Fragment f : dashboard.getSupportFragmentManager().getFragments()) if (f instanceof CartFragment) return f.getView();
        throw new AssertionError("no cart");
    }

    /**
     * Waits until the sheet is both added and inflated, then returns its view.
     */
    private View instructionsSheet() {
        AppHost.waitUntil(() -> sheetFragment() != null && sheetFragment().getView() != null);
        return sheetFragment().getView();
    }

    /**
     * The isAdded check makes a sheet that is listed but not added read as null.
     */
    private AddSpecialInstructionsFragment sheetFragment() {
        for (Fragment f : dashboard.getSupportFragmentManager().getFragments())
            if (f instanceof AddSpecialInstructionsFragment && f.isAdded()) return (AddSpecialInstructionsFragment) f;
        return null;
    }

    /**
     * The wait expects the card to read 1 afterwards, so this helper suits a product not yet in
     * the cart.
     */
    private void addFromHome(String name) {
        AppHost.waitUntil(() -> card(name) != null);
        card(name).findViewById(R.id.btnAddToCart).performClick();
        AppHost.waitUntil(() -> "1".equals(text(card(name), R.id.txtQtyProduct)));
    }

    /** The home product card showing this product name, or null. */
    private View card(String name) {
        return find(dashboard.findViewById(R.id.rvHome), R.id.productCardView, name);
    }

    /** The cart line showing this product name; waits for it. */
    private View line(String name) {
        // Waits for a row of rvCart that holds a txtProductName with exactly this text. It then
        // climbs from that label to the row's root, the view whose parent is the RecyclerView, so
        // the same row's buttons can be found from it.
        AppHost.waitUntil(() -> find(dashboard.findViewById(R.id.rvCart), R.id.txtProductName, name) != null);
        View v = find(dashboard.findViewById(R.id.rvCart), R.id.txtProductName, name);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /**
     * Depth-first search for the first view with this id whose subtree holds a TextView with
     * exactly this text; it returns null for a null root or when nothing matches.
     */
    private static View find(View root, int id, String name) {
        if (root == null) return null;
        if (root.getId() == id && has(root, name)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id, name);
                if (found != null) return found;
            }
        return null;
    }

    private static boolean has(View v, String text) {
        // contentEquals compares against any CharSequence, so styled text on the TextView still
        // matches by its characters.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Returns null for a missing root or view, so that polling lambdas can compare against it; for
     * that reason the callers keep the literal on the left of equals.
     */
    private static String text(View root, int id) {
        TextView v = root == null ? null : root.findViewById(id);
        return v == null ? null : v.getText().toString();
    }
}
