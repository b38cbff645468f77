package android.rpl.skillswallet.webservices.okhttp;

/**
 * Base of the responses returned by HttpRequest. The fields are transient so that Gson, which
 * fills the subclass from the response body, leaves them alone.
 */
public class BaseHttpResponse {

    private transient String responseString;
    private transient int responseCode;
    private transient String responseMessage;
    private transient String url;
    private transient Exception httpException;
    private transient enumHttpResponseStatus httpResponseStatus;

    public BaseHttpResponse(String responseString, int responseCode, String responseMessage) {
        this.responseString = responseString;
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    /**
     * Set by HttpRequest once the call has ended.
     */
    void setRequestDetails(String url, enumHttpResponseStatus status, Exception exception) {
        this.url = url;
        this.httpResponseStatus = status;
        this.httpException = exception;
    }

    public boolean isHTTPSuccess() {
        return httpResponseStatus == enumHttpResponseStatus.SUCCESS;
    }

    public boolean isOffline() {
        return httpResponseStatus == enumHttpResponseStatus.OFFLINE;
    }

    public enumHttpResponseStatus getHttpResponseStatus() {
        return httpResponseStatus;
    }

    public Exception getHttpException() {
        return httpException;
    }

    /**
     * For example "HTTP_ERROR 404 Not Found".
     */
    public String getHTTPResponseShortMessage() {
        return httpResponseStatus + " " + responseCode + " " + responseMessage;
    }

    public String getHTTPResponseDetailedMessage() {
        return getHTTPResponseShortMessage() + " url=[" + url + "] exception=[" + httpException + "] body=[" + responseString + "]";
    }
}
