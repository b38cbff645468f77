/*
 * BaseHttpResponse whose only extra field is a click action; the constructor only forwards the
 * response string, code and message to the base.
 */
package android.rpl.skillswallet.webservices;

import android.rpl.skillswallet.models.ButtonNotificationClickAction;
import android.rpl.skillswallet.webservices.okhttp.BaseHttpResponse;

public class SendResultEmptyResponse extends BaseHttpResponse {
	public ButtonNotificationClickAction clickAction;

	public SendResultEmptyResponse(String responseString, int responseCode, String responseMessage) {
		super(responseString, responseCode, responseMessage);
	}
}
