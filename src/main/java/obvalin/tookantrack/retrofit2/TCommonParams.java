package obvalin.tookantrack.retrofit2;

import java.util.HashMap;
import java.util.Map;

/**
 * Request parameters for the form and query calls of TApiInterface. Every value is sent as its
 * String.valueOf text, so 1 becomes "1" and false becomes "false".
 */
public class TCommonParams {
    private final Map<String, String> map;

    private TCommonParams(Builder builder) {
        // The builder's map is shared, not copied, so any add after build also changes this
        // instance.
        this.map = builder.map;
    }

    public Map<String, String> getMap() {
        return map;
    }

    public static class Builder {
        private final HashMap<String, String> map = new HashMap<>();

        public Builder add(String key, Object value) {
            // A null value is stored as the text "null". Adding an existing key replaces its
            // earlier value.
            map.put(key, String.valueOf(value));
            return this;
        }

        public TCommonParams build() {
            return new TCommonParams(this);
        }
    }
}
