/*
 * Wraps a click callback so each invocation simply forwards to it.
 */
package hu.ixsavan.ixsavan

private class IconButtonFirstClick(private val katt: () -> Unit): () -> Unit {

    override fun invoke() {
        katt()
    }

}
