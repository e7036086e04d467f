/*
 * Supplies a key function that ignores its item and always returns null.
 */
package es.renretia.app.ui

internal fun ItemsDefaultKey(): (Any?) -> Any? {
    return { null }
}
