/*
 * Requests driving directions between two points from an endpoint reached through TRestClient. It
 * turns the reply into either a drawable polyline or the first returned path. apiDirections builds
 * the request parameters from the TrackerOptions stored for the context, sends them asynchronously
 * and reports through an ApiCallBack. The two helper methods wrap that callback and post-process
 * its data. A single instance, created lazily, is shared through getInstance.
 */
package obvalin.tookantrack.metering;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import obvalin.tookantrack.R;
import obvalin.tookantrack.appdata.TConstants;
import obvalin.tookantrack.appdata.TDependencies;
import obvalin.tookantrack.callback.ApiCallBack;
import obvalin.tookantrack.metering.utils.TrackerMapUtils;
import obvalin.tookantrack.metering.utils.TrackerMeteringUtils;
import obvalin.tookantrack.model.DirectionData;
import obvalin.tookantrack.model.MapConfig;
import obvalin.tookantrack.model.TBaseModel;
import obvalin.tookantrack.model.TrackerOptions;
import obvalin.tookantrack.retrofit2.TRestClient;
import obvalin.tookantrack.utils.CommonUtils;

public class GAPIDirections {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static GAPIDirections gapiDirections;

    public static GAPIDirections getInstance() {
        if (gapiDirections == null) {
            gapiDirections = new GAPIDirections();
        }
        return gapiDirections;
    }

    // Map type: 1 = Here, 2 = Google, 3 = Mapbox
    private static HashMap<String, Object> getMapTypeParam(MapConfig mapConfig) {
        // The keys depend on the map type; an unrecognised type returns an empty map.
        HashMap<String, Object> params = new HashMap<>();
        if (mapConfig.getType() == TConstants.MapType.HERE_MAPS) {
            params.put("app_id", mapConfig.getHereMap().getAppId());
            params.put("app_code", mapConfig.getHereMap().getAppCode());
        } else if (mapConfig.getType() == TConstants.MapType.GOOGLE_MAPS) {
            // Google maps send client_id and signature only when both have data; otherwise the
            // api_key is sent.
            if (CommonUtils.hasData(mapConfig.getGoogleMap().getClientId()) &&
                    CommonUtils.hasData(mapConfig.getGoogleMap().getSignature())) {
                params.put("client_id", mapConfig.getGoogleMap().getClientId());
                params.put("signature", mapConfig.getGoogleMap().getSignature());
            } else {
                params.put("api_key", mapConfig.getGoogleMap().getApiKey());
            }
        } else if (mapConfig.getType() == TConstants.MapType.MAPBOX) {
            params.put("access_token", mapConfig.getMapBox().getAccessToken());
        }
        return params;
    }

