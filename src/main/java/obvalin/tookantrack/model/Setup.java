/*
 * Carries nine integer settings across Android parcels. The constructor reads them back in the
 * order writeToParcel writes them, and CREATOR is the hook the framework calls to rebuild an
 * instance or an array.
 */
package obvalin.tookantrack.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Setup implements Parcelable {

    private int map_overlays;
    private int fugu_chat_in_customer_app;
    private int fugu_chat;
    private int c_masking;
    private int disable_rating;
    private int single_tracking;
    private int is_redirect_tracking_link;
    private int status;
    private int is_customer_rated;

    /**
     * Reads each int in the same sequence that writeToParcel emits. Adding, removing or reordering
     * a field in one method but not the other shifts every later value into the wrong field.
     */
    protected Setup(Parcel in) {
        map_overlays = in.readInt();
        fugu_chat_in_customer_app = in.readInt();
        fugu_chat = in.readInt();
        c_masking = in.readInt();
        disable_rating = in.readInt();
        single_tracking = in.readInt();
        is_redirect_tracking_link = in.readInt();
        status = in.readInt();
        is_customer_rated = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(map_overlays);
        dest.writeInt(fugu_chat_in_customer_app);
        dest.writeInt(fugu_chat);
        dest.writeInt(c_masking);
        dest.writeInt(disable_rating);
        dest.writeInt(single_tracking);
        dest.writeInt(is_redirect_tracking_link);
        dest.writeInt(status);
        dest.writeInt(is_customer_rated);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    /**
     * Parcelable requires a static field with this exact name. createFromParcel delegates to the
     * protected constructor, and newArray returns an array of nulls of the requested size.
     */
    public static final Creator<Setup> CREATOR = new Creator<Setup>() {
        @Override
        public Setup createFromParcel(Parcel in) {
            return new Setup(in);
        }

        @Override
        public Setup[] newArray(int size) {
            return new Setup[size];
        }
    };
}
