/*
 * Forwards sale and void requests to priorcash, always passing "eprlogs" as the first argument,
 * and returns priorcash's prioreladasvalasztype result unchanged.
 */
package hu.ixsavan.ixsavan

import hu.ixsavan.ixsavan.tableload.afabonttype
import hu.ixsavan.ixsavan.tableload.fizetestype
import hu.ixsavan.ixsavan.tableload.termekgridtype_alap
import hu.ixsavan.ixsavan.tableload.vivovalasz

/** A Prior Cash 10.0 pénztárgép (penztartipus 14 és 15): a priorcash parancsai, saját naplóval (eprlogs). */
object epriorcash {
    /**
     * valtozat defaults to 1 and is passed through unchanged; the other forwarded arguments keep
     * their order in the priorcash call.
     */
    fun eladas(fizetgrid: termekgridtype_alap, fizetoeszkozok: List<fizetestype>, afalist: List<afabonttype>, szamlaosszeg: Double,
               rendelesszam: String?, kerekites: Double, futardij: Double, asztal: String, maradekkiutes: Int,
               borravalo: List<fizetestype>?, pont: Double, tranz: vivovalasz?, visszajaro: Int, szamlakid: Long?,
               egyebinfo: Any?, valtozat: Int = 1): prioreladasvalasztype =
        priorcash.eladas("eprlogs", fizetgrid, fizetoeszkozok, afalist, szamlaosszeg, rendelesszam, kerekites, futardij, asztal,
            maradekkiutes, borravalo, tranz, szamlakid, valtozat)

    /**
     * tran, datum and tetelszam are handed to priorcash.storno as given.
     */
    fun storno(tran: String, datum: String, tranz: vivovalasz?, tetelszam: Int): prioreladasvalasztype =
        priorcash.storno("eprlogs", tran, datum, tetelszam)
}
