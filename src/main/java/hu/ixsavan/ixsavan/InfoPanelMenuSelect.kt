/*
 * Selects info-panel menu entry i, calling the change only when i isn't already selected.
 */
package hu.ixsavan.ixsavan

internal class InfoPanelMenuSelect(
    private val admin: admin,
    private val i: Int
): () -> Unit {

    override fun invoke() {
        if (admin.adminfomenuindex != i) {
            admin.adminfomenu_SelectionChange(i)
        }
    }

}
