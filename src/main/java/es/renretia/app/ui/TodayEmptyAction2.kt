/*
 * Another private no-op callback; calling it has no effect.
 */
package es.renretia.app.ui

private class TodayEmptyAction2 : () -> Unit {
    override fun invoke() {}
}
