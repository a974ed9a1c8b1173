package hu.ixsavan.ixsavan

import android.app.Activity
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.fizetestype
import hu.ixsavan.ixsavan.tableload.forgalommezoktype
import hu.ixsavan.ixsavan.tableload.termekgridtype_alap
import java.util.Locale

class vipfizetes(
    private val ablak: FruitForm,
    private val ugyfelid: Long,
    private var apikey: String,
    private var viptranzakciok: MutableList<viptransdatavisszatype>
) {

    private class rendezesvalasz {
        var sikeres = false
        var valtozas = false
        var uzenet = ""
    }

    private fun masikterminal(): Boolean {
        // Beallitasok alapjan allapitja meg, hogy valamely nem
        // Android-barat terminal van-e bekapcsolva
        return b.ertek("saltpayvisa") == "1"  || b.ertek("saltpayvisa") == "3" || b.ertek("raifvisa") == "1" || b.ertek("vivavisa") == "1" || b.ertek("vivavisa") == "10" || b.ertek("novovisa") == "1" ||
                b.ertek("otpvisa") == "1" || b.ertek("festivisa") == "1" || b.ertek("festivisa") == "2" || b.ertek("hpvisa") == "1" || b.ertek("hpvisa") == "2" || b.ertek("khvisa") == "1"
    }

    private fun rendezes(fizetesek: MutableList<fizetestype>): rendezesvalasz {
        // A paraméterben kapott fizetesek tipusu listába bekerug összegeket
        // rendezi a tranzakciokba.
        val visszatero = rendezesvalasz()
        return try {
            val db = adatbazis.kapcsolat()
            // Payments are consumed in list order across transactions: amounts taken by one
            // transaction are subtracted from fizetesek, so later transactions only see what is
            // left.
            for ((j, tranz) in viptranzakciok.withIndex()) {
                val vipfizeteslist = mutableListOf<fizetestype>()
                // Megkeresem azt a fizeteset, amibol az aktualis tranzakcio szamlarendezesi
                // osszeget le tudom vonni. Amikor ez a fizetesi osszeg nulla lesz,
                // kilepek
                var aktfizetendo = tranz.szamla_vegosszeg
                for (i in fizetesek.indices) {
                    if (aktfizetendo <= 0) break
                    val f = fizetesek[i]
                    // Figyelem! Az utolso fizetesi modnal kilepesi feltetelnek
                    // az addigra benne levo osszegek szamitasa utan lesz szukseges
                    if (f.osszeg <= 0 && i != fizetesek.size - 1) continue
                    val uj = fizetestype()
                    uj.arfolyam = f.arfolyam
                    uj.penznem = f.penznem
                    uj.hosszunev = f.hosszunev
                    uj.alappenznem = f.alappenznem

                    // The last payment method always takes whatever is still due, even if its
                    // amount is zero or too small, so every transaction ends fully allocated;
                    // f.osszeg can then go negative.
                    if (f.osszeg * f.arfolyam > aktfizetendo && f.osszeg > 0 || i == fizetesek.size - 1) {
                        if (f.arfolyam == 1.0) {
                            f.osszeg -= aktfizetendo
                            uj.osszeg = aktfizetendo
                        } else {
                            // For a foreign currency the due amount is converted back at the rate
                            // and rounded to two decimals, e.g. 1000 at rate 400 gives 2.5; the
                            // same rounded value is subtracted and recorded so both sides agree.
                            f.osszeg -= Math.Round(aktfizetendo / f.arfolyam, 2)
                            uj.osszeg = Math.Round(aktfizetendo / f.arfolyam, 2)
                        }
                        aktfizetendo = 0.0
                    } else {
                        uj.osszeg = f.osszeg
                        // A method that does not cover the rest is used up entirely and its value
                        // in the base currency, rounded to App.alappenzkerek, is deducted from
                        // what is still due.
                        aktfizetendo -= if (f.arfolyam == 1.0) f.osszeg else Math.Round(f.osszeg * f.arfolyam, App.alappenzkerek)
                        f.osszeg = 0.0
                    }
                    vipfizeteslist.add(uj)
                }

                // Ellenorzom, hogy vannak-e bankkartyaval tortent fizetesek
                var vanVisaFizetes = 0.0
                val teya = (b.ertek("saltpayvisa") == "2")
                for (f in vipfizeteslist) {
                    // penznem = 1 eseten ez mindig bankkartya
                    when (f.penznem) {
                        // Currency 0 is never counted as a card payment; currency 1 always is.
                        0L -> continue
                        1L -> vanVisaFizetes += f.osszeg
                        else -> {
                            // Ellenorzom, hogy bankkartya fizetes-e so a fpatkuld alapján tudom eldonteni
                            var fpatkuld = 0
                            var adoparos: Any? = ""
                            adatbazis.ExecuteReader(db, "SELECT IFNULL(fpatkuld, 0) as fpatkuld, IFNULL(adoparos1, '') as adoparos1 FROM fizetoeszkoz WHERE fizetoeszkozid = ?", f.penznem).use { adattabla ->
                                while (adattabla.moveToNext()) {
                                    fpatkuld = if (adatbazis.mezo(adattabla, "fpatkuld").toDoubleOrNull() != null) adatbazis.mezo(adattabla, "fpatkuld").toDouble().toInt() else 0
                                    adoparos = adatbazis.mezo(adattabla, "adoparos1")
                                }
                            }
                            // With the Teya setting, any method flagged fpatkuld = 1 counts as
                            // card and is also marked on the entry passed to the terminal.
                            if (teya && fpatkuld == 1) {
                                f.fpatkuld = 1
                                vanVisaFizetes += f.osszeg
                            } else if (b.ertek("otpvisa") == "1" && (((adoparos as String).lowercase(Locale.ROOT) == "o2") || (adoparos == "33")) && fpatkuld == 1) {
                                vanVisaFizetes += f.osszeg
                            }
                        }
                    }
                }

                if (b.pos_csatlakoztatva && vanVisaFizetes != 0.0) {
                    if (teya && vanVisaFizetes > 0) {
                        val tv = fizetesmodok.teyav2fizet(vanVisaFizetes, vipfizeteslist, mutableListOf(), ablak, "", "", null, 0)
                        // A failed terminal payment stops the whole settlement before anything is
                        // posted to the server for this transaction.
                        if (tv.siker == 0) return visszatero
                        visszatero.valtozas = true
                    } else if (masikterminal()) { // Mas bankkartya terminal Androidon nem tamogatott
                        visszatero.uzenet = App.szava("A beállított bankkártya terminál Androidon nem támogatott (csak a Teya poslink).")
                        return visszatero
                    }
                }

                // Betolom a vipfizeteslist fizetesi modokat
                for (f in vipfizeteslist) {
                    // Ellenorzom, hogy mindegyiket be tudom e vinni szerverre
                    val fm: forgalommezoktype = globals.forgalommezok ?: error("vipfizetes: nincs forgalommezok")
                    // The next identifier is read from the shared counter and only stored back
                    // after the local insert commits, so a failed post or insert reuses the same
                    // value next time.
                    val tranid: Long = fm.vip_tranzakcio + 1L
                    val content = try {
                        val postParams = listOf(
                           "apikey" to apikey,
                            "eredetietteremid" to tranz.etterem_id.toString(),
                            "asztalrendeles_id" to tranz.asztalrendelesid.toString(),
                            "tranzakcioid" to tranz.tranzakcioid.toString(),
                            "ujtranzakcioid" to tranid.toString(),
                            "ugyfel_id" to ugyfelid.toString(),
                            "user_id" to globals.userid.toString(),
                            "gep_id" to App.gepid.toString(),
                            "helyszin_id" to App.helyszin.toString(),
                            "tran_tipus" to "2",
                            "vt_penznem" to f.penznem.toString(),
                            "osszeg" to Math.ToString(f.osszeg).replace(',', '.'),
                            "vt_munkanap_id" to App.aktmunkanap.toString()
                        )
                        globals.felhopost(globals.felhocim() + "v30/viptranspay3.php", postParams).trim()
                    } catch (error: Exception) {
                        globals.hiba(error.message + globals.stacktrace(error))
                        visszatero.uzenet = App.szava("Szerver kapcsolódási hiba!")
                        return visszatero
                    }
                    // Only the exact reply "1" counts as accepted; any other reply text is shown
                    // to the user as the error message.
                    if (content == "1") {
                        visszatero.valtozas = true

                        // The local row and the sync counter are written in one database
                        // transaction so the counter never advances without the matching row.
                        db.beginTransaction()
                        try {
                            adatbazis.ExecuteNonQuery(
                                    db, "INSERT INTO vip_tranzakcio (tranzakcioid, vt_penznem, ugyfel_id, user_id, gep_id, datum, osszeg, tranzakcio_tipus, vt_munkanap_id, helyszin_id) " +
                                    " VALUES (?, ?, ?, ?, ?, ?, ?, 2, ?, ?)", tranid, f.penznem, ugyfelid,
                                    globals.userid, App.gepid, globals.curtime(), f.osszeg, App.aktmunkanap, App.helyszin)
                            // The counter is updated before the in-memory field, which is set only
                            // once setTransactionSuccessful has been reached.
                            db.execSQL("UPDATE szinkron SET vip_tranzakcio = '${tranid}'")
                            db.setTransactionSuccessful()
                            fm.vip_tranzakcio = tranid
                        } finally {
                            db.endTransaction()
                        }
                    } else {
                        visszatero.uzenet = App.szava(content)
                        return visszatero
                    }
                }

                // The unrounded total is kept because the fiscal printer settlement below is
                // recorded against the original amount.
                val eredetiosszeg = tranz.szamla_vegosszeg
                var kerekitesosszeg = 0.0

                // Szamla vegosszegenek kerekitese a helyi kerekitesi szabalyok
                // szerint - magyar forint eseten csak!

                if (App.alappenznem == " Ft") {
                    if (vipfizeteslist.all { it.penznem == 0L }) {
                        // Rounding to the nearest 5 only applies when every part is paid in
                        // currency 0: a remainder below 3 rounds down, otherwise up, e.g. 1233
                        // gives -3 and 1237 gives +3.
                        kerekitesosszeg = if (tranz.szamla_vegosszeg % 5 < 3) -1 * (tranz.szamla_vegosszeg % 5) else 5 - (tranz.szamla_vegosszeg % 5)
                    }
                    if (kerekitesosszeg != 0.0) {
                        // The rounding difference is added to the first payment entry so the
                        // payments match the adjusted invoice total.
                        if (vipfizeteslist.isNotEmpty()) vipfizeteslist[0].osszeg += kerekitesosszeg
                    }
                }

                tranz.szamla_vegosszeg += kerekitesosszeg

                val penztartipus: String = b.ertek("penztartipus")
                if (szamlazz.kell()) {
                    // Szamlat csak egyetlen fizetesi mod eseten allitok ki
                    if (vipfizeteslist.size > 1) priorcash.ablakuzenet(App.szava("Vegyes fizetés számla esetében nem lehetséges!"))
                    else {
                        val grid = termekgridtype_alap()
                        grid.termekek.addAll(tranz.termekek)
                        try {
                            szamlazz.kiallitas(
                                ablak as Activity, tranz.asztalrendelesid, grid,
                                tranz.szamla_vegosszeg, vipfizeteslist, null,
                                tranz.afabontas, 0.0, "")
                        } finally {
                            // The change listener is removed from each product in finally so the
                            // temporary grid does not stay attached to the transaction's products.
                            grid.termekek.forEach { it.korchange.remove(grid.korchangefigyelo) }
                        }
                    }
                } else if (setOf("3", "6", "11", "14", "15").contains(penztartipus) && b.ertek("vonalkodpenztarport") != "") {
                    // Ha a helyi fiskalis eszkoz Prior nyomtatot hasznal, akkor ezzel
                    // adom ki a rendelest!

                    val grid = termekgridtype_alap()
                    grid.termekek.addAll(tranz.termekek)
                    try {
                        var kilep = false
                        // The printer sale is retried while the result asks for a retry; success
                        // records the settlement, and ujra = 0 aborts the whole settlement without
                        // setting sikeres.
                        while (!kilep) {
                            val prvalasz = if (penztartipus == "14") {
                                epriorcash.eladas(
                                    grid, vipfizeteslist, tranz.afabontas, tranz.szamla_vegosszeg, "",
                                    kerekitesosszeg, 0.0, "", 0, mutableListOf(), 0.0, null, 0, null,
                                    null)
                            } else if (penztartipus == "15") {
                                epriorcash.eladas(
                                    grid, vipfizeteslist, tranz.afabontas, tranz.szamla_vegosszeg, "",
                                    kerekitesosszeg, 0.0, "", 0, mutableListOf(), 0.0, null, 0, null,
                                    null, 0)
                            } else {
                                priorcash.eladas(
                                    grid, vipfizeteslist, tranz.afabontas, tranz.szamla_vegosszeg, "",
                                    kerekitesosszeg, 0.0, "", 0, mutableListOf(), 0.0, null, 0, null,
                                    null)
                            }
                            when {
                                prvalasz.siker == 1 -> {
                                    kilep = true
                                    priorcashkozos.vipkiegyenlitesprior(db, tranz.asztalrendelesid, eredetiosszeg, prvalasz.transzam)
                                }
                                prvalasz.ujra == 0 -> return visszatero
                            }
                        }
                    } finally {
                        grid.termekek.forEach { it.korchange.remove(grid.korchangefigyelo) }
                    }
                }
                // A short pause is inserted between transactions but not after the last one.
                if (j < viptranzakciok.size - 1) Thread.sleep(600)
            }
            // sikeres is set only when every transaction has been processed; any earlier return or
            // exception leaves it false, though valtozas may already be true because server
            // postings were made.
            visszatero.sikeres = true
            visszatero
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
            visszatero
        }
    }

}
