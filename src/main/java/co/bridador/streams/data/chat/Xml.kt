package co.bridador.streams.data.chat

import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/** The little XML the chat needs: escaping for stanzas, and a tree of a BOSH response body. */
object Xml {
    fun escape(s: String): String = buildString(s.length) {
        for (c in s) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '\'' -> append("&apos;")
            '"' -> append("&quot;")
            else -> append(c)
        }
    }

    /** Parses [xml] into its root element. Namespace processing is off, so names keep their prefix. */
    fun parse(xml: String): XmlNode {
        try {
            val p = XmlPullParserFactory.newInstance().newPullParser()
            p.setInput(StringReader(xml))
            val open = ArrayDeque<XmlNode>()
            var root: XmlNode? = null
            while (true) {
                when (p.next()) {
                    XmlPullParser.START_TAG -> {
                        val node = XmlNode(p.name, (0 until p.attributeCount).associate { p.getAttributeName(it) to p.getAttributeValue(it) })
                        open.lastOrNull()?.children?.add(node) ?: run { root = node }
                        open.addLast(node)
                    }
                    XmlPullParser.TEXT -> open.lastOrNull()?.let { it.text += p.text }
                    XmlPullParser.END_TAG -> open.removeLast()
                    XmlPullParser.END_DOCUMENT -> return root ?: throw XmlException("Empty chat response.")
                }
            }
        } catch (e: XmlException) {
            throw e
        } catch (e: Exception) {
            throw XmlException("Bad chat response: ${e.message}", e)
        }
    }
}
