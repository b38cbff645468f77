package app.database;

import app.storage.facade.CardUpdater;

import android.content.Context;
import android.rpl.skillswallet.services.Loader;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import timber.log.Timber;

public class DatabaseManager
{
    private static DatabaseManager instance;
    /**
     * The helper and context are static and set once by initializeInstance; recreateHelper
     * replaces the helper for all later opens.
     */
    private static SQLiteOpenHelper helper;
    private static Context appContext;
    private SQLiteDatabase database;
    private int referenceCount;

    private void recreateHelper()
    {
        // Re-create the helper with a hook that applies the SQLCipher licence, then retry opening
        helper = new HceDatabaseHelper(appContext, new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase sqLiteDatabase)
            {
                String apply_key_with_license = String.format("PRAGMA cipher_license = '%s';", "SQLCIPHER_LICENSE_KEY_PLACEHOLDER");
                Timber.tag("DBInstMan").d("Applying SQLCipher 4.5.3 commercial version licence key ...");
                sqLiteDatabase.rawExecSQL(apply_key_with_license);
            }

            @Override
            public void postKey(SQLiteDatabase sqLiteDatabase) {
            }
        });

        Timber.tag("DBInstMan").d("Retrying getWritableDatabase after migration...");
        // Unlike in reopenDatabase, an exception here is not caught and propagates to the caller
        // of openDatabase.
        database = helper.getWritableDatabase(Loader.fetchNativeString());
        Timber.tag("DBInstMan").d("getWritableDatabase was successful.");
    }

    /**
     * Initialize the singleton instance with a context
     *
     * @param context Application context
     */
    public static synchronized void initializeInstance(Context context, SQLiteOpenHelper helper)
    {
        // Later calls are ignored, so the first helper and context are kept.
        if (instance == null)
        {
            instance = new DatabaseManager();
            DatabaseManager.helper = helper;
            appContext = context;
        }
    }

    public static synchronized DatabaseManager getInstance()
    {
        if (instance == null) {
            throw new IllegalStateException(CardUpdater.class.getSimpleName() + " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    private void reopenDatabase()
    {
        // On failure, fall back to re-creating the helper
        try {
            database = helper.getWritableDatabase(Loader.fetchNativeString());
        } catch (Exception e) {
            Timber.tag("DBInstMan").d("Error opening db...");
            recreateHelper();
        }
    }

    public synchronized void closeDatabase() {
        // The handle closes only when the last opener releases it; e.g. two opens and one close
        // leave it open.
        if (--referenceCount == 0) {
            if (database != null) {
                database.close();
            }
        }
    }

    public synchronized SQLiteDatabase openDatabase()
    {
        referenceCount++;

        // Reopens on the first reference or when the handle is closed or was never created;
        // foreign key enforcement is a per-connection SQLite setting, so it is applied again after
        // each reopen.
        if (referenceCount == 1 || database == null || !database.isOpen())
        {
            reopenDatabase();
            database.execSQL("PRAGMA foreign_keys=ON;");
        }
        return database;
    }
}
