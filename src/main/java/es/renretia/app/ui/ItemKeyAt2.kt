/*
 * Adapts a per-item key function to lookup by position in items.
 */
package es.renretia.app.ui

class ItemKeyAt2(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
