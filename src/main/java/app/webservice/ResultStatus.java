/*
 * Outcome of a web service call, as set by WebServiceTask.
 */
package app.webservice;

public enum ResultStatus {
    OFFLINE,
    SUCCESS,
    FAILED,
    UNAUTHORISED,
    BAD_REQUEST
}
