/*
 * Base Retrofit callback that turns each outcome into one call to success or failure, which
 * subclasses implement. An HTTP success with a body still fails unless the body's status equals
 * the ACTION_COMPLETE code. HTTP errors are parsed through TErrorUtils. Transport failures become
 * code 900 with a readable message. The constructors can show a progress dialog, and both
 * callbacks dismiss it first.
 */
package obvalin.tookantrack.retrofit2;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import obvalin.tookantrack.appdata.TCodes;
import obvalin.tookantrack.model.TBaseModel;
import obvalin.tookantrack.utils.TLog;
import obvalin.tookantrack.utils.TProgressDialog;

public abstract class TResponseResolver<T extends TBaseModel> implements Callback<T> {

    private static final String UNEXPECTED_ERROR_OCCURRED = "Something went wrong. Please try again later";
    /**
     * Held weakly so a pending request does not keep an Activity alive; any code that reads it
     * must handle null.
     */
    private WeakReference<Context> weakContext = null;
    /**
     * Defaults to false, and only the three-argument constructor sets it.
     */
    private Boolean showError = false;

    public TResponseResolver(Context context) {
        weakContext = new WeakReference<>(context);
    }

    public TResponseResolver(Context context, Boolean showProgress) {
        weakContext = new WeakReference<>(context);
        // The dialog needs an Activity, so a plain Context skips it even when showProgress is
        // true.
        if (showProgress && context instanceof Activity) {
            TProgressDialog.show((Activity) context);
        }
    }

    public TResponseResolver(Context context, Boolean showProgress, Boolean showError) {
        weakContext = new WeakReference<>(context);
        this.showError = showError;
        if (showProgress && context instanceof Activity) {
            TProgressDialog.show((Activity) context);
        }
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        TProgressDialog.dismiss();
        resolve(call, response);
    }

    private void resolve(Call<T> call, Response<T> response) {
        if (response.isSuccessful() && response.body() != null) {
            TBaseModel baseModel = response.body();
            // A 2xx reply whose body reports any other status is treated as an API error that
            // carries the body's status and message.
            if (baseModel.getStatus() != TCodes.StatusCode.ACTION_COMPLETE.getStatusCode()) {
                fireError(new TAPIError(baseModel.getStatus(), baseModel.getMessage()));
            } else {
                success(response.body());
            }
        } else {
            // parseError needs the context; once it is collected, the error is built from the
            // response's code and message alone.
            Context context = weakContext.get();
            fireError(context != null ? TErrorUtils.parseError(response, context) : new TAPIError(response.code(), response.message()));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        TProgressDialog.dismiss();
        // 900 marks a request that never got an HTTP response; resolveNetworkError supplies the
        // message.
        fireError(new TAPIError(900, resolveNetworkError(t)));
    }

    public void fireError(TAPIError apiError) {
        // The authorization check runs only when errors were asked to be shown and the context is
        // still alive. failure is called in every case.
        if (showError && weakContext.get() != null) {
            checkAuthorizationError(apiError);
        }
        failure(apiError);
    }

    public abstract void success(T t);

    public abstract void failure(TAPIError error);

    /**
     * Returns false only for status 401. Subclasses may override it to react to authorization
     * errors.
     */
    public Boolean checkAuthorizationError(TAPIError apiError) {
        return apiError.getStatusCode() != 401;
    }

    private String resolveNetworkError(Throwable throwable) {
        String resolvedError = UNEXPECTED_ERROR_OCCURRED;

        TLog.e("resolveNetworkError =", throwable.toString());

        if (throwable instanceof UnknownHostException) {
            resolvedError = "No internet connection. Please try again later.";
        } else if (throwable instanceof SocketTimeoutException) {
            resolvedError = "Application server could not respond. Please try later.";
        } else if (throwable instanceof ConnectException) {
            resolvedError = "Application server could not respond. Please try later.";
        } else {
            resolvedError = UNEXPECTED_ERROR_OCCURRED;

        }
        return resolvedError;
    }
}
