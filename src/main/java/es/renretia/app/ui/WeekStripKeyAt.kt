/*
 * Turns an index into a key by applying key to items[index]; an index out of range throws.
 */
package es.renretia.app.ui

class WeekStripKeyAt(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
