/*
 * Turns an index into a content type by applying contentType to items[index]; an index out of
 * range throws.
 */
package es.renretia.app.ui

class WeekStripContentTypeAt(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
