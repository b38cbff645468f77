/*
 * Reports a failed web service call and keeps the underlying exception in a public field.
 */
package app.webservice;

public class WebServiceException extends Exception {

    public Exception cause;

    public WebServiceException(String message, Exception cause) {
        super(message, cause);

        this.cause = cause;
    }
}
