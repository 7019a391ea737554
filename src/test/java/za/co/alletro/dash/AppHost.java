package za.co.alletro.dash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import co.za.alletro.dash.model.requestModels.LoginRequest;
import stubs.server.StandInServer;
import za.co.alletro.dash.helper.PrefUtils;
import za.co.alletro.dash.model.RetroFitService;
import za.co.alletro.dash.model.requestModels.profile.GetProfileRequest;
import za.co.alletro.dash.model.responseModels.SubstitutesAndProductNotes;
import za.co.alletro.dash.model.responseModels.nearestMall.MallModel;
import za.co.alletro.dash.model.responseModels.profile.UserAddress;
import za.co.alletro.dash.model.responseModels.profile.UserModel;
import za.co.alletro.dash.ui.BaseActivity;
import za.co.alletro.dash.ui.SignInActivity;

/**
 * The host's part in the tests: the device the app runs on and the servers it talks to.
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * Starts the stand-in servers with fresh seed data. Retrofit and OkHttp read java.vm.name to
     * tell a device from a desktop JVM; on a device they deliver callbacks on the main looper.
     */
    public static void start() {
        // Set before the servers start, so that anything built from here on sees the device's VM
        // name and not the desktop JVM's.
        System.setProperty("java.vm.name", "Dalvik");
        try {
            StandInServer.start();
            StandInServer.reset();
        } catch (Exception e) {
            // Turns checked start-up failures into a failed test.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, as the device would, until the condition holds (30 s at most, for a loaded machine). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            // Runs the callbacks the network clients have posted to the main looper, so the
            // condition sees their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition, so a condition that holds on the
            // last poll still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                // Gives the network threads real time to answer between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen the activity starts, once the app has its answer. */
    public static Intent next(Activity activity) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The peek above leaves the intent in place; this takes it off, so the next call waits for
        // the screen started after it.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The screen the app started for a result (Google's sign-in, the gallery), taken off the started list. */
    public static IntentForResult startedForResult(Activity activity) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Also drops any other started screens, so a later next() sees only screens started after
        // this point.
        shadowOf(activity).clearNextStartedActivities();
        return started;
    }

    /** Signs in on the sign-in screen; the screens it opens next are left unopened. */
    public static SignInActivity signInOnScreen(String email, String password) {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.edtSignInEmail)).setText(email);
        ((EditText) signIn.findViewById(R.id.edtSignInPassword)).setText(password);
        signIn.findViewById(R.id.btnSignIn).performClick();
        // The login answer arrives on the main looper, which waitUntil runs; the flag is set once
        // the app has handled it.
        waitUntil(() -> PrefUtils.isUserLoggedIn(signIn));
        // Drops what the sign-in opened, so a later next() sees only screens started after this
        // call.
        shadowOf(signIn).clearNextStartedActivities();
        return signIn;
    }

    /**
     * Leaves on the device what a returning signed-in user's device holds: the session, the default
     * address and the nearest mall with its stores, as the stand-ins answer them.
     */
    public static void signIn(BaseActivity device, String email, String password) {
        try {
            LoginRequest login = new LoginRequest();
            login.setEmail(email);
            login.setPassword(password);
            // Each call runs synchronously on the test thread, with no looper involved.
            UserModel user = RetroFitService.INSTANCE.getService().login(login).execute().body().getDetails();
            String session = user.getSession();
            PrefUtils.setSESSION(device, session);
            PrefUtils.setLoggedIn(device, true);
            PrefUtils.setADDRESS(device, user.getShipping_address_data().getCurrent_location());
            // Needs the session from the login just above, so the order of these calls is fixed.
            UserAddress address = RetroFitService.INSTANCE.getService().getProfile(session, new GetProfileRequest())
                    .execute().body().getDetails().getAddress();
            PrefUtils.setDefaultAddress(device, address);
            Map<String, Double> at = new HashMap<>();
            // The address holds its coordinates as text; they must parse as doubles or this throws
            // NumberFormatException.
            at.put("latitude", Double.parseDouble(address.getLatitude()));
            at.put("longitude", Double.parseDouble(address.getLongitude()));
            MallModel mall = RetroFitService.INSTANCE.getServerlessService().getNearestMall(session, at).execute().body().getDetails();
            PrefUtils.setMallData(device, mall);
            PrefUtils.setStoreDistance(device, String.valueOf(mall.getDistance()));
            PrefUtils.setStoreDuration(device, mall.getDuration());
            PrefUtils.setMall(device, RetroFitService.INSTANCE.getServerlessService().getMall(session, String.valueOf(mall.getID()))
                    .execute().body().getDetails());
            PrefUtils.setSubstitutesAndProductNoteData(device, new SubstitutesAndProductNotes());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