   public void apiDirections(Context context, LatLng srcLatlng, LatLng destLatlng, final ApiCallBack<DirectionData.Data> callBack) {
       // The keys and the flight-map flag come from the tracking options saved for this context.
       TrackerOptions trackerOptions = TDependencies.getTrackingOptions(context);

        // Points are sent as a JSON array of two objects with string coordinates: a source at
        // (12.97, 77.59) becomes {"lat":"12.97","lng":"77.59"}, followed by the destination.
        JsonArray pointsArray = new JsonArray();
        JsonObject jo1 = new JsonObject();
        jo1.addProperty("lat", String.valueOf(srcLatlng.latitude));
        jo1.addProperty("lng", String.valueOf(srcLatlng.longitude));
        pointsArray.add(jo1);

        JsonObject jo2 = new JsonObject();
        jo2.addProperty("lat", String.valueOf(destLatlng.latitude));
        jo2.addProperty("lng", String.valueOf(destLatlng.longitude));
        pointsArray.add(jo2);

        Log.e("points==", "Point array==" + pointsArray);
        HashMap<String, Object> map = new HashMap<>();
        // The array goes into the parameter map in its string form.
        map.put("points", pointsArray.toString());
        map.put("driving_mode", "car");
        map.put("type", "android Obvalin Tracker");
        map.put("traffic", "1");
        // With the flight-map flag on, options 0 and fm_token are sent, otherwise options 2 and
        // api_key. If the chosen key is empty, a toast is shown and the request still goes out
        // without options or a key.
        if(trackerOptions.getFlightMapBoolean()){
            if(!trackerOptions.getFlightMapkey().equalsIgnoreCase("") && !trackerOptions.getFlightMapkey().isEmpty()){
                map.put("options", 0);
                map.put("fm_token",trackerOptions.getFlightMapkey());
            }else {
                Toast.makeText(context,"Please Add FLightMap Key",Toast.LENGTH_SHORT).show();
            }
        }else {
            if(!trackerOptions.getGoogleMapKey().equalsIgnoreCase("") && !trackerOptions.getGoogleMapKey().isEmpty()){
                map.put("options", 2);
                map.put("api_key", trackerOptions.getGoogleMapKey());
            }else {
                Toast.makeText(context,"Please Add GoogleMap Key",Toast.LENGTH_SHORT).show();
            }
        }


        // Asynchronous; the callback methods below run when Retrofit completes the call.
        TRestClient.getJungleMapsApi().getJungleMapsDirectionApi(map).enqueue(new Callback<TBaseModel>() {

            @Override
            public void onResponse(@NonNull Call<TBaseModel> call, Response<TBaseModel> response) {
                // A null body, which Retrofit gives for unsuccessful HTTP statuses, reports the
                // no-data string.
                if (response.body() != null) {
                    try {
                        // If converting the body to DirectionData.Data throws, the server message
                        // from the body is reported instead.
                        DirectionData.Data directions = response.body().toResponseModel(DirectionData.Data.class);
                        callBack.onDataObtained(directions);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callBack.onFailure(response.body().getMessage());
                    }
                } else {
                    callBack.onFailure(context.getString(R.string.no_data_found));
                }
            }

            @Override
            public void onFailure(@NonNull Call<TBaseModel> call, @NonNull Throwable t) {
                // An offline device gets the not-connected text; otherwise the throwable message
                // and a generic error string go to CommonUtils.assign to pick the text.
                if (!TrackerMeteringUtils.isDeviceOnline(context)) {
                    callBack.onFailure(context.getString(R.string.not_connected_to_internet_text));
                } else {
                    callBack.onFailure(CommonUtils.assign(t.getMessage(),context.getString(R.string.some_error_occurred)));
                }
            }
        });

    }


    public void getPolyLineOptionsFromDirection(Context context, LatLng sourceLatLng, LatLng destLatLng, final ApiCallBack<PolylineOptions> apiCallBack) {
        apiDirections(context, sourceLatLng, destLatLng, new ApiCallBack<DirectionData.Data>() {
            @Override
            public void onDataObtained(DirectionData.Data data) {
                // Only the first path is used; its encoded points are decoded into coordinates.
                List<LatLng> finalpoints = TrackerMapUtils.decodeDirectionsPolyline(data.getPaths().get(0).getPoints());

                // The line is 8 pixels wide and takes its colour from the polyline_color resource.
                PolylineOptions linePoly = new PolylineOptions().width(8f).color(ContextCompat.getColor(context,R.color.polyline_color));

                // Each consecutive pair is added, so points A, B, C give A, B, B, C; with fewer
                // than two points the line stays empty.
                for (int i = 0; i < finalpoints.size() - 1; i++) {
                    LatLng src = finalpoints.get(i);
                    LatLng dest = finalpoints.get(i + 1);
                    linePoly.add(new LatLng(src.latitude, src.longitude), new LatLng(dest.latitude, dest.longitude));
                }

                apiCallBack.onDataObtained(linePoly);
            }
            @Override
            public void onFailure(String errCode) {
                // Errors are passed through unchanged.
                apiCallBack.onFailure(errCode);
            }
        });
    }

    public void getPathFromDirection(Context context, LatLng sourceLatLng, LatLng destLatLng, final ApiCallBack<DirectionData.Path> apiCallBack) {
        apiDirections(context, sourceLatLng, destLatLng, new ApiCallBack<DirectionData.Data>() {
            @Override
            public void onDataObtained(DirectionData.Data data) {
                // Hands back only the first path of the reply.
                apiCallBack.onDataObtained(data.getPaths().get(0));
            }

            @Override
            public void onFailure(String errCode) {
                apiCallBack.onFailure(errCode);
            }
        });
    }

}
