/*
 * Wraps one encrypted SQLCipher database behind a lazily created process-wide instance. obtain
 * builds a DatabaseManager on its first call, and that manager's init opens the database through
 * DatabaseHelper; later calls return the same object. Every query and write method first checks
 * that the database is still open and throws RuntimeException if it is not. The read methods go
 * through rawQuery and turn cursor rows into string maps, closing the cursor themselves. insert
 * and update hand ContentValues straight to the database.
 */
package app.database

import android.content.ContentValues
import android.content.Context
import app.proxy.node.AppLabel
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

/**
 * 数据库
 * */

class DatabaseManager(context: Context) {

    /**
     * lateinit, but init assigns it, so it is set once construction finishes.
     */
    lateinit var database: SQLiteDatabase

    init {
        // Writes the shared companion helper, so each new DatabaseManager replaces the one before
        // it.
        helper = DatabaseHelper(context)
        // SQLCipher opens the file with AppLabel.getLabel() as the passphrase. An existing database
        // only opens if this is the same value it was created with.
        database = helper.getWritableDatabase(AppLabel.getLabel())
    }

    companion object {
        private var instance: DatabaseManager? = null

        /**
         * Shared by all instances and assigned from init, not from obtain.
         */
        private lateinit var helper: DatabaseHelper

        fun getInstance(): DatabaseManager? {
            return DatabaseManager.instance
        }

        /**
         * Not synchronized; passing null makes the next obtain build and open a fresh manager.
         */
        fun setInstance(instance: DatabaseManager?) {
            DatabaseManager.instance = instance
        }

        //获取数据库管理对象
        @Synchronized
        fun obtain(context: Context?):DatabaseManager{
            // Synchronized so two threads cannot both see null and build two managers. context is
            // checked only when no instance exists yet, so later calls may pass null.
            if(getInstance() == null){
                if(context == null){
                    throw RuntimeException("NullContextException")
                }
                setInstance(DatabaseManager(context))
            }
            return getInstance()!!
        }

    }


    /**
     * 清空表
     */
     fun clearTable(tableName: String){
        if(database.isOpen){
            // Deletes every row but keeps the table. tableName goes into the SQL text as given, so
            // it must be a plain table name.
            this.execSql("delete from $tableName")
        }else{
            throw  RuntimeException("The DataBase has already closed")
        }

    }

    /**
     * 执行SQL语句
     * @param statement
     */
    fun execSql(statement: String){
        if(database.isOpen){
            database.execSQL(statement)
        }else{
            throw  RuntimeException("The DataBase has already closed")
        }
    }

    /**
     * 询问vip用户情况
     * @param tableName
     * @param which
     * @return
     */
    fun  countVipUsers(tableName: String ,which: String):Int{
       var count = 0
        if (database.isOpen){
            // Counts rows whose vip_user equals which, leaving out rows with that one host value.
            // The count is read only after moveToFirst succeeds, so an empty result gives 0, and
            // three matching rows give 3.
            val cursor = this.rawQuery("select * from $tableName where host != '1.1.1.1' and vip_user = ?", arrayOf<String>(which))
            if(cursor != null && cursor.moveToFirst()){
                count = cursor.count
            }
            cursor?.close()

        }else{
            throw  RuntimeException("The DataBase has already closed")
        }
        return count
    }

    /**
     * 查询 month、quarter、year 字段
     * @param rawSql
     * @param arguments
     * @return
     */
    fun queryPeriod(rawSql: String, arguments: Array<String>?):HashMap<String,String>{
        val map =  HashMap<String,String>()
        if(database.isOpen){
            val cursor = this.rawQuery(rawSql ,arguments)
            if (cursor != null && cursor.count > 0){
                // Each row overwrites the same three keys, so with several rows the map holds the
                // last row's values. No rows gives an empty map.
                while (cursor.moveToNext()){
                    val month = cursor.getString(cursor.getColumnIndex("month"))
                    val quarter = cursor.getString(cursor.getColumnIndex("quarter"))
                    val year = cursor.getString(cursor.getColumnIndex("year"))
                    map["month"] = month
                    map["quarter"] = quarter
                    map["year"] = year
                }
                cursor.close()
            } else cursor?.close()

        }else{
                 throw  RuntimeException("\u6570\u636e\u5e93\u5df2\u7ecf\u5173\u95ed\uff01")
        }
        return map

    }

