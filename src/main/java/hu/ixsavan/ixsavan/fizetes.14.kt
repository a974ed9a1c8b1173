/*
 * Wraps the dependencies of a payment step and logs through a Szamlalog built once per instance.
 * init() writes one entry to that log, and the nested penztype turns a till amount into a display
 * label whose wording depends on the amount's sign.
 */
package hu.ixsavan.ixsavan

import android.app.AlertDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.MutableLiveData
import com.google.firebase.firestore.FirebaseFirestore

// Foreign class of the same name (Firestore/LiveData constructor), left out of the build. Its nested
// types fizetendotype, penznemtype, szamlasor and the composables szamlaresz, fejcella, elvalaszto
// stand in fizetes.kt.
class fizetes(
    private val applicationContext: Context,
    private val fstore: FirebaseFirestore,
    private val eszkozid: Long,
    private val fizeteskapcsoltuid: Long,
    private val ujeladas: Boolean,
    private val osszeg: Double,
    private val postvan: Boolean = false,
    private val bizonylat_lista: MutableLiveData<List<bizonylattipus>>,
    private val kead: Double,
    private val mitiselvitendo: Boolean = false,
    private val setevelem: (String) -> Unit,
    private val szamlamehet: Boolean,
    private val bizonylatok: Bizonylatok
) {
    private var fizetendoosszeg: Double = 0.0
    /**
     * Reading this lateinit field before it is assigned throws
     * UninitializedPropertyAccessException, so any code that uses the dialog must run after it is
     * built.
     */
    private lateinit var Szamla: AlertDialog
    /**
     * Created at construction with this instance's context and the tag "fizetes", so every entry
     * from this class shares that tag.
     */
    private val log = Szamlalog(fstore, this.applicationContext, "fizetes")

    /**
     * The device id is narrowed with toInt(), which keeps only the low 32 bits of values outside
     * the Int range.
     */
    fun init() = log.Ujfeljegyzes(0, "fizetes", "init", eszkozid.toInt(), fizeteskapcsoltuid)

    data class penztype(
        val id: Int,
        val osszeg: Float
    ) {
        // The label is picked by sign: exactly 0f gives the first text, positive gives the second,
        // and negative or NaN falls to the third. For example, -1500f yields the third text
        // followed by "-1500.0".
        fun getfelirat(): String = if (osszeg == 0f) {
            "Bel√©p√©si p√©nzt√°r"
        } else if (osszeg > 0) {
            "Nyit√≥ p√©nzt√°r $osszeg"
        } else {
            "Z√°r√≥ p√©nzt√°r $osszeg"
        }
    }

}
