/*
 * Adapts a per-item content-type function to lookup by position in items.
 */
package es.renretia.app.ui

class ItemContentTypeAt2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
