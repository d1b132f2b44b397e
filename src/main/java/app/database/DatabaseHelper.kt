/*
 * Defines the SQLCipher open helper for the encrypted file check.db at schema version 10. The
 * one-argument constructor loads the native SQLCipher libraries, onCreate builds six tables, and
 * onUpgrade drops five of them before rebuilding through onCreate, so those rows are lost on any
 * version change.
 */
package app.database

import android.content.Context
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteOpenHelper

class DatabaseHelper(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(context, name, factory, version) {

    companion object{
        const val databaseName = "check.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing file, which
         * empties the configuration tables.
         */
        const val version  = 10
    }
    constructor(context: Context):this(context, databaseName, null, DatabaseHelper.version){
        // loadLibs runs after the superclass is built but before any getWritableDatabase call,
        // which needs the native libraries.
        SQLiteDatabase.loadLibs(context)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS ssConf (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name VARCHAR NOT NULL UNIQUE, reg VARCHAR, host VARCHAR, port INTEGER, method VARCHAR, password VARCHAR, plugin VARCHAR, pluginOPTS VARCHAR, https VARCHAR, vip INTEGER DEFAULT 0,vip_user INTEGER DEFAULT 0)")
        db.execSQL("CREATE TABLE IF NOT EXISTS httpsConf (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name VARCHAR NOT NULL UNIQUE, reg VARCHAR, host VARCHAR, port INTEGER, method VARCHAR, password VARCHAR, plugin VARCHAR DEFAULT ft, pluginOPTS VARCHAR, https VARCHAR, vip INTEGER DEFAULT 0,vip_user INTEGER DEFAULT 0)")
        db.execSQL("CREATE TABLE IF NOT EXISTS wgConf (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name VARCHAR NOT NULL UNIQUE, reg VARCHAR, host TEXT, port INTEGER, method VARCHAR, password VARCHAR, plugin VARCHAR, pluginOPTS VARCHAR, https VARCHAR, vip INTEGER DEFAULT 0,vip_user INTEGER DEFAULT 0)")
        db.execSQL("CREATE TABLE IF NOT EXISTS ApiConf (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, uuid VARCHAR NOT NULL UNIQUE, token VARCHAR, username VARCHAR, email VARCHAR, website VARCHAR, api_website VARCHAR, expiration VARCHAR, last_login VARCHAR, vip INTEGER DEFAULT 0,vip_user INTEGER DEFAULT 0)")
        // month, quarter and year are each UNIQUE on their own, so no two rows may share any one
        // of these values.
        db.execSQL("CREATE TABLE IF NOT EXISTS goods (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, month VARCHAR NOT NULL UNIQUE, quarter VARCHAR NOT NULL UNIQUE, year VARCHAR NOT NULL UNIQUE )")
        db.execSQL("CREATE TABLE IF NOT EXISTS route (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, route VARCHAR NOT NULL UNIQUE )")
    }

    /**
     * oldVersion and newVersion are not read, so every version change takes the same path. route
     * is not dropped, so its rows are kept and CREATE TABLE IF NOT EXISTS leaves it as it is.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS ssConf")
        db.execSQL("DROP TABLE IF EXISTS httpsConf")
        db.execSQL("DROP TABLE IF EXISTS wgConf")
        db.execSQL("DROP TABLE IF EXISTS ApiConf")
        db.execSQL("DROP TABLE IF EXISTS goods")
        onCreate(db)

    }
}
