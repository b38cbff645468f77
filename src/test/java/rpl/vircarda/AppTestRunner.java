package rpl.vircarda;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
        // The app's database singleton outlives the test's application: drop it so each app opens its own database.
        Class<?> manager = sandbox.getRobolectricClassLoader().loadClass("app.database.DatabaseManager");
        Field instance = manager.getDeclaredField("instance"), database = manager.getDeclaredField("database");
        instance.setAccessible(true);
        database.setAccessible(true);
        Object old = instance.get(null), db = old == null ? null : database.get(old);
        if (db != null) db.getClass().getMethod("close").invoke(db);
        instance.set(null, null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
