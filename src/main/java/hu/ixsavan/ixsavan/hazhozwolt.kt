/*
 * Polls the local database for home-delivery orders on this machine that are linked to Wolt
 * transactions, and acts on each transaction status. indit starts one daemon thread that calls
 * wolttranzcheck every minute. wolttranzcheck gathers hazhoz_wolt ids and hands them to
 * woltfrissit. That method marks ready orders as sent directly on the polling thread, and posts
 * closing (zaras), cancelling (torles) and a screen refresh to the main looper through foszal.
 * zaras writes the invoice, VAT rows and payments in one transaction, numbering them from counters
 * in globals.forgalommezok and mirroring each counter into the szinkron table. Errors are mostly
 * logged through globals.hiba rather than thrown.
 */
package hu.ixsavan.ixsavan

import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.MidpointRounding
import hu.ixsavan.ixsavan.tableload.fizetestype
import org.json.JSONObject

//A Wolt-rendelések állapotát periodikusan ellenőrző és feldolgozó objektum.
object hazhozwolt {

    //Jelzi, hogy az ellenőrző háttérszál már fut.
    @Volatile private var fut = false

    /**
     * Used in every UPDATE here: syncfel 1 or 2 becomes 2, 3 or 4 becomes 4, and NULL stays NULL.
     * Any other value becomes NULL because the CASE has no ELSE branch.
     */
    private const val syncfelcase = "syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel IS NULL THEN NULL WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"

    /**
     * Handler bound to the main looper; woltfrissit posts closing, cancelling and the screen
     * refresh through it so they run on the UI thread rather than on the polling thread.
     */
    private val foszal = Handler(Looper.getMainLooper())

    //Elindítja a percenkénti ellenőrző háttérszálat - legfeljebb egyszer.
    fun indit() {
        // The check-and-set happens under the object lock, so two concurrent calls cannot both
        // start a thread; fut is volatile so the reset in the finally block is seen by later
        // callers.
        synchronized(this) {
            if (fut) return
            fut = true
        }
        // The daemon thread runs the check immediately and then every 60000 ms. Only an interrupt
        // ends the loop, after which fut is cleared so indit can start a new thread.
        Thread(Runnable {
            try {
                while (true) {
                    wolttranzcheck()
                    Thread.sleep(60000L)
                }
            }
            catch (ie: InterruptedException) {
            }
            finally {
                fut = false
            }
        }, "wolttranzcheck").apply { isDaemon = true }.start()
    }

