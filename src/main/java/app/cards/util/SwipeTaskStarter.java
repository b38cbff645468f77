package app.cards.util;

import android.content.Context;
import android.content.Intent;
import android.rpl.skillswallet.backgroundservices.SwipeRefreshTask;

/**
 * Starts the first pass of SwipeRefreshTask, which fetches the swipes from the server.
 */
public class SwipeTaskStarter {
    public static void start(Context context) {
        Intent intent = new Intent(context, SwipeRefreshTask.class);
        intent.putExtra("SwipeRefreshTaskExtra_TaskName", "GetSwipes");
        SwipeRefreshTask.enqueue(context, intent);
    }
}
