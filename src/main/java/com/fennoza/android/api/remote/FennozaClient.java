/*
 * Builds and caches the one Retrofit implementation of the API interface used for server calls. An
 * interceptor adds a device query parameter and an X-Requested-With header to every request. Full
 * request and response logging passes through a filter that masks credential values. A custom
 * error handler turns failed calls into APIException types. The endpoint defaults to the built-in
 * URL but a system property can replace it, which is read only when the adapter is first built.
 */
package com.fennoza.android.api.remote;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.fennoza.android.api.remote.exception.APIAuthenticationException;
import com.fennoza.android.api.remote.exception.APIException;
import com.fennoza.android.api.remote.exception.APINetworkException;
import com.fennoza.android.api.remote.exception.APINotAvailableException;
import com.fennoza.android.api.remote.exception.APINotModifiedException;
import com.fennoza.android.api.remote.exception.APIParseRemoteDataException;

import java.io.EOFException;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;

public class FennozaClient {

    private static final String API_URL = "https://www.fennoza.com";

    public static final int NETWORK_EXCEPTION_CODE = 8100000;
    public static final int GENERIC_SOFT_ERROR_CODE = 8000000;
    public static final int PARSE_REMOTE_DATA_EXCEPTION_CODE = 9100000;
    public static final int CORRUPT_LOCAL_DATA_EXCEPTION_CODE = 8200000;
    public static final int HARD_CORRUPT_LOCAL_DATA_EXCEPTION_CODE = 8210000;
    public static final int UNKNOWN_EXCEPTION_CODE = 8300000;

    public static final String DEFAULT_CLIENT_VERSION = "android";
    public static final String PARAM_DEVICE = "device";
    private static FennozaAPI fennozaAPI;

    /**
     * Creates the adapter on the first call and returns the same instance on every later call.
     */
    public static FennozaAPI getInstance() {
        if (fennozaAPI == null) {
            fennozaAPI = createFennozaAPI();
        }
        return fennozaAPI;
    }

    private static FennozaAPI createFennozaAPI() {


        RequestInterceptor requestInterceptor = createFennozaRequestInterceptor();

        // serializeNulls makes Gson write null fields into request bodies instead of leaving them
        // out.
        final Gson gson = new GsonBuilder().serializeNulls().create();

        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("fennoza.api.url", API_URL))
                .setConverter(new GsonConverter(gson))
                .setClient(new OkClient(new OkHttpClient()))
                .setRequestInterceptor(requestInterceptor)
                .setErrorHandler(createFennozaErrorHandler())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(String message) {
                        Log.i("SYNC_API", redactSecrets(message));
                    }
                })

                .build();
        return adapter.create(FennozaAPI.class);


    }

    // masks tokens and passwords in query strings, form bodies and JSON before logging
    private static String redactSecrets(String message) {
        if (message == null) {
            return null;
        }
        // Keeps the key and separator and replaces the value up to the next ampersand, whitespace
        // or quote. For example, "password=abc&x=1" becomes "password=****&x=1", and
        // "\"single_access_token\": \"abc\"" becomes "\"single_access_token\": \"****\"". Only
        // these three key names are matched.
        return message.replaceAll("(user_credentials|password|single_access_token)(\"?\\s*[=:]\\s*\"?)[^&\\s\"]*", "$1$2****");
    }

    private static ErrorHandler createFennozaErrorHandler() {
        return new ErrorHandler() {

            @Override
            public Throwable handleError(RetrofitError retrofitError) {
                APIException errorException = null;
                // Transport failures, and EOFException causes that are not flagged as network
                // errors, are both reported as APINetworkException.
                if (retrofitError.isNetworkError() || (retrofitError.getCause() != null && retrofitError.getCause() instanceof EOFException)) {
                    errorException = new APINetworkException("Network error: " + retrofitError.getCause().getMessage());
                } else {
                    // is an api exception or a conversionException

                    if (retrofitError.getCause() != null && retrofitError.getCause() instanceof ConversionException) {
                        errorException = new APIParseRemoteDataException("Errors in remote data:" + retrofitError.getCause().getMessage(), retrofitError.getCause());
                    } else {

                        Response response = retrofitError.getResponse();


                        if (response != null) {

                            // These three statuses return at once with their own exception types.
                            // Any other status, or a missing response, falls through to a generic
                            // APIException that carries the cause's message when there is one.
                            switch (response.getStatus()) {
                                case 304:
                                    return new APINotModifiedException(" Synchronization hasn't ended yet", retrofitError);
                                case 403:
                                    return new APIAuthenticationException("Invalid user. Have you changed the password? Reenter it", retrofitError);
                                case 503:
                                    return new APINotAvailableException("Service is not available: ", retrofitError);
                                default:
                                    break;
                            }
                        }

                        errorException = new APIException("Unexpected error:" + (retrofitError.getCause() != null ? retrofitError.getCause().getMessage() : "No information"), retrofitError);

                    }

                }
                // Retrofit 1 throws the Throwable returned here from the interface method, so
                // callers receive these exceptions directly.
                return errorException;

            }
        };
    }


    private static RequestInterceptor createFennozaRequestInterceptor() {
        return new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                // Added to every request, so no endpoint in the interface has to declare the
                // device parameter itself.
                request.addQueryParam(PARAM_DEVICE, DEFAULT_CLIENT_VERSION);
                request.addHeader("X-Requested-With", "XMLHttpRequest");
            }
        };
    }

}
