/*
 * A Parcelable route leg that holds only a nested Duration. Each class writes its one field in
 * writeToParcel and reads it back in its Parcel constructor. Each CREATOR rebuilds instances from
 * a parcel. Neither class has a public constructor.
 */
package obvalin.tookantrack.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One leg of a Directions route; only its duration is kept.
 */
public class Leg implements Parcelable {
    public static final Creator<Leg> CREATOR = new Creator<Leg>() {
        @Override
        public Leg createFromParcel(Parcel in) {
            return new Leg(in);
        }

        @Override
        public Leg[] newArray(int size) {
            return new Leg[size];
        }
    };
    private Duration duration;

    protected Leg(Parcel in) {
        // The read uses Duration's class loader, matching writeParcelable in writeToParcel. A null
        // duration is written as null and read back as null.
        duration = in.readParcelable(Duration.class.getClassLoader());
    }

    public Duration getDuration() {
        return duration;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(duration, flags);
    }

    @Override
    public int describeContents() {
        // Neither class holds file descriptors, so no content flags are set.
        return 0;
    }

    /**
     * The leg's travel time; value is in seconds.
     */
    public static class Duration implements Parcelable {
        public static final Creator<Duration> CREATOR = new Creator<Duration>() {
            @Override
            public Duration createFromParcel(Parcel in) {
                return new Duration(in);
            }

            @Override
            public Duration[] newArray(int size) {
                return new Duration[size];
            }
        };
        private long value;

        protected Duration(Parcel in) {
            // Reads the single long that writeToParcel wrote. Any added field must be written and
            // read in the same order.
            value = in.readLong();
        }

        public long getValue() {
            return value;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(value);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
