/*
 * Turns an index into the content type of the item at that position.
 */
package es.renretia.app.ui

internal class ContentTypeLookupSecond(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
