package hu.ixsavan.ixsavan

import android.os.SystemClock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class kdsgorgeto {
    // a vegleges eltolas: 0 = a tetejen, negativ = gorgetve (a maxvalue-ig)
    var offset by mutableStateOf(0.0.toFloat())

    // a gorgetes alja: 0, ha belefer a tartalom, kulonben negativ
    var maxvalue by mutableStateOf(0.0.toFloat())

    // a lathato magassag
    var lathatomag by mutableStateOf(0.0.toFloat())

    // az utolso, vonallal jelzett gorgetes ideje
    var vonalido by mutableStateOf(0.toLong())

    // a lepes szorzoja a lefele/felfele gorgetesnel
    var suruseg: Float = 1.0.toFloat()

    // a futo lendulet-gorgetes
    private var lendulet: Job? = null

    // az eltoleshez a tartalom es a lathato terulet magassaga kell
    fun meretek(lathato: Float, tartalom: Float): Unit {
        lathatomag = lathato
        val uj: Float = min(0f, lathato - tartalom)
        if (maxvalue != uj) { maxvalue = uj }
        if (offset < maxvalue) { offset = maxvalue }
        if (offset > 0f) { offset = 0f }
    }

    // az uj eltolas hatarra fogva - true, ha valtozott
    fun allit(uj: Float, vonal: Boolean): Boolean {
        val regi: Float = offset
        offset = max(maxvalue, min(0f, uj))
        val vegleges: Float = offset
        if (vegleges != regi && vonal && maxvalue != 0f) {
            vonalido = SystemClock.uptimeMillis()
        }
        return vegleges != regi
    }

    // az alapallapot: a tetejen
    fun alaphelyzet(): Unit {
        lendulet?.cancel()
        offset = 0f
    }

    // a lendulet megallitasa
    fun megallit(): Unit { lendulet?.cancel() }

    // van-e tovabb felfele
    val felfeleenged: Boolean
        get() = maxvalue != 0f && offset != 0f

    // van-e tovabb lefele
    val lefeleenged: Boolean
        get() = maxvalue != 0f && offset > maxvalue

    fun lefele(): Unit { allit(offset - 10 * suruseg, false) }

    fun felfele(): Unit { allit(offset + 10 * suruseg, false) }

    // lendulettel gorgeti a listat, fokozatosan lassulva
    fun lendit(hatokor: CoroutineScope, swipe: Float): Unit {
        lendulet?.cancel()
        lendulet = hatokor.launch {
            var sebesseg: Float = swipe
            delay(50.toLong())
            while (true) {
                sebesseg -= swipe * 0.05f
                if ((sebesseg == 0f) || (sign(sebesseg) != sign(swipe))) {
                    break
                }
                allit(offset + sebesseg * 50, true)
                delay(50.toLong())
            }
        }
    }
}
