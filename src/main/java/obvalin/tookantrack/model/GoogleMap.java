/*
 * Carries three strings, api_key, signature and client_id, across Android Parcels. The Parcel
 * constructor reads them in the same order that writeToParcel writes them, and the getters return
 * them unchanged. Reordering only one side would put values into the wrong fields.
 */
package obvalin.tookantrack.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GoogleMap implements Parcelable {
    public static final Creator<GoogleMap> CREATOR = new Creator<GoogleMap>() {
        @Override
        public GoogleMap createFromParcel(Parcel in) {
            return new GoogleMap(in);
        }

        @Override
        public GoogleMap[] newArray(int size) {
            return new GoogleMap[size];
        }
    };
    private String api_key;
    private String signature;
    private String client_id;

    /**
     * Protected, with no public constructor in the class, so instances outside the package and
     * subclasses come only from CREATOR reading a Parcel.
     */
    protected GoogleMap(Parcel in) {
        api_key = in.readString();
        signature = in.readString();
        client_id = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(api_key);
        dest.writeString(signature);
        dest.writeString(client_id);
    }

    public String getClientId() {
        return client_id;
    }

    public String getSignature() {
        return signature;
    }

    public String getApiKey() {
        return api_key;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the Parcel holds only strings and no file descriptors.
        return 0;
    }
}
