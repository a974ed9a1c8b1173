/*
 * Dismisses the dialog held in the reference when the Compose disposable effect ends, ignoring
 * null and any exception from dismissal.
 */
package hu.ixsavan.ixsavan

import androidx.activity.ComponentDialog
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

class FeketeGombTeljeskepernyosablakOnDispose(
    private val dialogRef: Ref.ObjectRef<ComponentDialog>
) : DisposableEffectResult {

    override fun dispose() {
        try {
            dialogRef.element?.dismiss()
        } catch (_: Exception) {}
    }
}
