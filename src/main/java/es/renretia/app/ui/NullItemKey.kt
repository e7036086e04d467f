/*
 * Key function that returns null for any item it receives.
 */
package es.renretia.app.ui

object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
