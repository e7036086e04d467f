/*
 * Resolves an index to the key of the item there.
 */
package es.renretia.app.ui

internal class ItemKeyLookupSecond(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