    //Összegyűjti a feldolgozandó Wolt-rendeléseket, és átadja őket a woltfrissit-nek.
    private fun wolttranzcheck() {
        try {
            val db = adatbazis.kapcsolat()

            // Ids from both queries share one list; woltfrissit re-reads each status itself, so
            // these queries only pick the candidates.
            val idk = ArrayList<Long>()

            //Zárandó: Delivered, Rejected vagy Canceled
            adatbazis.ExecuteReader(db,
                "SELECT hazhoz_wolt.hazhozwoltid AS hazhozwoltid FROM hazhoz_wolt " +
                "JOIN asztal_rendeles ON asztal_rendeles.asztalrendelesid = hazhoz_wolt.asztal_rendeles_id " +
                "AND (asztal_rendeles.status IS NULL OR asztal_rendeles.status = 1) " +
                "AND asztal_rendeles.asztal_id IS NOT NULL AND asztal_rendeles.asztal_id < 0 " +
                "WHERE hazhoz_wolt.wolt_status = 1 AND asztal_rendeles.gep_id = ? " +
                "AND lower(hazhoz_wolt.wolt_tran_status) IN ('delivered', 'rejected', 'canceled')", App.gepid).use {
                while (it.moveToNext()) idk.add(globals.ertekl(it, "hazhozwoltid"))
            }

            //Frissítendő: még nem elküldött rendelés Ready tranzakcióval
            adatbazis.ExecuteReader(db,
                "SELECT hazhoz_wolt.hazhozwoltid AS hazhozwoltid FROM hazhoz_wolt " +
                "JOIN asztal_rendeles ON asztal_rendeles.asztalrendelesid = hazhoz_wolt.asztal_rendeles_id " +
                "AND asztal_rendeles.asztal_id IS NOT NULL AND asztal_rendeles.asztal_id < 0 " +
                "WHERE hazhoz_wolt.wolt_status = 1 AND asztal_rendeles.status IS NULL " +
                "AND asztal_rendeles.gep_id = ? AND lower(hazhoz_wolt.wolt_tran_status) = 'ready'", App.gepid).use {
                while (it.moveToNext()) idk.add(globals.ertekl(it, "hazhozwoltid"))
            }
            // When neither query matched nothing else happens, so an idle minute costs only the
            // two SELECTs.
            if (idk.isNotEmpty()) woltfrissit(idk)
        }
        catch (ex: Exception) {
            // Any failure, including opening the connection, is logged, and the thread still polls
            // again a minute later.
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    //A Wolt-tranzakció állapota szerint: Ready esetén a rendelés elküldöttre állítása,
    //Delivered esetén zárás, Rejected/Canceled esetén törlés (a főszálon).
    fun woltfrissit(woltidk: List<Long>) : Int {
        // Returns 0 only when the outer block throws, for example when the connection cannot be
        // opened. Per-row failures are logged by the inner catch; the call still returns 1 and
        // processes whatever was gathered before the failure.
        try {
            val frissitendo = ArrayList<Long>()
            val zarandok = ArrayList<zarandoasztalrendeles>()
            val toroltek = ArrayList<zarandoasztalrendeles>()
            val db = adatbazis.kapcsolat()
            try {
                for (woltid in woltidk) {
                    // The status is read again for each id so the action matches the current row.
                    // A NULL status becomes the empty string, and it or any other unlisted status
                    // matches no branch, so the row is left untouched.
                    val status = ((adatbazis.ExecuteScalar(db,"SELECT hazhoz_wolt.wolt_tran_status FROM hazhoz_wolt WHERE hazhoz_wolt.hazhozwoltid = ?", woltid) ?: "").lowercase())
                    when (status) {
                        "rejected", "delivered", "canceled" -> {
                            // zarando returns null when the linked order is no longer open (status
                            // other than NULL or 1) or belongs to another machine, so such ids are
                            // skipped. Delivered orders go to closing; rejected and canceled ones
                            // go to cancelling.
                            zarando(db, woltid)?.let { if (status == "delivered") zarandok.add(it) else toroltek.add(it) }
                        }
                        "ready" -> {
                            // -1 means no open, not-yet-sent order was found; if several rows
                            // match, the last non-empty id wins.
                            var id = -1L
                            adatbazis.ExecuteReader(db,
                                "SELECT hazhoz_wolt.asztal_rendeles_id AS asztal_rendeles_id FROM hazhoz_wolt " +
                                "JOIN asztal_rendeles ON asztal_rendeles.asztalrendelesid = hazhoz_wolt.asztal_rendeles_id " +
                                "AND asztal_rendeles.status IS NULL AND asztal_rendeles.asztal_id IS NOT NULL AND asztal_rendeles.asztal_id < 0 " +
                                "WHERE hazhoz_wolt.hazhozwoltid = ? AND hazhoz_wolt.wolt_status = 1 AND asztal_rendeles.gep_id = ?", woltid, App.gepid).use {
                                while (it.moveToNext()) if (adatbazis.mezo(it, "asztal_rendeles_id") != "") id = globals.ertekl(it, "asztal_rendeles_id")
                            }
                            if (id != -1L) {
                                frissitendo.add(id)
                                // Setting status to 1 takes the order out of the ready query,
                                // which needs status NULL, while keeping it eligible for the
                                // closing query, so the same ready transaction is not applied
                                // again next minute.
                                adatbazis.ExecuteNonQuery(db,"UPDATE asztal_rendeles SET elkuldido = ?, status = 1, " + syncfelcase + " WHERE asztalrendelesid = ?", globals.curtime(), id)
                            }
                        }
                    }
                }
            }
            catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }

            //Zárás, törlés és a képernyő frissítése a főszálon.
            if (zarandok.isNotEmpty() || toroltek.isNotEmpty() || frissitendo.isNotEmpty()) {
                // Closing and cancelling run later on the main thread, after this method has
                // already returned; the list of sent orders is only used to decide whether the
                // post is needed.
                foszal.post {
                    for (z in zarandok) zaras(z)
                    for (z in toroltek) torles(z)

                    try {
                        // The delivery form is refreshed only if it exists and aktstack equals
                        // hazhozszallitas; a failure here is logged and does not stop the call
                        // after it.
                        App.hazhozform?.let { if (globals.aktstack == "hazhozszallitas") it.fuggofeltolt() }
                    }
                    catch (ex2: Exception) {
                        globals.hiba(ex2.message + globals.stacktrace(ex2))
                    }
                    hazhoz_netpincer_sync.kellnetpincerfrissites()
                }
            }
        }
        catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
            return 0
        }
        return 1
    }

