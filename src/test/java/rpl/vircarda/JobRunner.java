package rpl.vircarda;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;

/**
 * Robolectric's JobScheduler keeps jobs but drops their work, so this shadow runs each enqueued
 * JobIntentService work item as the system would: a created service handling it on a worker thread.
 */
@Implements(JobIntentService.class)
public class JobRunner {
    @Implementation
    protected static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Class<?> type = Class.forName(component.getClassName());
                JobIntentService service = (JobIntentService) Robolectric.buildService(type.asSubclass(JobIntentService.class), work).create().get();
                Method handle = type.getDeclaredMethod("onHandleWork", Intent.class);
                handle.setAccessible(true);
                new Thread(() -> {
                    try {
                        handle.invoke(service, work);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }).start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