    /**
     * 查询服务器列表
     * @param sql
     * @param selectionArgs
     * @return
     */
    fun queryServerList(sql:String, selectionArgs: Array<String>?):MutableList<Map<String, String>>{
        val serverList = ArrayList<Map<String, String>>()
        if (database.isOpen){
            val cursor = this.rawQuery(sql, selectionArgs)
            if (cursor != null && cursor.count > 0){
                while (cursor.moveToNext()){
                    // A new map for each row, so the list keeps one entry per row in cursor order.
                    val map =  HashMap<String,String>()
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val reg = cursor.getString(cursor.getColumnIndex("reg"))
                    val vip =  cursor.getString(cursor.getColumnIndex("vip"))
                    val host = cursor.getString(cursor.getColumnIndex("host"))
                    map["name"] = name
                    map["reg"] = reg
                    map["vip"] = vip
                    map["host"] = host
                    serverList.add(map)
                }
                cursor.close()
                return serverList
            } else cursor?.close()
        }else{
            throw  RuntimeException("The database has already closed!")
        }
        // Reached only when the query returned no rows, giving an empty list.
        return serverList
    }

    fun queryColumnMap(sql: String):Map<String,Any>{
        val map = HashMap<String,Any>()
        if (database.isOpen){
            val cursor = this.rawQuery(sql,null)
            if(cursor != null && cursor.count > 0){
                while (cursor.moveToNext()){
                    // Keys are column names, so a later row overwrites an earlier one: rows (a=1)
                    // then (a=2) leave a mapped to 2.
                    for (i in 0 until cursor.columnCount) {
                        val column = cursor.getColumnName(i)
                        val result = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(i)))
                        map.put(column,result)
                    }
                }
                cursor.close()
            } else cursor?.close()
        }else{
            throw RuntimeException("The database has already closed!")
        }
        return map
    }

    fun queryApiConfig(sql: String,selectionArgs: Array<String>?):HashMap<String,String>{
        val tempMap = HashMap<String,String>()
        if(database.isOpen){
            val cursor = this.rawQuery(sql, selectionArgs)
            if(cursor != null && cursor.count > 0){
                // As in queryPeriod, the last row's values win.
                while (cursor.moveToNext()){
                    val uuid = cursor.getString(cursor.getColumnIndex("uuid"))
                    val token = cursor.getString(cursor.getColumnIndex("token"))
                    val email = cursor.getString(cursor.getColumnIndex("email"))
                    val apiWebsite = cursor.getString(cursor.getColumnIndex("api_website"))
                    val vip = cursor.getString(cursor.getColumnIndex("vip"))
                    val expiration = cursor.getString(cursor.getColumnIndex("expiration"))
                    tempMap["uuid"] = uuid
                    tempMap["token"] = token
                    tempMap["email"] = email
                    tempMap["api_website"] = apiWebsite
                    tempMap["vip"] = vip
                    tempMap["expiration"] = expiration
                }
                cursor.close()
            } else cursor?.close()

        }else{
            throw RuntimeException("\u6570\u636e\u5e93\u5df2\u7ecf\u5173\u95ed\uff01")
        }

        return tempMap
    }

    // 插入数据
    fun  insert(tableName:String,contentValues: ContentValues):Long{
        if(database.isOpen){
            // insertOrThrow returns the new row id. On failure it throws SQLException instead of
            // returning -1, for example on a duplicate value in a UNIQUE column.
            return database.insertOrThrow(tableName,null,contentValues)
        }else{
            throw  RuntimeException("The DataBase has already closed")
        }
    }

    fun rawQuery(
        sql: String,
        selectionArgs: Array<String>?
    ): Cursor {
        if(database.isOpen){
            // Returns an open cursor that the caller must close.
            return   database.rawQuery(sql,selectionArgs)
        }else{
            throw  RuntimeException("The DataBase has already closed")
        }
    }

    fun update(
        tableName: String,
        contentValues: ContentValues,
        whereClause: String,
        whereArgs: Array<String>?
    ): Int {
        if(database.isOpen){
            // Returns the number of rows changed.
            return  database.update(tableName,contentValues,whereClause,whereArgs)
        }else{
            throw  RuntimeException("The DataBase has already closed")
        }
    }
}
