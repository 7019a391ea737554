/*
 * Checks PlayServiceAvailability.isAvailable under Robolectric: on a bare device it returns false
 * and shows Play services' error dialog, and with the Play services and Play Store packages
 * installed at the library's version it returns true with no dialog. The GoogleSigned shadow,
 * applied to the whole class through @Config, replaces Play services' signature checks so any
 * installed package info counts as Google-signed.
 */
package za.rallevan.playservices;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleSignatureVerifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServiceAvailabilityTest.GoogleSigned.class)
public class PlayServiceAvailabilityTest {

    @Test
    public void withoutPlayServicesTheErrorDialogShowsAndTheAnswerIsFalse() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertFalse(PlayServiceAvailability.isAvailable(activity));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void withPlayServicesOnTheDeviceTheAnswerIsTrue() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The device's Play services and Play Store, current.
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            // Any signature serves, since the shadow below accepts every non-null package.
            info.signatures = new Signature[] {new Signature("0a")};
            shadowOf(activity.getPackageManager()).installPackage(info);
        }

        assertTrue(PlayServiceAvailability.isAvailable(activity));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Play services' signature checks: on a device, its Play services and Play Store packages are Google-signed. */
    @Implements(GoogleSignatureVerifier.class)
    public static class GoogleSigned {
        @Implementation
        protected boolean isGooglePublicSignedPackage(PackageInfo packageInfo) {
            // Accepts any non-null package info; null is refused.
            return packageInfo != null;
        }

        @Implementation
        protected static boolean zza(PackageInfo packageInfo, boolean flag) {
            // The static zza check is answered the same way, whatever the flag.
            return packageInfo != null;
        }
    }
}
