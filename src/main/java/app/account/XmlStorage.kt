/*
 * Stores one user name and password pair in the private file ft.xml as a small XML document and
 * reads it back into two text fields. saveCredentials replaces the whole file each time, and
 * loadCredentials needs a prior save, since openFileInput throws when the file does not exist.
 */
package app.account

import android.content.Context
import android.util.Xml
import android.widget.EditText
import org.xmlpull.v1.XmlPullParser

object XmlStorage {

    fun loadCredentials(context: Context, user: EditText, pwd: EditText) {
        val result = HashMap<String, String>()
        val pullParser = Xml.newPullParser()
        val input = context.openFileInput("ft.xml")
        pullParser.setInput(input, "utf-8")

        var eventType = pullParser.eventType
        // Walks every parser event; each user or pwd start tag fills its field with the tag's
        // text, so tag order does not matter and with repeated tags the last one wins.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> if (pullParser.name == "user") {
                    user.setText(pullParser.nextText())
                } else if (pullParser.name == "pwd") {
                    pwd.setText(pullParser.nextText())
                }
            }
            eventType = pullParser.next()
        }
        input.close()
    }

    fun saveCredentials(context: Context, user: String, pwd: String) {
        val serializer = Xml.newSerializer()
        val output = context.openFileOutput("ft.xml", Context.MODE_PRIVATE)
        serializer.setOutput(output, "utf-8")
        serializer.startDocument("utf-8", true)
        serializer.startTag(null, "map")

        // Writing pwd before user is fine because the reader matches tags by name, not position.
        serializer.startTag(null, "pwd")
        serializer.text(pwd)
        serializer.endTag(null, "pwd")

        serializer.startTag(null, "user")
        serializer.text(user)
        serializer.endTag(null, "user")

        serializer.endTag(null, "map")
        serializer.endDocument()
        output.close()
    }

}