	/**
	 * Carries what zaras and torles need: the table-order id and the user who is recorded on the
	 * invoice and on the payments.
	 */
	class zarandoasztalrendeles(
        val asztalrendelesid: Long,
        val aktuserid: Long
    )


    //A Wolt-rendeléshez tartozó nyitott asztalrendelés és a zárást végző felhasználó.
    private fun zarando(db: SQLiteDatabase, woltid: Long): zarandoasztalrendeles? {
        /**
         * Uses the same filters as the closing query: open order (status NULL or 1), negative
         * table id, this machine. Returns null when nothing matches; with several rows the last
         * one with a non-empty id wins. The user is the logged-in one unless globals.userid is -1
         * or 0, in which case the order's rendeles_user_id is used.
         */
        var eredmeny: zarandoasztalrendeles? = null
        adatbazis.ExecuteReader(db,
            "SELECT hazhoz_wolt.asztal_rendeles_id AS asztal_rendeles_id, " +
            "asztal_rendeles.rendeles_user_id AS rendeles_user_id FROM hazhoz_wolt " +
            "JOIN asztal_rendeles ON asztal_rendeles.asztalrendelesid = hazhoz_wolt.asztal_rendeles_id " +
            "AND (asztal_rendeles.status IS NULL OR asztal_rendeles.status = 1) " +
            "AND asztal_rendeles.asztal_id IS NOT NULL AND asztal_rendeles.asztal_id < 0 " +
            "WHERE hazhoz_wolt.hazhozwoltid = ? AND hazhoz_wolt.wolt_status = 1 AND asztal_rendeles.gep_id = ?", woltid, App.gepid).use {
		    while (it.moveToNext()) {
                if (adatbazis.mezo(it, "asztal_rendeles_id") != "") {
                    eredmeny = zarandoasztalrendeles(globals.ertekl(it,"asztal_rendeles_id"), if (globals.userid == -1L || globals.userid == 0L) globals.ertekl(it, "rendeles_user_id") else globals.userid)
                }
		    }
		}
        return eredmeny
	}

    //Fizetés nélküli lezárás: a tételek sztornózása és az asztalrendelés lezárása.
    fun torles(zarando: zarandoasztalrendeles) {
        // Voids every item row of the order with storno_id = 1 and sets the order status to 2 in
        // one transaction. If either UPDATE throws, the error is logged, setTransactionSuccessful
        // is skipped and endTransaction rolls both back.
        val db = adatbazis.kapcsolat()
        db.beginTransaction()
        try {
            adatbazis.ExecuteNonQuery(db,"UPDATE rendeles SET " + syncfelcase + ", storno_id = 1 WHERE asztal_rendeles_id = ?", zarando.asztalrendelesid)
            adatbazis.ExecuteNonQuery(db,"UPDATE asztal_rendeles SET " + syncfelcase + ", status = 2 WHERE asztalrendelesid = ?", zarando.asztalrendelesid)
            db.setTransactionSuccessful()
        }
        catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
        finally {
            db.endTransaction()
        }
    }

