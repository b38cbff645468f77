package app.error;

import android.rpl.skillswallet.models.IAM;

/**
 * Extends Throwable, not Exception, so catch (Exception) misses it. serializedIam stays null if
 * serialization fails.
 */
public class IamErrorException extends Throwable {
    public String serializedIam;
    public IamErrorException(String s, Exception e, IAM iam) {
        super(s, e);

        // Keep a serialized copy of the IAM; serialization failures are ignored
        try {
            com.google.gson.Gson mapper = new com.google.gson.Gson();
            serializedIam = mapper.toJson(iam);
        } catch (Exception ignored) {
        }
    }
}
