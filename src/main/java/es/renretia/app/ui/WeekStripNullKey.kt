/*
 * Ignores its argument and always returns null, for any input.
 */
package es.renretia.app.ui

class WeekStripNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
