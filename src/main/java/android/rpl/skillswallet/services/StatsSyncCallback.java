/*
 * Singleton callback passed with each stats post; it forwards the result, with the request it
 * answers, to the shared IamStatsSync handler.
 */
package android.rpl.skillswallet.services;

import app.webservice.ResultStatus;
import app.webservice.WebServiceCallback;

final class StatsSyncCallback implements WebServiceCallback {

    public static final StatsSyncCallback INSTANCE = new StatsSyncCallback();

    @Override
    public final void onResult(String requestName, Object response, ResultStatus resultStatus, Object request, String errorMessage) {
        IamManager.statsSync.handleStatsResponse(response, resultStatus, request, errorMessage);
    }
}
