/*
 * Gson-mapped attachment of an in-app message. The boxed flags stay null, not false, when their
 * keys are absent.
 */
package android.rpl.skillswallet.models;

import com.google.gson.annotations.SerializedName;

public class InAppMessageAttachment {
    @SerializedName("uri")
    public String uri;

    @SerializedName("trusted")
    public Boolean trusted;

    @SerializedName("isAttachment")
    public Boolean isAttachment;

    @SerializedName("name")
    public String friendlyDisplayName;
}
