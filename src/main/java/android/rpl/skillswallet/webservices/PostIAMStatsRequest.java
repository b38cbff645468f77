/*
 * Immutable request that sends a list of in-app message stats; the list reference is stored, not
 * copied.
 */
package android.rpl.skillswallet.webservices;

import android.rpl.skillswallet.models.IAMStat;

import java.util.List;

public final class PostIAMStatsRequest {
    public final List<IAMStat> iamStats;

    public PostIAMStatsRequest(List<IAMStat> _stats) {
        this.iamStats = _stats;
    }//constructor
}
