/*
 * Wraps a second click callback, forwarding every invocation unchanged to katt.
 */
package hu.ixsavan.ixsavan

private class IconButtonSecondClick(private val katt: () -> Unit): () -> Unit {

    override fun invoke() {
        katt()
    }

}
