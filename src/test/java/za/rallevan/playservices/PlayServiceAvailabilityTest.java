package za.rallevan.playservices;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayServiceAvailabilityTest {

    @Test
    public void withoutPlayServicesTheErrorDialogShowsAndTheAnswerIsFalse() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertFalse(PlayServiceAvailability.isAvailable(activity));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }
}
