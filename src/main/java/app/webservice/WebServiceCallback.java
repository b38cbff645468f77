/*
 * Receives a finished request's result, status, original body and any error message.
 */
package app.webservice;

public interface WebServiceCallback {
    void onResult(String requestId, Object result, ResultStatus status,
                  Object requestParams, String errorMessage);
}
