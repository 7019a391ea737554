package obvalin.tookantrack.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

/**
 * Response envelope {status, message, data}. When the envelope is read as TBaseModel itself, the
 * payload is kept raw and turned into a model on demand by toResponseModel.
 */
@JsonAdapter(TBaseModel.EnvelopeDeserializer.class)
public class TBaseModel {

    @SerializedName("status")
    @Expose
    private int status;
    @SerializedName("message")
    @Expose
    private String message;
    /**
     * Transient so that subclasses such as TData can declare their own typed "data" field (Gson
     * refuses two fields of one JSON name); filled only by EnvelopeDeserializer, which
     * subclasses do not inherit.
     */
    private transient JsonElement data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public <T> T toResponseModel(Class<T> classOfT) {
        // A null data element gives null. A new Gson is built on every call.
        return new Gson().fromJson(data, classOfT);
    }

    static class EnvelopeDeserializer implements JsonDeserializer<TBaseModel> {
        @Override
        public TBaseModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject object = json.getAsJsonObject();
            TBaseModel model = new TBaseModel();
            // Status stays 0 when it is absent or null. getAsInt also accepts numeric text such as
            // "200".
            if (object.has("status") && !object.get("status").isJsonNull())
                model.status = object.get("status").getAsInt();
            if (object.has("message") && !object.get("message").isJsonNull())
                model.message = object.get("message").getAsString();
            // This is null when the key is absent and JsonNull when the JSON value is null.
            model.data = object.get("data");
            return model;
        }
    }
}
