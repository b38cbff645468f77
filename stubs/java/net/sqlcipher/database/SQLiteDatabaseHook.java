// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook: called around opening a database by the
// SQLiteOpenHelper stand-in (preKey, then postKey; no key is set between them).
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
