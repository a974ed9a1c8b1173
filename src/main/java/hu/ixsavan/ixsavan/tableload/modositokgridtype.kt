/*
 * Holds one modifier row: plain fields for flag, quantity, type and ids, plus three price and
 * count properties kept in Compose state so that composables reading them recompose. Setting one
 * of those three to a new value also calls every function in PropertyChanged with the property's
 * name, while setting an equal value does nothing. Clone builds a fresh copy with flag reset and
 * no listeners.
 */
package hu.ixsavan.ixsavan.tableload

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class modositokgridtype
{
    var flag: Int = 0
    var modosito_mennyiseg: Double = 0.0
    /// módosító típusa
    var modosito_tipus: Int = 0
    var modositoid: Long = 0 
    var modcsoportmod_id: Long? = null
    /// <summary>A változáskor meghívja a PropertyChanged feliratkozóit a tulajdonság nevével
    /// </summary>
    /// <param name="nev">Tulajdonság neve </param>
    private fun OnPropertyChanged(nev: String) {
        // Iterates a copy of the listener list, so a listener that adds or removes listeners
        // during the call does not break the loop.
        for (p in this.PropertyChanged.toList())
        {
            p(nev)
        }
    }
        /// <summary>
        /// Klónoz
        /// </summary>
        fun Clone(): modositokgridtype
        {
            val uj = modositokgridtype()
            // The copy always starts with flag 0, whatever this row's flag is, and its
            // PropertyChanged list is its own new empty list, so the setters below notify nobody.
            uj.flag = 0
            uj.modositoid = this.modositoid
            uj.modcsoportmod_id = this.modcsoportmod_id
            uj.modosito_nev = this.modosito_nev
            uj.modosito_teljesar = this.modosito_teljesar
            uj.modosito_tipus = this.modosito_tipus
            uj.modosito_mennyiseg = this.modosito_mennyiseg
            uj.modosito_ar = this.modosito_ar
            uj.modosito_darab = this.modosito_darab
            return uj
        }

        var modosito_nev: String = ""

        private var modosito_teljesare: Double by mutableStateOf(0.00)

        var modosito_teljesar: Double
        get() = modosito_teljesare
        set(value) {
            if (modosito_teljesare != value) {
                modosito_teljesare = value
                OnPropertyChanged("modosito_teljesar")
            }
        }

        private var modosito_are: Double by mutableStateOf(0.00)

        var modosito_ar: Double
            get() = modosito_are
            set(value) {
                if (modosito_are != value) {
                    modosito_are = value
                    OnPropertyChanged("modosito_ar")
                }
            }

        private var modosito_darabe: Int by mutableStateOf(0)

        var modosito_darab: Int
            get() = modosito_darabe
            set(value) {
                if (modosito_darabe != value) {
                    modosito_darabe = value
                    OnPropertyChanged("modosito_darab")
                }
            }
        val PropertyChanged = arrayListOf<(String) -> Unit>()


}
