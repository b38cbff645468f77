/*
 * Singleton Callable that IamStatsSync.syncStats runs on an io thread; each call posts pending
 * stats and returns Unit.
 */
package android.rpl.skillswallet.services;

import java.util.concurrent.Callable;

final class StatsSyncTask implements Callable {

    public static final StatsSyncTask INSTANCE = new StatsSyncTask();

    public final void runSync() {
        IamManager.statsSync.postPendingStats();
    }

    @Override
    public Object call() {
        runSync();
        return kotlin.Unit.INSTANCE;
    }
}
