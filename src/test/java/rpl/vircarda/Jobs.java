package rpl.vircarda;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Keeps the work the app enqueues on its JobIntentServices (Robolectric's JobScheduler drops it) and
 * runs it as the system would: onHandleWork of a new service instance, on a worker thread.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final List<Intent> queue = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        queue.add(new Intent(work.getIntent()).setComponent(job.getService()));
        return super.enqueue(job, work);
    }

    /** Called before each test by AppTestRunner: work left by an earlier test is dropped. */
    public static void reset() {
        queue.clear();
    }

    /** Runs the next enqueued work item and returns its service's simple name. */
    static String runNext() throws Exception {
        TestEnv.waitFor("work to be enqueued", () -> !queue.isEmpty());
        return run(queue.remove(0));
    }

    /** Runs enqueued work as the app enqueues it, as the system would, until the condition holds. */
    static void runUntil(String what, BooleanSupplier done) {
        TestEnv.waitFor(what, () -> {
            if (!queue.isEmpty()) {
                try {
                    run(queue.remove(0));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            return done.getAsBoolean();
        });
    }

    private static String run(Intent work) throws Exception {
        Class<? extends JobIntentService> type = Class.forName(work.getComponent().getClassName()).asSubclass(JobIntentService.class);
        JobIntentService service = Robolectric.buildService(type).create().get();
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                onHandleWork.invoke(service, work);
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        worker.start();
        TestEnv.waitFor(type.getSimpleName() + " to handle its work", () -> !worker.isAlive());
        if (failure[0] != null) throw new AssertionError(failure[0]);
        return type.getSimpleName();
    }

    static boolean idle() {
        return queue.isEmpty();
    }

    /** Collects the local broadcasts with these actions. */
    static List<Intent> listen(String... actions) {
        List<Intent> received = Collections.synchronizedList(new ArrayList<>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
