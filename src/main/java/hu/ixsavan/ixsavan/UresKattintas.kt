/*
 * Shared click handler that does nothing when invoked and simply returns Unit.
 */
package hu.ixsavan.ixsavan

object UresKattintas: () -> Unit { override fun invoke() = Unit }
