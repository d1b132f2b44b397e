/*
 * Tests three pieces without any screen. The first is NodeManager.saveNodes on hand-built JSON
 * replies, read back from httpsConf. The second is NodeSwitcher.applySelectedNode's choice for the
 * Optimal node setting, read back from sh.conf. The third is reply decryption in NodeManager and
 * Xxtea against ApiServer.encrypt. Tests that touch the database call Stand.prepare and set
 * NodeManager.appContext before making a NodeManager.
 */
package com.selnovik.speed

import app.account.Xxtea
import app.connection.NodeSwitcher
import app.proxy.node.NodeManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.ApiServer
import java.io.File
import java.util.Base64

/** NodeManager's rules for saving a node reply, the XXTEA reply decoding, and NodeSwitcher's choice for the default node. */
@RunWith(RobolectricTestRunner::class)
class NodeRulesTest {
    /**
     * One reply object; per the rows below, a node_conf of "c.com:tc.com:30:m3:p3" gives host
     * c.com, port 30 and pluginOPTS host=tc.com;tls, and a flag of jp.png gives reg jp.
     */
    private fun node(name: String, vip: String, conf: String, flag: String = "us.png", type: String = "HTTPS") =
        """{"node_type":"$type","node_name":"$name","flag":"$flag","vip":"$vip","node_conf":"$conf"}"""

    private fun rows() = rows("select name, reg, host, port, pluginOPTS, vip, vip_user from httpsConf order by name")

    @Test
    fun saveNodesStoresFreeVipLockedAndRepeatedNodes() {
        Stand.prepare()
        NodeManager.appContext = Stand.app()
        val manager = NodeManager()
        manager.saveNodes("[" + listOf(node("Free", "0", "a.com:ta.com:10:m1:p1"), node("Vip", "1", "b.com:tb.com:20:m2:p2", "sg.png"),
            node("Locked", "1", "", "de.png"), node("Free", "0", "c.com:tc.com:30:m3:p3", "jp.png"),
            node("Wire", "0", "d.com:td.com:40:m4:p4", type = "WG")).joinToString(",") + "]")
        assertEquals(listOf("Free|jp|c.com|30|host=tc.com;tls|0|0", "Locked|de|1.1.1.1|44||1|0", "Vip|sg|b.com|20|host=tb.com;tls|1|1"), rows())

        // a reply that breaks off: the table is cleared, the nodes before the fault stay
        manager.saveNodes("[" + node("Kept", "0", "e.com:te.com:50:m5:p5") + """,{"node_type":"HTTPS"}]""")
        assertEquals(listOf("Kept|us|e.com|50|host=te.com;tls|0|0"), rows())
        // A reply that is not JSON leaves the table empty.
        manager.saveNodes("not json")
        assertEquals(emptyList<String>(), rows())
    }

    @Test
    fun optimalNodeIsTheFirstInTheListsOrderThatTheAccountMayUse() {
        Stand.prepare()
        NodeManager.appContext = Stand.app()
        Stand.app().getSharedPreferences("user", 0).edit().putString("selectNode", "Optimal node").commit()
        val locked = node("Locked", "1", "")
        val vip = node("Vip", "1", "b.com:tb.com:20:m2:p2")
        // With a free node anywhere in the list, its host a.com is written; with only the locked
        // and VIP nodes, the VIP node's b.com is written, and the locked node is skipped in both
        // cases.
        for ((nodes, server) in listOf(listOf(locked, vip, node("Free", "0", "a.com:ta.com:10:m1:p1")) to "a.com", listOf(locked, vip) to "b.com")) {
            NodeManager().saveNodes(nodes.joinToString(",", "[", "]"))
            NodeSwitcher(Stand.app()).applySelectedNode()
            assertEquals(server, JSONObject(File(Stand.app().noBackupFilesDir, "sh.conf").readText()).getString("server"))
        }
    }

    @Test
    fun replyOfAnyLengthDecryptsWithTheTokenKeyOnly() {
        val key = "YOUR_KEY_PREFIXtokenYOUR_KEY_SUFFIX"
        // Texts of several byte lengths, one with non-ASCII letters, so the UTF-8 byte count
        // differs from the character count.
        for (text in listOf("[1]", "[1,2]", "[\"ab\"]", "[\"abc\"]", "[\"Tōkyō\",\"x\"]")) {
            val reply = Base64.getEncoder().encodeToString(ApiServer.encrypt(text.toByteArray(), key.toByteArray()))
            assertEquals(text, NodeManager().decrypt(reply, key))
            assertEquals(text, Xxtea.decryptToString(reply, key.toByteArray()))
            // A key that differs only in its middle part must not give the text back.
            assertNotEquals(text, NodeManager().decrypt(reply, "YOUR_KEY_PREFIXotherYOUR_KEY_SUFFIX"))
        }
    }
}
