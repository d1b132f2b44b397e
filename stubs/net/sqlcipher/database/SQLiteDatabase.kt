// Stand-in for SQLCipher's SQLiteDatabase: its native library can't load on Robolectric, so this
// hands on to Android's own SQLite, without encryption.
package net.sqlcipher.database

import android.content.ContentValues
import android.content.Context
import net.sqlcipher.Cursor
import net.sqlcipher.WrappedCursor

class SQLiteDatabase internal constructor(private val db: android.database.sqlite.SQLiteDatabase) {
    interface CursorFactory

    companion object {
        /** Nothing to load: Android's SQLite is already there. */
        @JvmStatic
        fun loadLibs(context: Context) {}
    }

    val isOpen: Boolean
        get() = db.isOpen

    fun execSQL(sql: String) = db.execSQL(sql)

    fun rawQuery(sql: String, args: Array<String>?): Cursor = WrappedCursor(db.rawQuery(sql, args))

    fun insertOrThrow(table: String, nullColumnHack: String?, values: ContentValues): Long = try {
        db.insertOrThrow(table, nullColumnHack, values)
    } catch (e: android.database.sqlite.SQLiteConstraintException) {
        throw SQLiteConstraintException(e.message)
    }

    fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int = try {
        db.update(table, values, whereClause, whereArgs)
    } catch (e: android.database.sqlite.SQLiteConstraintException) {
        throw SQLiteConstraintException(e.message)
    }
}
