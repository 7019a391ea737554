/*
 * Drives the splash screen under Robolectric through its launch routes: a new user, a signed-in
 * user without an address, and a signed-in user with an address and push data. Most tests build
 * SplashActivity from a launcher intent, let the main looper run delayed work, then read the next
 * started activity from its shadow to see where it routed. Preferences written through PrefUtils
 * decide the route, so they are set on the built but not yet created activity. The onboarding test
 * carries on into OnBoardingActivity and pages through it with its next button.
 */
package za.co.alletro.dash.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import za.co.alletro.dash.AppHost;
import za.co.alletro.dash.R;
import za.co.alletro.dash.helper.PrefUtils;
import za.co.alletro.dash.model.responseModels.MallResponse;
import za.co.alletro.dash.model.responseModels.notifications.OrdersNotification;
import za.co.alletro.dash.ui.onboarding.OnBoardingActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        AppHost.start();
    }

    /**
     * Launcher intent as the home screen sends it; the push tests add their extras to it.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void aNewUserGoesThroughOnboardingToAddressEntry() {
        // setup() runs create, start and resume at once, because a new user needs no preference
        // set first.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup();
        // Advances the main looper clock by five seconds, so work the splash posts with a delay up
        // to that has run before the started activity is read.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());

        // The onboarding screen is built from the very intent the splash started, keeping any
        // extras it carried.
        OnBoardingActivity onBoarding = Robolectric.buildActivity(OnBoardingActivity.class, next).setup().get();
        ViewPager pages = onBoarding.findViewById(R.id.onBoardingViewPager);
        TextView nextButton = onBoarding.findViewById(R.id.txtNext);
        nextButton.performClick();
        // The first tap only turns the pager to its second page; the second tap, on what is then
        // the last page, leaves onboarding.
        assertEquals(1, pages.getCurrentItem());
        nextButton.performClick();

        Intent address = shadowOf(onBoarding).getNextStartedActivity();
        assertEquals(AddressActivity.class.getName(), address.getComponent().getClassName());
        assertTrue(onBoarding.isFinishing());
        // Leaving onboarding also records in preferences that it was shown.
        assertTrue(PrefUtils.shownDealsOnBoarding(onBoarding));
    }

    // A signed-in user without an address is sent to add one, and the splash screen closes.
    @Test
    public void aLoggedInUserWithoutAnAddressAddsOne() {
        // Built without setup so the logged-in flag is in preferences before onCreate reads it.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher());
        PrefUtils.setLoggedIn(splash.get(), true);
        splash.setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertEquals(AddAddressActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void aLoggedInUserWithAnAddressGoesToTheDashboardKeepingThePushPayload() {
        Intent push = launcher().putExtra("payload",
                "{\"event\":\"onecart.order.driver.started\",\"orderID\":\"7\",\"deliveryTaskID\":\"70\"}");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, push);
        PrefUtils.setLoggedIn(splash.get(), true);
        // An address and a mall with an empty store list are saved so the splash takes the
        // dashboard route.
        PrefUtils.setADDRESS(splash.get(), "19 Dock Road, Victoria & Alfred Waterfront, Cape Town, 8001, South Africa");
        MallResponse mall = new MallResponse();
        mall.setStores(new ArrayList<>());
        PrefUtils.setMall(splash.get(), mall);

        splash.setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Splash", next.getStringExtra("isFrom"));
        // The JSON payload extra was parsed and saved field by field to preferences.
        OrdersNotification stored = PrefUtils.getNotificationData(splash.get());
        assertEquals("onecart.order.driver.started", stored.getEvent());
        assertEquals("7", stored.getOrderID());
        assertEquals("70", stored.getDeliveryTaskID());
    }

    // A launch carrying both a payload and an event keeps the event.
    @Test
    public void anEventExtraWinsOverThePayload() {
        Intent push = launcher().putExtra("payload", "{\"event\":\"onecart.order.driver.started\",\"orderID\":\"7\"}")
                .putExtra("event", "onecart.order.delivered").putExtra("orderID", "8");
        // No looper idling is needed here: the notification data is already saved once setup
        // returns.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, push).setup();

        OrdersNotification stored = PrefUtils.getNotificationData(splash.get());
        // Both event and orderID come from the separate extras, not from the payload's values.
        assertEquals("onecart.order.delivered", stored.getEvent());
        assertEquals("8", stored.getOrderID());
    }
}
