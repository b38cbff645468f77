/*
 * Response to the CSCS member enrolment, holding only a success flag.
 */
package android.rpl.skillswallet.webservices;

public class EnrolCSCSMemberResponse {
    public boolean success;
}
