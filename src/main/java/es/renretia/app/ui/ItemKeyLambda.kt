/*
 * Turns a per-item key function into a lookup by list index.
 */
package es.renretia.app.ui

internal fun ItemKeyLambda(
    key: (Any?) -> Any?,
    items: List<Any?>,
): (Int) -> Any? {
    return { index -> key(items[index]) }
}
