/*
 * Base for a product grid: termekek holds the order items and, through its valtozas listener,
 * mirrors them into 20 round buckets in termekkorok, after which every adatvaltozas callback runs.
 * Each added item also gets korchangefigyelo, which forwards its round changes to the overridable
 * korchange. The per-guest amounts sit in Compose state so screens reading them recompose.
 */
package hu.ixsavan.ixsavan.tableload

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

open class termekgridtype_alap {
    open fun korchange(sender: korchangetype) {

    }

    /**
     * When this returns 3, all items share bucket 0 instead of being split by round.
     */
    open fun getalapbontas(): Int = globals.alapbontas
        var vendeg_idx = 0

        private var vendegarallapot: Double by mutableStateOf(0.00)
        var vendegar: Double
        get() = vendegarallapot
        set(value) {
            vendegarallapot = value
        }
        private var vendegkedvezmenyallapot: Double by mutableStateOf(0.00)
        var vendegkedvezmeny: Double
        get() = vendegkedvezmenyallapot
        set(value) {
            vendegkedvezmenyallapot = value
        }
        private var vendegszervizdijallapot: Double by mutableStateOf(0.00)
        var vendegszervizdij: Double
        get() = vendegszervizdijallapot
        set(value) {
            vendegszervizdijallapot = value
        }
        val vendegosszeg: Double
            get() = vendegar + Math.Round(vendegszervizdij, MidpointRounding.AwayFromZero)


    val termekek = fruitlista<termekgridtyp_alap>()
        /**
         * Ha változnak a rendelési tételek, ezekbe a körcsoportokba is felvisszük
         */
        val termekkorok = Array<fruitlista<termekgridtyp_alap>>(20) { fruitlista<termekgridtyp_alap>() }
        /**
        * Adatváltozáskor meghívott figyelők
        */
        val adatvaltozas = ArrayList< () -> Unit>()

        init
        {
            termekek.valtozas.add {e->termekek_CollectionChanged(e)}
        }

        /**
        * Termék kör változás kezelése
        */
        internal val korchangefigyelo: (korchangetype) -> Unit = { k -> korchange(k) }


        private fun termekek_CollectionChanged(e: listavaltozas<termekgridtyp_alap>) {
            try {
                if (e.tipus == listavaltozastipus.Add)
                    for (ujitem in e.ujelemek) {
                        ujitem.korchange.add(korchangefigyelo)
                        // The bucket index is kor_szam + 1, so kor_szam 2 goes to termekkorok[3]
                        // and -1 goes to bucket 0; values outside -1..18 throw and end in the
                        // catch block.
                        if (getalapbontas()==3)
                            termekkorok[0].add(ujitem)
                        else
                            termekkorok[ujitem.kor_szam + 1].add(ujitem)
                    }

                if (e.tipus == listavaltozastipus.Reset)
                    for (k in termekkorok) {
                        if (k.size > 0) k.clear()
                    }

                if (e.tipus == listavaltozastipus.Remove)
                    for (toroltelem in e.regielemek) {
                        val lista: fruitlista<termekgridtyp_alap>
                        if (getalapbontas()==3)
                            lista = termekkorok[0]
                        else
                            lista = termekkorok[toroltelem.kor_szam + 1]
                        // Removes only the first item in that bucket with the same rendelesid, so
                        // a duplicate id leaves its other entries in place.
                        for (j in 0 until lista.size)
                            if (lista[j].rendelesid == toroltelem.rendelesid) {
                                lista.removeAt(j)
                                break
                            }
                    }
                // Runs after every change type, over a copy of the list; if an exception was
                // thrown earlier, these callbacks are skipped and the error goes to globals.hiba.
                for (a in adatvaltozas.toList()) { a() }
            } catch (ex: Exception) {
                globals.hiba(ex.message + hu.ixsavan.ixsavan.globals.stacktrace(ex))
            }
        }
     }
