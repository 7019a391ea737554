/*
 * Two Robolectric tests, each starting from a sign-in done through the real sign-in screen and the
 * address screen it opens. The first goes from the address screen to the dashboard's profile and
 * opens the FAQ, terms and privacy pages, checking each page's link identifier, title, loaded URL
 * and which links the web view keeps out, then opens the help centre. The second opens checkout,
 * starts the rewards card scanner, drives BarcodeScanningActivity through a rescan and a
 * confirmation, and hands its result back to checkout. Every screen is built from the intent the
 * previous one started, read through Robolectric shadows.
 */
package za.co.alletro.dash.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.lang.reflect.Field;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import za.co.alletro.dash.AppHost;
import za.co.alletro.dash.R;
import za.co.alletro.dash.helper.PrefUtils;
import zendesk.support.guide.HelpCenterActivity;

@RunWith(RobolectricTestRunner.class)
public class HelpAndRewardsCardTest {

    @Before
    public void setUp() {
        AppHost.start();
    }

    // FAQ, terms and privacy open in the web view; Help opens the help centre.
    @Test
    public void profileOpensHelpPagesAndHelpCentre() {
        AddAddressActivity addresses = signIn();
        // Continue shopping starts the dashboard, which is built from that intent.
        addresses.findViewById(R.id.txtContinueShopping).performClick();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                shadowOf(addresses).getNextStartedActivity()).setup().get();
        dashboard.findViewById(R.id.navProfile).performClick();
        // The profile rows are polled for, since they are not there when the tab is first tapped.
        AppHost.waitUntil(() -> dashboard.findViewById(R.id.txtFaq) != null);

        // Rows follow the order of links below; the identifier each link sends is its index plus
        // one, so FAQ is 1, terms 2 and privacy 3.
        String[][] pages = {
                {"FAQ", "https://www.retailer.example/corporate/cmp212087"},
                {"Terms and Conditions", "https://www.retailer.example/corporate/cmp212007"},
                {"Privacy Policy", "https://www.retailer.example/corporate/cmp205289"}};
        int[] links = {R.id.txtFaq, R.id.txtTermsAndConditions, R.id.txtPrivacyPolicy};
        for (int i = 0; i < links.length; i++) {
            dashboard.findViewById(links[i]).performClick();
            Intent intent = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(i + 1, intent.getIntExtra(WebViewActivity.LINK_IDENTIFIER, 0));
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            assertEquals(pages[i][0], ((TextView) page.findViewById(R.id.txtWebViewTitle)).getText().toString());
            WebView web = page.findViewById(R.id.webview);
            assertEquals(pages[i][1], shadowOf(web).getLastLoadedUrl());
            // A link into the retailer's app is not loaded in the page; other links are.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "retailer://product/1001"));
            // (i + 1) % 3 takes another page's URL, wrapping from privacy (i = 2) back to FAQ;
            // such an https link is loaded normally.
            assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pages[(i + 1) % 3][1]));
        }

        dashboard.findViewById(R.id.txtHelp).performClick();
        Intent help = shadowOf(dashboard).getNextStartedActivity();
        HelpCenterActivity centre = Robolectric.buildActivity(HelpCenterActivity.class, help).setup().get();
        String shown = ((TextView) shadowOf(centre).getContentView()).getText().toString();
        // The help centre shows its title and address followed by the signed-in user's name and
        // email.
        assertEquals("Help Centre\nhttps://help.alletro.example\n\nThandi Nkosi\nthandi@example.com", shown);
    }

    // The checkout's rewards card is scanned and comes back as the card number.
    @Test
    public void rewardsCardIsScannedAtCheckout() throws Exception {
        AddAddressActivity addresses = signIn();
        // The amounts and strings only need to open the screen; none of them is read back by this
        // test.
        CheckOutActivity.Companion.startActivity(addresses, 120.0, "", "", 0.0, 35.0);
        CheckOutActivity checkout = Robolectric.buildActivity(CheckOutActivity.class,
                shadowOf(addresses).getNextStartedActivity()).setup().get();
        // Edit opens the rewards card panel, and tapping it starts the scanner for a result.
        checkout.findViewById(R.id.txtWrewardsCardsEdit).performClick();
        checkout.findViewById(R.id.rlWrewards).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(checkout).getNextStartedActivityForResult();
        assertEquals(BarcodeScanningActivity.class.getName(), scan.intent.getComponent().getClassName());

        BarcodeScanningActivity scanner = Robolectric.buildActivity(BarcodeScanningActivity.class, scan.intent).setup().get();
        // The scanner hands over one result and stops; leaving its dialog with back scans again.
        ZXingScannerView view = (ZXingScannerView) shadowOf(scanner).getContentView();
        // The handler is cleared to check that the scanner sets itself again after the first
        // result.
        view.setResultHandler(null);
        scanner.handleResult(new Result("6009001234567", null, null, BarcodeFormat.EAN_13));
        ShadowDialog.getLatestDialog().onBackPressed();
        // Idling the looper lets the scanner re-arm after the dialog closes, before its private
        // handler field is read by reflection.
        ShadowLooper.idleMainLooper();
        Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
        handler.setAccessible(true);
        assertSame(scanner, handler.get(view));
        // The second scan raises a dialog showing the number; its positive button finishes the
        // scanner with RESULT_OK.
        scanner.handleResult(new Result("6009001234567", null, null, BarcodeFormat.EAN_13));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("6009001234567", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // Replays the scanner's result into checkout, which stores the scanned text as the loyalty
        // card number.
        shadowOf(checkout).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("6009001234567", checkout.getLoyaltyCardNumber());
    }

    /** Thandi signs in on the sign-in screen, which opens her addresses. */
    private static AddAddressActivity signIn() {
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The sign-in screen is started from a plain BaseActivity and built from that intent.
        SignInActivity.Companion.startActivity(base, "");
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, shadowOf(base).getNextStartedActivity()).setup().get();
        ((EditText) signIn.findViewById(R.id.edtSignInEmail)).setText("thandi@example.com");
        ((EditText) signIn.findViewById(R.id.edtSignInPassword)).setText("Password1");
        signIn.findViewById(R.id.btnSignIn).performClick();
        // Sign-in answers after the click returns, so the next started screen is polled for.
        AppHost.waitUntil(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        AddAddressActivity addresses = Robolectric.buildActivity(AddAddressActivity.class,
                shadowOf(signIn).getNextStartedActivity()).setup().get();
        // The address screen is returned only once a mall is stored, so callers start from a
        // loaded address.
        AppHost.waitUntil(() -> PrefUtils.getMall(addresses) != null);
        return addresses;
    }
}
