// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteStatement: the members the app calls, handed on to
// Android's own android.database.sqlite.SQLiteStatement.
package net.sqlcipher.database;

public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public long simpleQueryForLong() {
        return statement.simpleQueryForLong();
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void close() {
        statement.close();
    }
}
