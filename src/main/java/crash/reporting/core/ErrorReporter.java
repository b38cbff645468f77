package crash.reporting.core;

import com.raygun.raygun4android.RaygunClient;

import java.util.List;
import java.util.Map;

/**
 * Sends handled errors to the crash-reporting client. The method names are the ones the callers
 * use; each sends the throwable, with tags and custom data where given.
 */
public class ErrorReporter {
    public static void report(Throwable throwable) {
        RaygunClient.send(throwable);
    }

    public static void trackError(Throwable throwable) {
        report(throwable);
    }

    public static void reportException(Throwable throwable) {
        report(throwable);
    }

    public static void logException(Throwable throwable) {
        report(throwable);
    }

    public static void trackErrorWithProperties(Throwable throwable, List<String> tags, Map<String, String> properties) {
        RaygunClient.send(throwable, tags, properties);
    }
}
