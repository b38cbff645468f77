/*
 * Region list reply built on BaseHttpResponse; the constructor only forwards the raw response
 * string, status code and message to the base class.
 */
package android.rpl.skillswallet.webservices;

import android.rpl.skillswallet.webservices.okhttp.BaseHttpResponse;

import java.util.List;

public class GetRegionInfoResponse extends BaseHttpResponse {
	public List<VircardaServerInfo> regionList;

	public GetRegionInfoResponse(String responseString, int responseCode, String responseMessage) {
		super(responseString, responseCode, responseMessage);
	}
}
