/*
 * Declares the Retrofit HTTP calls, with paths taken from TApiInventory. The direction-service
 * call sends its map as a JSON body, and the Google directions call sends its map as query
 * parameters. The other four calls post form-encoded fields. Sharing calls parse into TData and
 * the route lookup parses into RouteModel.
 */
package obvalin.tookantrack.retrofit2;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

import obvalin.tookantrack.model.RouteModel;
import obvalin.tookantrack.model.TBaseModel;
import obvalin.tookantrack.model.TData;

public interface TApiInterface {

    @Headers("Content-Type: application/json")
    @POST(TApiInventory.JUNGLE_MAPS_DIRECTION_API)
    Call<TBaseModel> getJungleMapsDirectionApi(@Body Map<String, Object> map);

    @FormUrlEncoded
    @POST(TApiInventory.CREATE_USER_TRACKING_SESSION)
    Call<TBaseModel> createUserTrackingSession(@FieldMap Map<String, String> map);

    /**
     * The path starts with a slash, so Retrofit resolves it from the host root and drops any path
     * in the base URL.
     */
    @GET(TApiInventory.GOOGLE_DIRECTION_API)
    Call<RouteModel> getWaypointsDirectionApi(@QueryMap Map<String, String> map);

    @FormUrlEncoded
    @POST(TApiInventory.TRACK_AGENT)
    Call<TBaseModel> trackAgent(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST(TApiInventory.START_SHARING)
    Call<TData> startSharing(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST(TApiInventory.STOP_SHARING)
    Call<TData> stopSharing(@FieldMap Map<String, String> map);
}
