/*
 * Runs a blocking HTTP call and always returns an instance of the requested response class. send
 * checks connectivity, then sends the JSON body and the optional Authorization header through one
 * shared OkHttpClient. It builds the result through the class's (String, int, String) constructor
 * and lets Gson fill that result from the body. Last, it records the URL, the status and any
 * exception. execute blocks until the reply arrives, so callers must run it off the main thread.
 */
package android.rpl.skillswallet.webservices.okhttp;

import android.content.Context;

import app.cards.util.EnvUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Synchronous JSON call over OkHttp. The API key, when given, is sent as-is in Authorization, as
 * WebServiceTask does. The result is never null: failures are reported through BaseHttpResponse.
 */
public class HttpRequest {

    private static final MediaType JSON = MediaType.parse("application/json");
    /**
     * Shared by all instances so every call reuses one connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final Context context;
    private final String url;
    private final String apiKey;

    public HttpRequest(Context context, String url, String apiKey) {
        this.context = context;
        this.url = url;
        this.apiKey = apiKey;
    }

    public <T extends BaseHttpResponse> T post(Object body, Class<T> responseType) {
        // A null POST body becomes an empty string, because OkHttp requires a body for POST.
        return send("POST", body == null ? "" : new Gson().toJson(body), responseType);
    }

    public <T extends BaseHttpResponse> T get(Object body, Class<T> responseType) {
        return send("GET", body == null ? null : new Gson().toJson(body), responseType);
    }

    private <T extends BaseHttpResponse> T send(String method, String json, Class<T> responseType) {
        String responseString = null;
        int responseCode = 0;
        String responseMessage = null;
        Exception exception = null;
        // Assigned on every path below, including the catch, before it is used.
        enumHttpResponseStatus status;

        try {
            // When offline nothing is sent: the code stays 0 and the message and body stay null.
            if (!EnvUtils.isNetworkConnected(context)) {
                status = enumHttpResponseStatus.OFFLINE;
            } else {
                Request.Builder builder = new Request.Builder().url(url)
                        .method(method, json == null ? null : RequestBody.create(JSON, json));
                if (apiKey != null) {
                    builder.header("Authorization", apiKey);
                }
                // try-with-resources closes the response, and its connection, even when reading
                // the body throws.
                try (Response response = client.newCall(builder.build()).execute()) {
                    responseCode = response.code();
                    responseMessage = response.message();
                    responseString = response.body() == null ? null : response.body().string();
                    // Non-2xx replies count as HTTP_ERROR, but their body is still read and parsed
                    // below, so server error fields reach the caller.
                    status = response.isSuccessful() ? enumHttpResponseStatus.SUCCESS : enumHttpResponseStatus.HTTP_ERROR;
                }
            }
        } catch (Exception e) {
            // An exception thrown while reading the body can leave the code and message already
            // set, with status EXCEPTION.
            exception = e;
            status = enumHttpResponseStatus.EXCEPTION;
        }

        final T result;
        try {
            // getConstructor finds only a public constructor with exactly these parameter types;
            // without one the call throws instead of reporting.
            result = responseType.getConstructor(String.class, int.class, String.class)
                    .newInstance(responseString, responseCode, responseMessage);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(responseType + " needs a (String, int, String) constructor", e);
        }

        // Gson fills the instance made above, so fields its constructor sets keep their value
        // when the body leaves them out. A body that is not JSON leaves the instance as it is.
        try {
            new GsonBuilder().registerTypeAdapter(responseType, (InstanceCreator<T>) type -> result).create()
                    .fromJson(responseString, responseType);
        } catch (Exception ignored) {
        }

        // Applied after parsing, so every result, offline ones included, carries the URL and
        // status.
        result.setRequestDetails(url, status, exception);
        return result;
    }
}