    //A Wolt-rendelés kifizetése és számlázása, majd az asztalrendelés lezárása.
    fun zaras(zarando: zarandoasztalrendeles) {
        try {
            // zaras does nothing when the settings, the forgalommezok counters, the loaded order
            // or its item list are missing.
            val b = App.beallitasok ?: return
            val fm = globals.forgalommezok ?: return
            val kerek = MidpointRounding.AwayFromZero
            val aktasztalrendelesid = zarando.asztalrendelesid
            val db = adatbazis.kapcsolat()
			val t = hazhozszallitas.rendelesbetolt(db, aktasztalrendelesid, false) ?: return
			if (t.termekek.isEmpty()) return

            var aktmunkanap = App.aktmunkanap
            // When App has no active working day, the order's own munkanap_id is used, and an
            // order already at status 2 is left alone.
            if (aktmunkanap == -1L) {
                var lezart = false
                adatbazis.ExecuteReader(db, "SELECT asztal_rendeles.munkanap_id AS munkanap_id, IFNULL(asztal_rendeles.status, 0) AS status FROM asztal_rendeles WHERE asztal_rendeles.asztalrendelesid = ?", aktasztalrendelesid).use {
                    while (it.moveToNext()) {
                        aktmunkanap = globals.ertekl(it, "munkanap_id")
                        if (adatbazis.mezo(it, "status").toDoubleOrNull()?.toInt() == 2) lezart = true
                    }
                }
				if (lezart) {
                    return
                }
            }

			// The courier fee defaults to 0 when it is missing or not numeric.
			val hazhozFutardij = (adatbazis.ExecuteScalar(db, "SELECT IFNULL(asztal_rendeles.hazhoz_futardij, 0) FROM asztal_rendeles WHERE asztal_rendeles.asztalrendelesid = ?", aktasztalrendelesid))?.toDoubleOrNull() ?: 0.0
            //A más módon fizetett összeg (századokban) a Wolt-kedvezmény; hiba esetén figyelmen kívül marad.
            var woltKedvezmeny = 0.0
            // The details column holds Base64-encoded UTF-8 JSON; an amount of 150000 gives
            // 1500.0. With several rows the last one carrying the field wins, and a decode or
            // parse error keeps whatever value was reached without logging it.
            try {
                adatbazis.ExecuteReader(db,
                    "SELECT hazhoz_wolt.details AS details FROM hazhoz_wolt WHERE hazhoz_wolt.asztal_rendeles_id = ?", aktasztalrendelesid).use {
                    while (it.moveToNext()) {
                        val details = globals.Base64DecodeUTF8(adatbazis.mezo(it, "details"))
                        val purchase = JSONObject(details)
                        purchase.optJSONObject("cash_payment")?.optJSONObject("total_paid_by_other_methods")?.let { masmod -> woltKedvezmeny = masmod.optDouble("amount", 0.0) / 100 }
                    }
                }
            }
            catch (ex: Exception) {
            }
            val futardijbrutto = Math.Round(hazhozFutardij, App.alappenzkerek)
            // Example: if rounding leaves 4990 for the guest total and 500 for the courier fee,
            // the total is 5490. This one sum is the payment total, the invoice total and the
            // order's closing amount.
            val vegosszegtotal = Math.Round(t.vendegosszeg, App.alappenzkerek) + futardijbrutto

            // elonyugta_penznem is used as a fizetoeszkoz id (see the lookup further down) and
            // defaults to 1 when it is NULL or not numeric.
            val woltpenznem = (adatbazis.ExecuteScalar(db, "SELECT IFNULL(asztal_rendeles.elonyugta_penznem, 1) FROM asztal_rendeles WHERE asztal_rendeles.asztalrendelesid = ?", aktasztalrendelesid))?.toDoubleOrNull()?.toLong() ?: 1L
            val fizetoeszkozok = ArrayList<fizetestype>()
			fizetoeszkozok.add(fizetestype().apply { arfolyam = 1.0; penznem = woltpenznem; osszeg = vegosszegtotal })
            //Wolt-kedvezmény külön fizetőeszközként
            if (woltKedvezmeny != 0.0) {
                // The setting falls back to 1 when it is blank, non-numeric or 0.
                var woltpenznemuj = (b.ertek("woltkedvezmenypenznem").trim().toLongOrNull() ?: 1L).let { if (it == 0L) 1L else it }
                // With arfolyam 1 this moves the discount from the first payment to the second: a
                // total of 5490 and a discount of 1500 give 3990 and 1500, which still add up to
                // the invoice total.
                fizetoeszkozok[0].osszeg -= Math.Round(woltKedvezmeny / fizetoeszkozok[0].arfolyam, 2)
                fizetoeszkozok.add(fizetestype().apply { arfolyam = 1.0; penznem = woltpenznemuj; osszeg = woltKedvezmeny})
            }

            // Everything up to setTransactionSuccessful is committed together; any exception,
            // including error("afabontas"), rolls it all back and leaves the in-memory counters
            // unchanged.
            db.beginTransaction()
            try {
                // Each non-voided item is marked paid at its modified price, termekarmod.
                for (tt in t.termekek) adatbazis.ExecuteNonQuery(db,"UPDATE rendeles SET " + syncfelcase + ", fizetve = 1000, fizetett_ar = ?, nyomt = 1, kds_kiadva = 1 WHERE storno_id IS NULL AND rendelesid = ?", tt.termekarmod, tt.rendelesid)

                //Számlakép összeállítása
                val szamlakep = StringBuilder()
                var kedvezmeny = 0.0
                for (tt in t.termekek) {
                    // The discount per line is (teljesarmod - termekarmod) × termekdarab for
                    // stand-alone items and for menu headers (menu_id equal to rendelesid); menu
                    // components add nothing. Example: full price 1200, charged 1000, 2 pieces
                    // adds 400.
                    kedvezmeny += if (tt.menu_id == null) (tt.teljesarmod - tt.termekarmod) * tt.termekdarab else if (tt.menu_id == tt.rendelesid)
                        (tt.teljesarmod - tt.termekarmod) * tt.termekdarab else 0.0
					// Fields are joined with '~': menu id (empty if none), quantity, the literal
					// 100, full unit price, and the name with its packaging.
					szamlakep.append((tt.menu_id?.toString() ?: "") + "~" + Math.ToString(tt.termekdarab) + "x~100~" + Math.ToString(tt.teljesarmod)
						+ "~" + App.ekezetconvert_vissza(tt.termeknev) + " " + App.ekezetconvert_vissza(tt.kiszerelesnev)
						+ "\r\n")
					for (m in tt.modositok) {
						if (m.modosito_teljesar != 0.0)
							// Only priced modifiers are printed, and their count is multiplied by
							// the item quantity, so 2 modifiers on 3 items print as 6x.
							szamlakep.append("~" + Math.ToString(m.modosito_darab * tt.termekdarab) + "x~100~~   "
								+ App.ekezetconvert_vissza(m.modosito_nev) + " (" + Math.ToString(m.modosito_teljesar) + ")"
								+ "\r\n")
					}
				}
                kedvezmeny = Math.Round(kedvezmeny, App.alappenzkerek, kerek)
                val szervizdj = Math.Round(t.vendegszervizdij, App.alappenzkerek, kerek)
				// The discount, service fee and courier fee lines are added only when positive;
				// the discount is printed negated.
				if (kedvezmeny > 0) szamlakep.append("~~100~" + Math.ToString(-kedvezmeny) + "~" + App.ekezetconvert_vissza(App.szava("Kedvezmény")) + "\r\n")
				if (szervizdj > 0) szamlakep.append("~~100~" + Math.ToString(szervizdj) + "~" + App.ekezetconvert_vissza(b.ertek("szernev")) + "\r\n")
				if (futardijbrutto > 0) szamlakep.append("~~100~" + Math.ToString(futardijbrutto) + "~" + App.ekezetconvert_vissza(b.ertek("futardijmegnevezes")) + "\r\n")
				// Drops the CRLF after the last line.
				val szamlakeps = szamlakep.toString().trimEnd('\r', '\n')

                //ÁFA-bontás: a számlára a beállítás szerinti, a rendeles_szamlak_afa-ba a bontott lista kerül
                val afabontastipus = if (b.ertek("afaosszevonas") == "1") 1 else 0
                // afa1 follows the afaosszevonas setting, and only its second element is stored on
                // the invoice; the per-rate rows come from a second call with type 0. A null
                // result from either call throws and rolls back the transaction.
                val afa1 = hu.ixsavan.ixsavan.tableload.globals.get_afalist_uj(db, t.termekek, t.aktszerviz, t.vendegszervizdij, afabontastipus, "",
                    futardijbrutto, b.ertek("szernev"), b.ertek("szervizafa"), b.ertek("futardijmegnevezes"), b.ertek("elvitelszerviz")) ?: error("afabontas")
                val afalistBontott = hu.ixsavan.ixsavan.tableload.globals.get_afalist_uj(db, t.termekek, t.aktszerviz, t.vendegszervizdij, 0, "",
                    futardijbrutto, b.ertek("szernev"), b.ertek("szervizafa"), b.ertek("futardijmegnevezes"), b.ertek("elvitelszerviz"))?.first
                    ?: error("afabontas")

                // vegossz has a total line and a payable line with the same amount; the euro line
                // is added only when App.euroar is set and the gyorsgomb list contains 3.
                val vegossz1 = App.ekezetconvert_vissza(globals.szamformaz(vegosszegtotal) + App.alappenznem) + "|" + App.ekezetconvert_vissza(App.szava("Összesen:"))
                var vegossz = vegossz1 + "\r\n" + App.ekezetconvert_vissza(globals.szamformaz(vegosszegtotal) + App.alappenznem) + "|" + App.ekezetconvert_vissza(App.szava("Fizetendő:"))
                val euroar = App.euroar
                if (euroar != null) if (b.ertek("gyorsgomb").split(',').contains("3")) vegossz += "\r\n" + "(" + App.ekezetconvert_vissza(globals.szamformaz(Math.Round(vegosszegtotal / euroar , 2)) + " Eu)|")

                var rszFizetoeszkozok = ""
                // The payments text is built only when szamla_penznem is 1; a payment whose
                // fizetoeszkoz id has no row is left out.
                if (b.ertek("szamla_penznem") == "1") {
                    rszFizetoeszkozok = App.szava("Fizetve:") + "\n"
                    for (fz in fizetoeszkozok) {
                        adatbazis.ExecuteReader(db,"SELECT fizetoeszkoz.hosszunev AS hosszunev, fizetoeszkoz.rovidnev AS rovidnev FROM fizetoeszkoz WHERE fizetoeszkoz.fizetoeszkozid = ?", fz.penznem).use {
                            if (it.moveToFirst()) rszFizetoeszkozok += "   " + App.ekezetconvert(adatbazis.mezo(it, "hosszunev")) + ": " + globals.szamformaz(fz.osszeg) + " " + App.ekezetconvert(adatbazis.mezo(it, "rovidnev")) + "\n"
                        }
                    }
                }

                //Számla rögzítése a következő sorszámmal
                val szamlakid = fm.rendeles_szamlak + 1
				adatbazis.ExecuteNonQuery(db, "INSERT INTO rendeles_szamlak (szamlakid, sz_asztal_rendeles_id, nyomtatkep, afabontas, helyszin_id, gep_id, user_id, munkanap_id, datum, szamla_vegosszeg, vegossz, fizetoeszkozok, szamla_kerekites) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", szamlakid, aktasztalrendelesid, szamlakeps, afa1.second, 16, App.gepid, zarando.aktuserid, aktmunkanap, globals.curtime(), vegosszegtotal, vegossz, if (rszFizetoeszkozok == "") null else App.ekezetconvert_vissza(rszFizetoeszkozok), 0)
				db.execSQL("UPDATE szinkron SET rendeles_szamlak = '" + szamlakid + "'")

				//Számla ÁFA-sorai
                var szamlakafaid = fm.rendeles_szamlak_afa
				for (a in afalistBontott) {
                    szamlakafaid += 1
					// Service-fee rows (szervizdije non-zero) store no VAT id and put szervizdije
					// in the type column; other rows store afaid with type 0.
					adatbazis.ExecuteNonQuery(db, "INSERT INTO rendeles_szamlak_afa (szamlakafaid, szamla_afaszamlakid, szamla_afaasztalrendelesid, szamla_afaid, szamla_afa_tipus, szamla_afa_osszeg, szamla_afa_ertek) VALUES (?, ?, ?, ?, ?, ?, ?)",
						szamlakafaid, szamlakid, aktasztalrendelesid, if (a.szervizdije != 0) null else a.afaid, if (a.szervizdije != 0) a.szervizdije else 0, a.brutto, a.afa_ertek)
				}
				db.execSQL("UPDATE szinkron SET rendeles_szamlak_afa = '" + szamlakafaid + "'")

				//Asztalrendelés és számla összerendelése
                val utolsoasztrend = fm.asztal_rendeles_szamlak + 1
				adatbazis.ExecuteNonQuery(db, "INSERT INTO asztal_rendeles_szamlak (asztrend_szamlak, x_asztal_rendeles_id, x_rendeles_szamlak_id) VALUES (?, ?, ?)", utolsoasztrend, aktasztalrendelesid, szamlakid)
				db.execSQL("UPDATE szinkron SET asztal_rendeles_szamlak = '" + utolsoasztrend + "'")

				//Kifizetések rögzítése
                var utolsofizetes = fm.rendeles_kifizetes
				// One payment row per entry: one without a Wolt discount and two with it, all
				// linked to the new invoice.
				for (fz in fizetoeszkozok) {
                    utolsofizetes += 1
					adatbazis.ExecuteNonQuery(db, "INSERT INTO rendeles_kifizetes (rendkifid, rendkifiz_osszeg, penznem, asztal_rendeles_id, gep_id, rendeles_kifizetes_datum, user_id, szamlak_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
						utolsofizetes, fz.osszeg, fz.penznem, aktasztalrendelesid, App.gepid, globals.curtime(), zarando.aktuserid, szamlakid)
				}
				db.execSQL("UPDATE szinkron SET rendeles_kifizetes = '" + utolsofizetes + "'")

				// Status 2 closes the order, so zarando and both polling queries no longer match
				// it.
				adatbazis.ExecuteNonQuery(db,"UPDATE asztal_rendeles SET munkanap_id = ?, zaras_osszeg = ?, status = 2, vegeido = ?, " + syncfelcase + " WHERE asztalrendelesid = ?", aktmunkanap, vegosszegtotal, globals.curtime(), aktasztalrendelesid)
				db.setTransactionSuccessful()

                // The counters advance only after the transaction is marked successful, so a
                // rolled-back attempt reuses the same ids next time.
                fm.rendeles_szamlak = szamlakid
                fm.rendeles_szamlak_afa = szamlakafaid
                fm.asztal_rendeles_szamlak = utolsoasztrend
                fm.rendeles_kifizetes = utolsofizetes
            }
			catch (ex: Exception) {
				globals.hiba(ex.message + globals.stacktrace(ex))
			}
			finally {
				db.endTransaction()
			}
		}
		catch (ex: Exception) {globals.hiba(ex.message + globals.stacktrace(ex))}
	}
}
