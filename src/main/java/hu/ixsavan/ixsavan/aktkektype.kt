/*
 * Keeps vendeg and sor as Compose state, so reading them recomposes the UI, for one termekfelutes
 * form.
 */
package hu.ixsavan.ixsavan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class aktkektype(private val form: termekfelutes) {
    var vendeg by mutableStateOf(-1)
    private var sore by mutableStateOf(-1)
    /**
     * Setting -1 resets the form: every kisz entry and merlegmereslathato are hidden, db1 is
     * cleared, dbgombokaktiv runs, and modosaktiv 1 becomes 0.
     */
    var sor: Int
        get() = sore
        set(value) {
            sore = value
            if (value == -1){
                for(k in form.kisz){
                    k.lathato = false
                }
                form.merlegmereslathato = false
                form.db1 = ""
                form.dbgombokaktiv()
                if (form.modosaktiv == 1) {
                    form.modosaktiv = 0
                }
            }
        }
}
