/*
 * Record of joining a scheme, with its date and scheme number.
 */
package android.rpl.skillswallet.models;

import java.util.Date;

public class SchemeEnrolment {

    public int _id;
    public int SchemeID;
    public Date EnrolmentDate;
    public String SchemeNumber;
}
