/*
 * Runs one web service request off the main thread through WebServiceClient and maps the HTTP
 * response code to a ResultStatus. The result goes to the callback on the main thread in
 * onPostExecute. Requests are POSTs unless switchToGet is called before execution.
 * setAuthorization likewise replaces the token passed to the constructor.
 */
package app.webservice;

import android.os.AsyncTask;

public class WebServiceTask extends AsyncTask<String, Integer, String> {

    private boolean usePost = true;
    private WebServiceCallback callback;
    private String requestId;
    private String url;
    private Object requestBody;
    private String errorMessage;
    private Object result;
    private Class responseType;
    private ResultStatus status;
    private int responseCode = 0;
    private String authorization;

    public WebServiceTask(String requestId, String url, Object requestBody,
            Class responseType, WebServiceCallback callback, String bearerToken){
        this.requestId = requestId;
        this.url = url;
        this.requestBody = requestBody;
        this.responseType = responseType;
        this.callback = callback;
        this.authorization = bearerToken;
    }

    @Override
    protected String doInBackground(String... strings) {
        result = null;

        WebServiceClient client = new WebServiceClient();

        try {
            result = client.sendRequest(url, requestBody, responseType, usePost, authorization);

            responseCode = client.lastResponseCode;

            // Any 2xx code counts as success; for example, 204 gives SUCCESS, while 302 or 500
            // fall through to FAILED.
            if(responseCode >= 200 && responseCode <= 299){
                status = ResultStatus.SUCCESS;
            } else if(responseCode == 400) {
                status = ResultStatus.BAD_REQUEST;
            } else if(responseCode == 401) {
                status = ResultStatus.UNAUTHORISED;
            }
            else {
                status = ResultStatus.FAILED;
            }
        } catch(WebServiceException wse) {

            String innerExceptionMessage = null;

            if(wse.cause != null){
                innerExceptionMessage = wse.cause.getMessage();
            }

            // For example, the message "Error calling web service" with a cause message "timeout"
            // gives "Error calling web service. Inner Exception=[timeout]", and result stays null.
            errorMessage = wse.getMessage() + (innerExceptionMessage == null ? "" :
                    (". Inner Exception=[" + innerExceptionMessage + "]"));


            status = ResultStatus.FAILED;
        }

        // The return value is unused; onPostExecute reads the fields set here instead.
        return null;
    }

    public WebServiceCallback getCallback() {
        return callback;
    }

    public Object getRequestBody() {
        return requestBody;
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    protected void onPostExecute(String s) {
        // errorMessage is set only when an exception is thrown, so it is null for any completed
        // HTTP call, including 400 and 401.
        callback.onResult(requestId, result, status, requestBody, errorMessage);
    }

    public void switchToGet(){
        this.usePost = false;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }
}
