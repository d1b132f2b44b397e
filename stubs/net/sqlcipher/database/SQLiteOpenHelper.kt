// Stand-in for SQLCipher's SQLiteOpenHelper: opens the file through Android's SQLiteOpenHelper;
// the passphrase is accepted and not used.
package net.sqlcipher.database

import android.content.Context

abstract class SQLiteOpenHelper(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) {
    /**
     * The factory argument is ignored here, whereas SQLCipher's helper opens its databases with
     * the CursorFactory it is given.
     */
    private val helper = object : android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
        override fun onCreate(db: android.database.sqlite.SQLiteDatabase) =
            this@SQLiteOpenHelper.onCreate(SQLiteDatabase(db))

        override fun onUpgrade(db: android.database.sqlite.SQLiteDatabase, oldVersion: Int, newVersion: Int) =
            this@SQLiteOpenHelper.onUpgrade(SQLiteDatabase(db), oldVersion, newVersion)
    }

    abstract fun onCreate(db: SQLiteDatabase)

    abstract fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)

    fun getWritableDatabase(password: String): SQLiteDatabase = SQLiteDatabase(helper.writableDatabase)
}
