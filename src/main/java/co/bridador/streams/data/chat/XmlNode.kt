package co.bridador.streams.data.chat

/**
 * One element of a parsed chat response. [name] is the name as written, prefix kept
 * (`stream:features`); namespace declarations are plain attributes.
 */
class XmlNode(
    val name: String,
    private val attrs: Map<String, String>,
) {
    val children: MutableList<XmlNode> = ArrayList()

    /** The element's own text (entities decoded), not its children's. */
    var text: String = ""
        internal set

    fun attr(name: String): String? = attrs[name]

    /** The first direct child called [name]. */
    fun child(name: String): XmlNode? = children.firstOrNull { it.name == name }

    /** Every direct child called [name]. */
    fun all(name: String): List<XmlNode> = children.filter { it.name == name }

    /** The first element called [name] below this one, depth first. */
    fun find(name: String): XmlNode? {
        for (c in children) {
            if (c.name == name) return c
            c.find(name)?.let { return it }
        }
        return null
    }
}
