package es.renretia.app.ui

/**
 * Yields null for every item, so all items share one content type.
 */
object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
