package obvalin.tookantrack.metering.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

/**
 * This class save the value of variable which needs to be saved across the appliation 
 */
public class TrackerPrefs {

    private static final String TAG = "PREFS";
    private static SharedPreferences preferences;
    private static TrackerPrefs singleton;
    private static SharedPreferences.Editor editor;
    private static Gson GSON = new Gson();
    /**
     * Not used by any method here.
     */
    Type typeOfObject = new TypeToken<Object>() {
    }.getType();

    /**
     * One preferences file and one shared editor are kept in static fields for the whole process.
     */
    private TrackerPrefs(Context context) {
        preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * get Instance of the class
     */
    public static TrackerPrefs with(Context context) {
        // Not synchronized, so two threads calling this first at the same time may each build an
        // instance; the later one wins the static field.
        if (singleton == null) {
            // The Builder keeps the application context, so the singleton holds no reference to an
            // activity.
            singleton = new TrackerPrefs.Builder(context).build();
        }
        return singleton;
    }


    /**
     * set Boolean value
     *
     * @param key   key
     * @param value value
     */
    public void save(String key, boolean value) {
        // apply() writes asynchronously; a read right after sees the new value in memory, but the
        // disk write may still be pending.
        editor.putBoolean(key, value).apply();
    }

    /**
     * set String value
     *
     * @param key   key
     * @param value value
     */

    public void save(String key, String value) {
        editor.putString(key, value).apply();
    }

    /**
     * set Integer value
     *
     * @param key   key
     * @param value value
     */

    public void save(String key, int value) {
        editor.putInt(key, value).apply();
    }

    /**
     * set Float value
     *
     * @param key   key
     * @param value value
     */
    public void save(String key, float value) {
        editor.putFloat(key, value).apply();
    }

    /**
     * set Long value
     *
     * @param key   key
     * @param value value
     */
    public void save(String key, long value) {
        editor.putLong(key, value).apply();
    }

    /**
     * set HashSet<String> value
     *
     * @param key   key
     * @param value value
     */
    public void save(String key, Set<String> value) {
        // SharedPreferences keeps a reference to the given set, so the caller should not change it
        // after saving.
        editor.putStringSet(key, value).apply();
    }

    /**
     * set Object value
     *
     * @param key   key
     * @param value value
     */

    public void save(String key, Object value) {
        // Null values and empty keys are rejected here but not by the typed overloads above.
        if (value == null) {
            throw new IllegalArgumentException("object is null");
        }

        if (key == null || key.equals("")) {
            throw new IllegalArgumentException("key is empty or null");
        }
        // Objects are stored as JSON strings, so getString on the same key returns the raw JSON.
        editor.putString(key, GSON.toJson(value)).apply();
    }

    /**
     * get BooleanValue value
     *
     * @param key      key
     * @param default1 default1
     */
    public boolean getBoolean(String key, boolean default1) {
        return preferences.getBoolean(key, default1);
    }

    /**
     * get String value
     *
     * @param key      key
     * @param default1 default1
     */

    public String getString(String key, String default1) {
        return preferences.getString(key, default1);
    }

    /**
     * get Integer value
     *
     * @param key      key
     * @param default1 default1
     */
    public int getInt(String key, int default1) {
        return preferences.getInt(key, default1);
    }

    /**
     * get LLong value
     *
     * @param key      key
     * @param default1 default1
     */
    public long getLong(String key, long default1) {
        return preferences.getLong(key, default1);
    }



    /**
     * Returns null when the key is absent; JSON that Gson cannot map to the class becomes an
     * IllegalArgumentException.
     */
    public <T> T getObject(String key, Class<T> a) {

        String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        } else {
            try {
                return GSON.fromJson(json, a);
            } catch (Exception e) {
                throw new IllegalArgumentException("Object stored with key " + key + " is instanceof other class");
            }
        }
    }

    public Map<String, ?> getAll() {
        return preferences.getAll();
    }


    public boolean contains(String key) {
        return preferences.contains(key);
    }


    public void remove(String key) {
        editor.remove(key).apply();
    }

    public void removeAll() {
        // clear() and apply() on the shared editor also commit any other pending edits made on it.
        editor.clear();
        editor.apply();
    }


    private static class Builder {

        private final Context context;

        Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.context = context.getApplicationContext();
        }

        public TrackerPrefs build() {
            return new TrackerPrefs(context);
        }
    }

}
