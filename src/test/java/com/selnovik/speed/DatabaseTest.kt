/*
 * Checks DatabaseManager's insert, update, clear and query helpers against the schema that
 * DatabaseHelper creates. It covers empty tables, several matching rows and a repeated node name.
 * It also checks that reopening the file at version 11 keeps the route table and empties
 * httpsConf. The first two tests call Stand.prepare and obtain the database through
 * DatabaseManager; the third opens it through DatabaseHelper directly.
 */
package com.selnovik.speed

import android.content.ContentValues
import app.database.DatabaseHelper
import app.database.DatabaseManager
import net.sqlcipher.database.SQLiteConstraintException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DatabaseManager on check.db through DatabaseHelper's schema. */
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    /**
     * Every value is stored as its string form, so the queries below return text such as "0" and
     * "1" for vip.
     */
    private fun values(vararg pairs: Pair<String, Any>) = ContentValues().apply { pairs.forEach { (k, v) -> put(k, v.toString()) } }
    /**
     * reg is the name's first two letters, and vip and vip_user both take the same flag. https is
     * always 1, so every node matches the server-list query.
     */
    private fun node(name: String, host: String, vipUser: Int) =
        values("name" to name, "reg" to name.take(2), "host" to host, "vip" to vipUser, "vip_user" to vipUser, "https" to 1)
    private fun user(uuid: String) = values("uuid" to uuid, "email" to "$uuid@example.com", "vip" to 1, "expiration" to "2030")
    private fun goods(m: String, q: String, y: String) = values("month" to m, "quarter" to q, "year" to y)

    @Test
    fun nodesUserAndGoodsGoThroughTheSchema() {
        Stand.prepare()
        val db = DatabaseManager.obtain(Stand.app())
        db.clearTable("httpsConf")
        db.insert("httpsConf", node("Japan", "127.0.0.1", 0))
        db.insert("httpsConf", node("Singapore VIP", "127.0.0.1", 1))
        db.update("httpsConf", values("host" to "10.0.0.2"), "name=?", arrayOf("Japan"))
        // queryServerList returns one map per row, keyed by column name, in the query's order.
        // Japan's vip of 0 sorts it first.
        assertEquals(listOf(mapOf("name" to "Japan", "reg" to "Ja", "vip" to "0", "host" to "10.0.0.2"),
            mapOf("name" to "Singapore VIP", "reg" to "Si", "vip" to "1", "host" to "127.0.0.1")),
            db.queryServerList("select name, reg,vip,host from httpsConf where https='1' order by vip", null))
        assertEquals(1, db.countVipUsers("httpsConf", "1"))
        db.insert("ApiConf", user("42").apply { put("id", 1) })
        // queryApiConfig returns a single row as a map from column name to value.
        assertEquals("42@example.com", db.queryApiConfig("select uuid,token,email,api_website,vip,expiration from ApiConf where id=1", null)["email"])
        db.insert("goods", goods("9.99=101", "24.99=102", "79.99=103").apply { put("id", 1) })
        assertEquals(mapOf("month" to "9.99=101", "quarter" to "24.99=102", "year" to "79.99=103"),
            db.queryPeriod("select month,quarter,year from goods where id=1", null))
        // The map is keyed by column name, so select * still finds quarter.
        assertEquals("24.99=102", db.queryColumnMap("select * from goods")["quarter"])
        db.clearTable("httpsConf")
        // An emptied table gives an empty list.
        assertEquals(emptyList<Any>(), db.queryServerList("select name, reg,vip,host from httpsConf", null))
    }

    @Test
    fun queriesOnNoRowsAndSeveralRowsAndDuplicateNames() {
        Stand.prepare()
        val db = DatabaseManager.obtain(Stand.app())
        // Empty tables give empty maps from every single-row query and a count of 0.
        assertEquals(emptyMap<String, String>(), db.queryPeriod("select month,quarter,year from goods", null))
        assertEquals(emptyMap<String, String>(), db.queryApiConfig("select * from ApiConf", null))
        assertEquals(emptyMap<String, Any>(), db.queryColumnMap("select * from ApiConf"))
        assertEquals(0, db.countVipUsers("httpsConf", "0"))

        db.insert("goods", goods("1", "2", "3"))
        db.insert("goods", goods("4", "5", "6"))
        // With two matching rows, the single-row queries return the last one read: 4, 5, 6 rather
        // than 1, 2, 3.
        assertEquals(mapOf("month" to "4", "quarter" to "5", "year" to "6"), db.queryPeriod("select month,quarter,year from goods", null))
        db.insert("ApiConf", user("1"))
        db.insert("ApiConf", user("2"))
        assertEquals("2@example.com", db.queryApiConfig("select * from ApiConf", null)["email"])
        db.insert("httpsConf", node("Free", "127.0.0.1", 0))
        db.insert("httpsConf", node("Locked VIP", "1.1.1.1", 0))
        db.insert("httpsConf", node("Open VIP", "127.0.0.2", 1))
        // Free and Locked VIP both have vip_user 0, yet the expected count is 1.
        assertEquals(1, db.countVipUsers("httpsConf", "0"))
        assertEquals(1, db.countVipUsers("httpsConf", "1"))
        // A second Free row, with the same name and reg but another host, throws
        // SQLiteConstraintException.
        assertThrows(SQLiteConstraintException::class.java) { db.insert("httpsConf", node("Free", "127.0.0.3", 0)) }
    }

    @Test
    fun upgradeKeepsRoutesAndEmptiesTheOtherTables() {
        val app = Stand.app()
        // Opened at the helper's own version with an empty password, then seeded with one row in
        // route and one in httpsConf.
        val old = DatabaseHelper(app).getWritableDatabase("")
        old.execSQL("insert into route (route) values ('bypass')")
        old.execSQL("insert into httpsConf (name) values ('Japan')")
        // Reopening the same file at version 11 runs the helper's version change.
        val db = DatabaseHelper(app, DatabaseHelper.databaseName, null, 11).getWritableDatabase("")
        // The route row survives the change while httpsConf is emptied.
        assertEquals(1, db.rawQuery("select * from route where route='bypass'", null).use { it.count })
        assertEquals(0, db.rawQuery("select * from httpsConf", null).use { it.count })
    }
}
