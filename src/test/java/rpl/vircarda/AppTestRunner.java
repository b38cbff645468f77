package rpl.vircarda;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import stubserver.StubServer;

/**
 * Runs each test against a fresh stand-in server on one loopback port and lets the app's Loader
 * reach the native stand-in: Loader is loaded once outside the sandboxes (a JNI library binds to
 * one class loader only), so Robolectric does not replace its native methods.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public static StubServer server;

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("android.rpl.skillswallet.services.Loader")
                .doNotAcquirePackage("stubserver")
                .doNotAcquireClass(AppTestRunner.class.getName())
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        int port = 0;
        if (server != null) {
            port = Integer.parseInt(server.baseUrl().replaceAll(".*:(\\d+)/$", "$1"));
            server.stop();
        }
        server = StubServer.start(port);
        System.setProperty("VIRCARDA_SERVER_URL", server.baseUrl());
        System.setProperty("VIRCARDA_API_KEY", server.apiKey());
        System.setProperty("VIRCARDA_CARD_KEY", server.publicKeyBase64());
        System.setProperty("VIRCARDA_DB_PASSPHRASE", "test-passphrase");
        // Static state outlives the test's application: drop the app's database singleton so each app opens
        // its own database, FileProvider's roots, which name the previous app's folders, and the local
        // broadcast manager, whose receivers (an earlier test's dashboard) would start work in this test.
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        Field instance = field(loader, "app.database.DatabaseManager", "instance");
        Object old = instance.get(null), db = old == null ? null : field(loader, "app.database.DatabaseManager", "database").get(old);
        // Work an earlier test left running (an account save on an Rx thread, say) may hold the old database: let it
        // close there, or its close would land on the new singleton's count and close the database under this test.
        long end = System.currentTimeMillis() + 20000;
        while (old != null && inUse(loader, old) && System.currentTimeMillis() < end) Thread.sleep(10);
        if (db != null) db.getClass().getMethod("close").invoke(db);
        instance.set(null, null);
        ((Map<?, ?>) field(loader, "androidx.core.content.FileProvider", "sCache").get(null)).clear();
        field(loader, "androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance").set(null, null);
        loader.loadClass(Jobs.class.getName()).getMethod("reset").invoke(null);
        // Robolectric's legacy graphics write a card render as a ~1.8 MB "PNG" (a few KB on a device): widen
        // the 2 MB cursor window so a card row with its renders still fits.
        field(loader, "android.database.CursorWindow", "sCursorWindowSize").set(null, 16 * 1024 * 1024);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    private static boolean inUse(ClassLoader loader, Object databaseManager) throws ReflectiveOperationException {
        synchronized (databaseManager) {
            return field(loader, "app.database.DatabaseManager", "referenceCount").getInt(databaseManager) > 0;
        }
    }

    private static Field field(ClassLoader loader, String type, String name) throws ReflectiveOperationException {
        Field field = loader.loadClass(type).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
