/*
 * Turns an unsuccessful Retrofit response into a TAPIError. It parses the error body with a
 * Retrofit converter and falls back to the HTTP code and message when there is no body or parsing
 * fails.
 */
package obvalin.tookantrack.retrofit2;

import android.content.Context;

import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;

import obvalin.tookantrack.R;

public class TErrorUtils {

    public static TAPIError parseError(Response<?> response, Context context) {
        Converter<ResponseBody, TAPIError> converter = TRestClient.getRetrofitBuilder(context).responseBodyConverter(TAPIError.class, new Annotation[0]);

        TAPIError error;
        try {
            if (response.errorBody() != null) {
                error = converter.convert(response.errorBody());
            } else {
                error = new TAPIError(response.code(), response.message());
            }
        } catch (Exception e) {
            String errorMessage = context.getString(R.string.unexpected_error_occurred);
            int responseCode = response.code();
            // A code of 0 is replaced by 900, the same code TResponseResolver uses for transport
            // failures.
            if (response.code() == 0) {
                responseCode = 900;
            }
            // The server's message is preferred; the localized generic text is used only when that
            // message is null or empty.
            if (response.message() != null && !response.message().isEmpty()) {
                errorMessage = response.message();
            }
            error = new TAPIError(responseCode, errorMessage);
        }
        return error;
    }
}
