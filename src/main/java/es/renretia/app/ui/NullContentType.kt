/*
 * Content-type function that returns null for every item passed in.
 */
package es.renretia.app.ui

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
