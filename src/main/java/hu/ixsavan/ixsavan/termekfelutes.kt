/*
 * Drives the order-taking screen for one table. The companion hands the opening arguments over
 * through a static array, and onCreate loads the table's saved rows, the categories and the button
 * grid. Compose state fields then redraw the screen as things change. Rows live in termekgrid: one
 * column per guest with column 0 shared, or one per round when alapbontas is 3. Unsaved rows carry
 * ids below -1, and only mentes turns them into database rows, in one transaction, using ids from
 * the forgalommezok counters. Every edit ends in mindentujraszamol, which recomputes totals, the
 * customer display and round state. Saving starts an immediate sync and kitchen printing on worker
 * threads, and payment opens the fizetes overlay on saved rows.
 */
package hu.ixsavan.ixsavan

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.MidpointRounding
import hu.ixsavan.ixsavan.tableload.modositokgridtype
import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap
import java.util.Calendar

// Termékfelütés: egy asztal (vagy a gép virtuális asztala) rendelésének felvétele, körök, vendégek, mentés, fizetésre átadás
class termekfelutes : FruitForm() {
    companion object {
        /** A legutóbb fizetett asztalrendelés, amelynek számláját még sztornózni lehet. */
        var megmaradtutolsoasztalrendelesid: Long = -1
        /**
         * Opening arguments in order: order id (-1 for none), table id, guest count, round, gyors
         * flag and elvitel flag. megnyit writes them and onCreate reads them, so they must be set
         * just before the activity starts.
         */
        private var nyitasiadatok: LongArray = longArrayOf(-1, 0, 0, 0, 0, 0)

        fun megnyit(ctx: Context, asztalrendelesid: Long, asztal_id: Long, szekszam: Int, kor: Int, gyors: Int, elvitel: Int) {
            try {
                nyitasiadatok = longArrayOf(asztalrendelesid, asztal_id, szekszam.toLong(), kor.toLong(), gyors.toLong(), elvitel.toLong())
                // A context that is not an Activity needs a new task to start an activity.
                ctx.startActivity(Intent(ctx, termekfelutes::class.java).addFlags(if (ctx is android.app.Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
        }

        /** Konyhai blokk nyomtatása a háttérben, az eredményt a UI szálon kapja a visszahívás. */
        @Suppress("UNCHECKED_CAST")
        fun runCallbackTask(owner: termekfelutes, asztalrendelesid: Long, szoveg: String, b1: Boolean, b2: Boolean, asztalnev: String, b3: Boolean, asztal_id: Long, kor: Int, kesz: Function1<*, *>) {
            // The kitchen print runs on the calling thread, so callers use a worker thread. The
            // flag blocks idle logout and the next-round button during printing; it is cleared on
            // the UI thread together with the callback, or directly on failure.
            try {
                owner.nyomtatasfolyamatban = true
                val v = konyhanyomtato.konyhanyomtato(owner, asztalrendelesid, szoveg, b1, b2, asztalnev, b3, asztal_id)
                owner.runOnUiThread {
                    owner.nyomtatasfolyamatban = false
                    (kesz as (konyhanyomtato.valasztype) -> Unit)(v)
                }
            } catch (ex: Exception) {
                owner.nyomtatasfolyamatban = false
                globals.hiba("kor $kor: " + ex.message + globals.stacktrace(ex))
            }
        }

        /**
         * SET fragment used by every update of an existing row: 1 (in sync) becomes 2 (to upload),
         * and 3 (being sent) becomes 4 so the sync acknowledgement leaves it pending. 2, 4 and
         * NULL keep their value.
         */
        private const val syncfelsql = " syncfel =  CASE WHEN syncfel = 2 THEN 2 WHEN syncfel is null  THEN  null WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"
    }

    // --- asztal ---
    var asztalrendelesid: Long = -1
    /**
     * Negative values are virtual tables; their name comes from the translation or from the
     * order's virt_nev.
     */
    var asztal_id: Long = 0
    var asztalnev by mutableStateOf("")
    var szekszam by mutableStateOf(0)
    /**
     * 1 keeps the screen open after saving by reloading it, and closing then goes to the main
     * window instead of the table map.
     */
    var gyors = 0
    /**
     * Non-zero when the asztal row sets nincsszerviz, which removes the service charge from every
     * row.
     */
    var nincsszerviz = 0
    /**
     * Copied from jogos.fizetes; the payment buttons are enabled only when it is 1.
     */
    var asztalfizetesjog = 1
    var akthelyszin: Long = App.helyszin
    /** A házhozszállítás virtuális asztala (-gepid): -100 és 0 közötti asztal_id, mint hazhozszallitas/napizaras/kds. */
    val hazhozszallitase: Boolean get() = asztal_id < 0 && asztal_id >= -100
    val syncfelcase: String get() = syncfelsql

    // --- kedvezmény, VIP, szervízdíj (asztal_rendeles) ---
    var aktkedvezmeny: Long = -1
    var vip_id: Long = -1
    var viptipus: Long = -1
    /**
     * Service charge percent, starting from the counter's rate and replaced by the stored
     * szervizdij of a loaded order.
     */
    var aktszerviz: Double = 0.0
    /**
     * 1 makes every newly entered row takeaway.
     */
    var aktivelvitel by mutableStateOf(0)
    /** Vendégenkénti tulajdonságok (tulajdonsag_vendeg), a vendég-/szék-párbeszédablakok töltik. */
    val vtulajdonsagok = ArrayList<tulajdonsagcsoporttype>()

    // --- rendelési sorok ---
    var alapbontas: Int = tableloadalapbontas()
    val termekgrid = mutableStateListOf<termekgridtype>()
    /**
     * Selection cursor: vendeg is the column index and sor the row index inside it, with -1 for no
     * row.
     */
    val aktkek = aktkektype(this)
    var osszesen by mutableStateOf(0.0)
    var kormod by mutableStateOf(false)
    /**
     * Round given to newly entered rows.
     */
    var aktkor by mutableStateOf(1)
    /**
     * Round last sent to the kitchen, as stored on asztal_rendeles.
     */
    var aktiv_kor = 0
    /**
     * Smallest round above aktiv_kor that has rows, recomputed by korokszamol.
     */
    var minkor = 0
    var maxkor by mutableStateOf(1)

    // --- mennyiség, kiszerelés, módosítók ---
    var db1 by mutableStateOf("")
    var dbaktiv by mutableStateOf(false)
    val kisz = mutableStateListOf<kiszgombtype>()
    var merlegmereslathato by mutableStateOf(false)
    /**
     * 1 shows the modifier window.
     */
    var modosaktiv by mutableStateOf(0)
    val modlist = mutableStateListOf<modositoktype>()
    val modcsoportok = mutableStateListOf<modositocsoptype>()
    var kotmodbovitett = false

    // --- gombnézet ---
    var aktgombnezet: Long by mutableStateOf(1L)
    var maxkockasor = 10
    var maxkockaoszlop = 7
    val gombnezet = mutableStateListOf<termeknormal>()
    var gombvalaszto: gombnezetvalaszt? by mutableStateOf(null)
    var gombszerkesztes by mutableStateOf(false)
    val kategoriak = mutableStateListOf<kategoriatype>()
    /**
     * -1 shows the configured button view; any other value fills the grid with that category's
     * products.
     */
    var aktkategoria: Long by mutableStateOf(-1L)

    // --- fizetés ---
    var fizetesform: fizetes? by mutableStateOf(null)
    var fizetesfolyamatban by mutableStateOf(false)
    var nyomtatasfolyamatban by mutableStateOf(false)
    var utolsostornofut = false
    /**
     * true while mentes writes; a second mentes returns false in the meantime, and idle logout
     * waits.
     */
    var mentesfut = false

    private fun tableloadalapbontas(): Int = App.beallitasok?.ertek("alapbontas")?.toIntOrNull() ?: hu.ixsavan.ixsavan.tableload.globals.alapbontas

    fun szava(szo: String): String = App.szava(szo)

    /**
     * Runs raw SQL and only logs failures, with the statement appended to the log text.
     */
    fun DB2exec(sqll: String) {
        try {
            adatbazis.kapcsolat().execSQL(sqll)
        } catch (ex: Exception) {
            globals.hiba(ex.message + sqll + globals.stacktrace(ex))
        }
    }

    /**
     * Order matters: the opening arguments are copied before asztalfeltolt, which reads asztal_id
     * and asztalrendelesid, and the grids are filled before setContent first draws them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onDestroy clears this global reference only if it still points to this instance.
        App.termekform = this
        globals.aktstack = "termek"
        val n = nyitasiadatok
        asztalrendelesid = n[0]
        asztal_id = n[1]
        szekszam = n[2].toInt()
        // The round is at least 1.
        aktkor = maxOf(1, n[3].toInt())
        gyors = n[4].toInt()
        aktivelvitel = n[5].toInt()
        val b = App.beallitasok
        maxkockasor = b?.ertek("maxkockasor")?.toIntOrNull() ?: 10
        maxkockaoszlop = b?.ertek("maxkockaoszlop")?.toIntOrNull() ?: 7
        asztalfizetesjog = jogos.fizetes
        aktszerviz = App.pultszervizdij(akthelyszin)
        asztalfeltolt()
        kategoriafeltolt()
        gombnezetkitesz()
        setContent { felulet() }
        szekszamkeres_megnyit()
    }

    override fun onResume() {
        super.onResume()
        globals.aktstack = "termek"
    }

    override fun onDestroy() {
        // Clears the customer display with an empty list and a zero total.
        if (App.termekform === this) { App.termekform = null; vevokijelzo.frissit(listOf(), 0.0, "", "") }
        // Stops each row's timer so none keeps running after the screen is gone.
        for (g in termekgrid) for (t in g.termekek) t.timer1.Stop()
        super.onDestroy()
    }

    /** Tétlenség: a nem mentett sorok elvesznek, vissza a bejelentkezéshez. */
    override fun tetlenkilepes() {
        // Passes true, so bezar goes to the main window.
        megse_Click(true)
    }

    /** Fizetés vagy mentés közben nem lép ki. */
    override fun tetlenkilephet(): Boolean = fizetesform == null && !mentesfut && !nyomtatasfolyamatban

    // ---------------------------------------------------------------------------------------
    // Betöltés

    /** Az asztal adatai és a mentett sorai (rendeles + rendeles_modositok) a helyi adatbázisból. */
    fun asztalfeltolt() {
        try {
            val DB = adatbazis.kapcsolat()
            // Stops the previous rows' timers before the grid is rebuilt, because gyors mode also
            // calls this after saving.
            for (g in termekgrid) for (t in g.termekek) t.timer1.Stop()
            termekgrid.clear()
            // Only virtual tables look up an existing order here: the newest one of this machine
            // with a status below 2. The scalar comes back as text, so it is parsed through
            // Double.
            if (asztalrendelesid == -1L && asztal_id < 0L) {
                // A virtuális (gyorsterminál) asztalnak vagy egy szabad asztalnak is lehet már nyitott rendelése
                asztalrendelesid = adatbazis.ExecuteScalar(DB, "SELECT asztalrendelesid FROM asztal_rendeles WHERE asztal_id = ? AND IFNULL(status, 0) < 2 AND gep_id = ? ORDER BY asztalrendelesid DESC LIMIT 1", asztal_id, App.gepid)?.toDoubleOrNull()?.toLong() ?: -1L
            }
            asztalnev = if (asztal_id < 0) szava("Gyorsterminál") else App.ekezetconvert(adatbazis.ExecuteScalar(DB, "SELECT nev FROM asztal WHERE asztalid = ?", asztal_id))
            // A NULL nincsszerviz or an unknown table gives 0.
            nincsszerviz = adatbazis.ExecuteScalar(DB, "SELECT IFNULL(nincsszerviz, 0) FROM asztal WHERE asztalid = ?", asztal_id)?.toDoubleOrNull()?.toInt() ?: 0
            if (asztalrendelesid != -1L) {
                adatbazis.ExecuteReader(DB, "SELECT IFNULL(szekszam, 0) AS szekszam, IFNULL(aktiv_kor, 0) AS aktiv_kor, IFNULL(aktivelvitel, 0) AS aktivelvitel, IFNULL(kedvezmeny_id, -1) AS kedvezmeny_id, IFNULL(vip_id, -1) AS vip_id, szervizdij, IFNULL(virt_nev, '') AS virt_nev FROM asztal_rendeles WHERE asztalrendelesid = ?", asztalrendelesid).use { c ->
                    if (c.moveToFirst()) {
                        szekszam = globals.ertekl(c, "szekszam").toInt()
                        aktiv_kor = globals.ertekl(c, "aktiv_kor").toInt()
                        aktivelvitel = globals.ertekl(c, "aktivelvitel").toInt()
                        aktkedvezmeny = globals.ertekl(c, "kedvezmeny_id")
                        vip_id = globals.ertekl(c, "vip_id")
                        // viptipus is 0 when the order has a VIP and -1 otherwise.
                        viptipus = if (vip_id == -1L) -1 else 0
                        // A NULL stored service charge keeps the counter's rate.
                        adatbazis.mezo(c, "szervizdij").toDoubleOrNull()?.let { aktszerviz = it }
                        if (asztal_id < 0 && adatbazis.mezo(c, "virt_nev") != "") asztalnev = App.ekezetconvert(adatbazis.mezo(c, "virt_nev"))
                    }
                }
            }
            // Round mode always has 21 columns (0 to 20); guest mode has column 0 plus one per
            // guest, e.g. 4 guests give 5 columns.
            val oszlopok = if (alapbontas == 3) 21 else szekszam + 1
            for (i in 0 until oszlopok) termekgrid.add(termekgridtype().also { it.vendeg_idx = i })

            if (asztalrendelesid != -1L) {
                val sorok = ArrayList<termekgridtyp>()
                // Cancelled rows (storno_id set) are excluded; the joins add product, size and
                // user data, and syncfel gives each row's local upload state.
                val sql = "SELECT rendelesid, rendeles.termek_id AS termek_id, IFNULL(ter_ki_id, 0) AS ter_ki_id, termek_nev, termek_db, termek_ar, IFNULL(szek_id, 0) AS szek_id, rendelesido, IFNULL(user_id, 0) AS user_id, kedvezmeny_id, kedvezmeny_szzlk, " +
                        "IFNULL(extra_modos, '') AS extra_modos, rendeles.menu_id AS menu_id, IFNULL(nyomt, 0) AS nyomt, IFNULL(kor_szam, 0) AS kor_szam, IFNULL(r_tarifa, '') AS r_tarifa, tar_ido, tar_start, IFNULL(rafaertek, 0) AS rafaertek, IFNULL(elvitel, 0) AS elvitel, IFNULL(rdrs, 0) AS rdrs, rkapcsid, IFNULL(rtermekszerviz, 0) AS rtermekszerviz, IFNULL(rrepohar, 0) AS rrepohar, " +
                        "IFNULL(termek.szulo, 0) AS szulo, IFNULL(termek.afa_id, 0) AS afa_id, IFNULL(termek.kapkedvez, 1) AS kapkedvez, IFNULL(kiszerelesnev, '') AS kiszerelesnev, IFNULL(user.nev, '') AS usernev, kds_kiadva, rendeles.syncfel AS syncfel " +
                        "FROM rendeles LEFT JOIN termek ON termekid = rendeles.termek_id LEFT JOIN termek_kiszereles ON termekkiszerelesid = ter_ki_id LEFT JOIN kiszereles ON kiszerelesid = kiszereles_id LEFT JOIN user ON userid = user_id " +
                        "WHERE asztal_rendeles_id = ? AND storno_id IS NULL ORDER BY rendelesid"
                adatbazis.ExecuteReader(DB, sql, asztalrendelesid).use { c ->
                    while (c.moveToNext()) {
                        val t = termekgridtyp()
                        t.rendelesid = globals.ertekl(c, "rendelesid")
                        t.termekid = globals.ertekl(c, "termek_id")
                        t.termekkiszerelesid = globals.ertekl(c, "ter_ki_id")
                        t.termeknev = App.ekezetconvert(adatbazis.mezo(c, "termek_nev"))
                        t.kiszerelesnev = App.ekezetconvert(adatbazis.mezo(c, "kiszerelesnev"))
                        t.termeknev_teljes = t.termeknev + " " + t.kiszerelesnev
                        t.termekdarab = adatbazis.mezo(c, "termek_db").toDoubleOrNull() ?: 1.0
                        t.teljesar = adatbazis.mezo(c, "termek_ar").toDoubleOrNull() ?: 0.0
                        t.vendeg = globals.ertekl(c, "szek_id").toInt()
                        // A time that cannot be parsed falls back to the epoch.
                        t.rendelesiido = try { java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).parse(adatbazis.mezo(c, "rendelesido")) ?: java.util.Date(0L) } catch (e: Exception) { java.util.Date(0L) }
                        t.userid = globals.ertekl(c, "user_id")
                        t.usernev = App.ekezetconvert(adatbazis.mezo(c, "usernev"))
                        t.kedvezmeny_id = adatbazis.mezo(c, "kedvezmeny_id").toDoubleOrNull()?.toLong()
                        t.kedvezmeny_szaz = adatbazis.mezo(c, "kedvezmeny_szzlk").toDoubleOrNull()
                        t.extramodose = App.ekezetconvert(adatbazis.mezo(c, "extra_modos"))
                        t.menu_id = adatbazis.mezo(c, "menu_id").toDoubleOrNull()?.toLong()
                        t.nyomt = globals.ertekl(c, "nyomt").toInt()
                        t.kor_szame = globals.ertekl(c, "kor_szam").toInt()
                        t.afa_ertek = adatbazis.mezo(c, "rafaertek").toDoubleOrNull() ?: 0.0
                        t.afaid = globals.ertekl(c, "afa_id")
                        t.elviteles = globals.ertekl(c, "elvitel").toInt()
                        t.drs = globals.ertekl(c, "rdrs").toInt()
                        t.rkapcsid = adatbazis.mezo(c, "rkapcsid").toDoubleOrNull()?.toLong()
                        t.termekszerviz = globals.ertekl(c, "rtermekszerviz").toInt()
                        t.repohar = globals.ertekl(c, "rrepohar").toInt()
                        t.szulo = globals.ertekl(c, "szulo")
                        t.kapkedvez = globals.ertekl(c, "kapkedvez").toInt()
                        t.kds_kiadva = adatbazis.mezo(c, "kds_kiadva").toDoubleOrNull()?.toInt()
                        t.syncfel = adatbazis.mezo(c, "syncfel").toDoubleOrNull()?.toInt() ?: 0
                        t.tar_ido = adatbazis.mezo(c, "tar_ido").toDoubleOrNull()?.toInt()
                        t.tar_starte = adatbazis.mezo(c, "tar_start").toDoubleOrNull()?.toInt()
                        // The unit price is recomputed from the stored full price, using the
                        // current time periods and discounts.
                        t.termekar = kedvezmenycheck(t.teljesar, t.termekid, t.szulo, t.kedvezmeny_szaz, t.kapkedvez, t)
                        t.tarifa = adatbazis.mezo(c, "r_tarifa")
                        sorok.add(t)
                    }
                }
                // Invalidated modifiers are skipped; each remaining one is attached to its row by
                // rendeles_id, and those whose row was not loaded are dropped.
                adatbazis.ExecuteReader(DB, "SELECT rendeles_id, modosito_id, IFNULL(mod_ar, 0) AS mod_ar, IFNULL(mod_darab, 0) AS mod_darab, modcsoportmod_id FROM rendeles_modositok WHERE asztal_rendeles_id = ? AND invalid IS NULL ORDER BY rendelesmodositokid", asztalrendelesid).use { c ->
                    while (c.moveToNext()) {
                        val t = sorok.firstOrNull { it.rendelesid == globals.ertekl(c, "rendeles_id") } ?: continue
                        t.modositok.add(modositosor(globals.ertekl(c, "modosito_id"), adatbazis.mezo(c, "mod_ar").toDouble(), adatbazis.mezo(c, "mod_darab").toDouble().toInt(), adatbazis.mezo(c, "modcsoportmod_id").toDoubleOrNull()?.toLong()))
                    }
                }
                // Rows are placed in columns only after their modifiers are attached.
                for (t in sorok) sorhozzaad(t)
                val legnagyobbkor = sorok.maxOfOrNull { it.kor_szam } ?: 0
                // New entries go into the round after the highest one used, capped at 18; e.g.
                // rows in rounds 1 and 3 give 4.
                if (sorok.isNotEmpty()) aktkor = minOf(legnagyobbkor + 1, 18)
            }
            minkor = korokszamol()
            // With guest columns the cursor starts on guest 1, otherwise on column 0, with no row
            // selected.
            aktkek.vendeg = if (termekgrid.size > 1 && alapbontas != 3) 1 else 0
            aktkek.sor = -1
            mindentujraszamol()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /** A még nem kiküldött (aktiv_kor utáni) körök közül a legkisebb; ha nincs ilyen, aktiv_kor marad. */
    private fun korokszamol(): Int {
        // Also raises maxkor to the larger of aktkor and the highest row round. Example: aktiv_kor
        // 1 with rows in rounds 1, 3 and 4 returns 3; with rows only in round 1 it returns 1.
        val korok = osszessor().map { it.kor_szam }
        maxkor = maxOf(aktkor, korok.maxOrNull() ?: 1)
        return korok.filter { it > aktiv_kor }.minOrNull() ?: aktiv_kor
    }

    fun osszessor(): List<termekgridtyp_alap> = termekgrid.flatMap { it.termekek }

    private fun oszlopa(t: termekgridtyp_alap): Int {
        // Round mode places a row in column kor_szam + 1 and guest mode in its guest column. The
        // result is clamped, so kor_szam 25 lands in column 20 and a negative guest in column 0.
        val i = if (alapbontas == 3) t.kor_szam + 1 else (t as? termekgridtyp)?.vendeg ?: 0
        return i.coerceIn(0, termekgrid.size - 1)
    }

    private fun sorhozzaad(t: termekgridtyp_alap) {
        termekgrid[oszlopa(t)].termekek.add(t)
    }

    private fun modositosor(modositoid: Long, ar: Double, darab: Int, csoport: Long?): modositokgridtype {
        // Name, type and quantity come from the cached modifiers; an unknown id leaves them empty
        // or 0 but keeps the given price and count.
        val m = modositokgridtype()
        val am = App.modositok[modositoid]
        m.modositoid = modositoid
        m.modosito_nev = am?.modosito_nev ?: ""
        m.modosito_tipus = am?.modosito_tipus ?: 0
        m.modosito_mennyiseg = am?.modosito_mennyiseg ?: 0.0
        m.modosito_ar = ar
        m.modosito_teljesar = ar
        m.modosito_darab = darab
        m.flag = 0
        m.modcsoportmod_id = csoport
        return m
    }

    fun kategoriafeltolt() {
        try {
            kategoriak.clear()
            // Lists only top-level, active categories visible at this counter; pult_lat plus the
            // counter id is a per-counter column, and NULL means visible.
            adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT kategoriaid, kategorianev FROM kategoria WHERE IFNULL(kategoriaszulo, 0) = 0 AND kat_inaktiv IS NULL AND IFNULL(pult_lat$akthelyszin, 1) = 1 ORDER BY kat_sorrend, kategorianev").use { c ->
                while (c.moveToNext()) kategoriak.add(kategoriatype(App.ekezetconvert(adatbazis.mezo(c, "kategorianev")), globals.ertekl(c, "kategoriaid")))
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * A gombnézet kockái (kocka_nezet + kocka_meret) az aktuális pulton és nézeten; a nézet n oszlopai (n-1)*100-tól
     * kezdődnek, a termek/kiszereles mezőben 24 vesszővel elválasztott érték áll (óránként egy), "k" = kategória,
     * "i" = gombnézet. Ha kategória van kiválasztva, annak termékei töltik ki a rácsot.
     */
    fun gombnezetkitesz() {
        try {
            // The grid is rebuilt as maxkockasor × maxkockaoszlop empty cells, stored row by row,
            // so cell (sor, oszlop) sits at index oszlop + sor * maxkockaoszlop.
            gombnezet.clear()
            for (s in 0 until maxkockasor) for (o in 0 until maxkockaoszlop)
                gombnezet.add(termeknormal().also { it.sor = s; it.oszlop = o })
            val DB = adatbazis.kapcsolat()
            val ora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            // In category mode, cells are filled in order with the products of the category and
            // its subcategories, one cell per size, by name with the default size first, until the
            // grid is full.
            if (aktkategoria != -1L) {
                var i = 0
                adatbazis.ExecuteReader(DB, "SELECT termekkiszerelesid, termek_id FROM termek JOIN termek_kiszereles ON termek_id = termekid AND kisz_valid IS NULL LEFT JOIN kategoria ON kategoriaid = szulo WHERE termek.inaktiv IS NULL AND (szulo = ? OR kategoriaszulo = ?) AND IFNULL(termek.pult_lat$akthelyszin, 1) = 1 ORDER BY termek.nev, alapkisz DESC", aktkategoria, aktkategoria).use { c ->
                    while (c.moveToNext() && i < gombnezet.size) {
                        termekbetolt(DB, gombnezet[i], globals.ertekl(c, "termek_id"), adatbazis.mezo(c, "termekkiszerelesid"))
                        i++
                    }
                }
                return
            }
            // View n uses columns (n-1)*100+1 to n*100; e.g. view 2 reads columns 101 to 200, and
            // column 101 becomes column 0.
            val ofszet = (aktgombnezet - 1) * 100
            adatbazis.ExecuteReader(DB, "SELECT sor_szam, oszlop_szam, IFNULL(termek, '') AS termek, IFNULL(kiszereles, '') AS kiszereles, knszin, IFNULL(meretx, 1) AS meretx, IFNULL(merety, 1) AS merety FROM kocka_nezet LEFT JOIN kocka_meret ON sor = sor_szam AND oszlop = oszlop_szam AND kocka_meret.pult_id = kocka_nezet.pult_id WHERE kocka_nezet.pult_id = ? AND oszlop_szam > ? AND oszlop_szam <= ?", akthelyszin, ofszet, ofszet + 100).use { c ->
                while (c.moveToNext()) {
                    val sor = globals.ertekl(c, "sor_szam").toInt() - 1
                    val oszlop = (globals.ertekl(c, "oszlop_szam") - ofszet).toInt() - 1
                    // Positions outside the configured grid are ignored.
                    if (sor !in 0 until maxkockasor || oszlop !in 0 until maxkockaoszlop) continue
                    // Takes the value for the current hour, or the first one when the list is
                    // shorter; e.g. at 14:xx it uses element 14.
                    val ertek = adatbazis.mezo(c, "termek").split(',').let { it.getOrNull(ora) ?: it[0] }.trim()
                    if (ertek == "") continue
                    val k = gombnezet[oszlop + sor * maxkockaoszlop]
                    // Spans are clamped to fit the grid; e.g. a 3-wide button in 0-based column 5
                    // of 7 is cut to 2.
                    k.meretx = globals.ertekl(c, "meretx").toInt().coerceIn(1, maxkockaoszlop - oszlop)
                    k.merety = globals.ertekl(c, "merety").toInt().coerceIn(1, maxkockasor - sor)
                    // k followed by an id is a category and i followed by an id is another button
                    // view; a non-numeric id skips the cell.
                    when (ertek[0]) {
                        'k', 'i' -> {
                            val id = ertek.substring(1).toLongOrNull() ?: continue
                            k.tipus = if (ertek[0] == 'k') 2 else 3
                            k.termekid = id
                            k.termeknev = App.ekezetconvert(if (k.tipus == 2) adatbazis.ExecuteScalar(DB, "SELECT kategorianev FROM kategoria WHERE kategoriaid = ?", id)
                                else adatbazis.ExecuteScalar(DB, "SELECT gombnezetnev FROM kocka_nezetek WHERE gombnezetekid = ?", id))
                        }
                        else -> termekbetolt(DB, k, ertek.toLongOrNull() ?: continue, adatbazis.mezo(c, "kiszereles").split(',').let { it.getOrNull(ora) ?: it[0] }.trim())
                    }
                    gombszinbol(adatbazis.mezo(c, "knszin"))?.let { k.szin = it }
                    // a nagyobb kocka alatti helyek foglaltak, de nem látszanak
                    for (y in 0 until k.merety) for (x in 0 until k.meretx) if (x + y > 0) {
                        val alatta = gombnezet[oszlop + x + (sor + y) * maxkockaoszlop]
                        alatta.termekid = 0
                        alatta.lathato = false
                    }
                }
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /** Egy termékkocka adatai: név, kiszerelés, pult szerinti ár, ÁFA, módosítók, visszaszámlálás. */
    private fun termekbetolt(DB: SQLiteDatabase, k: termeknormal, termekid: Long, kiszid: String) {
        // The price is the counter-specific column when it is set, otherwise the base price.
        val sql = "SELECT termekid, nev, IFNULL(szulo, 0) AS szulo, IFNULL(termek.szin, '') AS szin, IFNULL(termek.afa_id, 0) AS afa_id, IFNULL(afa_ertek, 0) AS afa_ertek, menu_id, IFNULL(kapkedvez, 1) AS kapkedvez, IFNULL(repohar, 0) AS repohar, IFNULL(termekszerviz, 0) AS termekszerviz, " +
                "IFNULL(visszaszamlalos, 0) AS visszaszamlalos, IFNULL(drs, 0) AS drs, termekkiszkapcs, IFNULL(termek_mod_kot, '') AS termek_mod_kot, IFNULL(tarifa, '') AS tarifa, elvmod, termekkiszerelesid, IFNULL(kiszerelesnev, '') AS kiszerelesnev, IFNULL(termek_kiszereles.pult_ar_$akthelyszin, termek_kiszereles.ar) AS ar " +
                "FROM termek LEFT JOIN afa ON afaid = termek.afa_id JOIN termek_kiszereles ON termek_id = termekid AND kisz_valid IS NULL LEFT JOIN kiszereles ON kiszerelesid = kiszereles_id WHERE termekid = ? ORDER BY CASE WHEN termekkiszerelesid = ? THEN 0 ELSE 1 END, alapkisz DESC"
        // Sizes arrive with the requested size first, then the default size. The first row fills
        // the cell, and up to three rows fill the size slots.
        adatbazis.ExecuteReader(DB, sql, termekid, kiszid.toLongOrNull() ?: -1L).use { c ->
            var i = 0
            while (c.moveToNext()) {
                val ar = adatbazis.mezo(c, "ar").toDoubleOrNull() ?: 0.0
                val kn = App.ekezetconvert(adatbazis.mezo(c, "kiszerelesnev"))
                when (i) {
                    0 -> { k.kiszereles.ar1 = ar; k.kiszereles.kiszid1 = globals.ertekl(c, "termekkiszerelesid"); k.kiszereles.kiszerelesnev1 = kn }
                    1 -> { k.kiszereles.ar2 = ar; k.kiszereles.kiszid2 = globals.ertekl(c, "termekkiszerelesid"); k.kiszereles.kiszerelesnev2 = kn }
                    2 -> { k.kiszereles.ar3 = ar; k.kiszereles.kiszid3 = globals.ertekl(c, "termekkiszerelesid"); k.kiszereles.kiszerelesnev3 = kn }
                }
                if (i == 0) {
                    k.tipus = 1
                    k.termekid = termekid
                    k.termekkiszerelesid = adatbazis.mezo(c, "termekkiszerelesid")
                    k.termeknev = App.ekezetconvert(adatbazis.mezo(c, "nev"))
                    k.termeknev2 = kn
                    k.termekar = globals.szamformaz(ar) + App.alappenznem
                    k.szulo = globals.ertekl(c, "szulo")
                    // Main category: the parent of the product's category, or the category itself
                    // when it is top-level.
                    k.fokat = adatbazis.ExecuteScalar(DB, "SELECT CASE WHEN IFNULL(kategoriaszulo, 0) = 0 THEN kategoriaid ELSE kategoriaszulo END FROM kategoria WHERE kategoriaid = ?", k.szulo)?.toDoubleOrNull()?.toLong() ?: k.szulo
                    gombszinbol(adatbazis.mezo(c, "szin"))?.let { k.szin = it }
                    k.afaid = globals.ertekl(c, "afa_id")
                    k.afa_ertek = adatbazis.mezo(c, "afa_ertek").toDoubleOrNull() ?: 0.0
                    k.menu_id = adatbazis.mezo(c, "menu_id").toDoubleOrNull()?.toLong()
                    k.kapkedvez = globals.ertekl(c, "kapkedvez").toInt()
                    k.repohar = globals.ertekl(c, "repohar").toInt()
                    k.termekszerviz = globals.ertekl(c, "termekszerviz").toInt()
                    k.termekvisszatipus = globals.ertekl(c, "visszaszamlalos").toInt()
                    // Countdown products show the remaining count kept in termekvisszasync.
                    k.termekvissza = if (k.termekvisszatipus == 1) termekvisszasync.termekvissza[termekid] ?: 0 else 0
                    k.drs = globals.ertekl(c, "drs").toInt()
                    k.termekkiszkapcs = adatbazis.mezo(c, "termekkiszkapcs").toDoubleOrNull()?.toLong()
                    k.termek_mod_kot = adatbazis.mezo(c, "termek_mod_kot")
                    k.tarifa = adatbazis.mezo(c, "tarifa")
                    k.elvmod = adatbazis.mezo(c, "elvmod").toDoubleOrNull()?.toLong()
                }
                i++
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Felütés

    fun kocka_Click(k: termeknormal) {
        // In edit mode, a click opens the button editor for the cell when it loads. Otherwise type
        // 2 opens a category, type 3 switches the view, and a product cell enters a row.
        try {
            if (gombszerkesztes) {
                gombvalaszto = gombnezetvalaszt(this, k).takeIf { it.betolt() }
                return
            }
            when (k.tipus) {
                2 -> { aktkategoria = k.termekid; gombnezetkitesz() }
                3 -> { aktgombnezet = k.termekid; aktkategoria = -1; gombnezetkitesz() }
                else -> if (k.termekid > 0) termekfelut(k, k.termekkiszerelesid.toLongOrNull() ?: k.kiszereles.kiszid1)
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /** Új rendelési sor a kiválasztott vendéghez/körhöz, a beírt (db1) mennyiséggel. */
    fun termekfelut(k: termeknormal, kiszid: Long) {
        // Reads the typed quantity with a comma decimal; empty, zero, negative or unparsable input
        // gives 1, and "2,5" gives 2.5.
        val darab = db1.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 } ?: 1.0
        // visszaszámlálós termék: a megmaradt darabnál többet nem lehet felütni
        if (k.termekvisszatipus == 1) {
            // For countdown products, the entry is refused when the quantity exceeds the remaining
            // count. Otherwise the count drops by the rounded quantity, using the service's answer
            // or a local estimate.
            val maradt = termekvisszasync.termekvissza[k.termekid] ?: 0
            if (darab > maradt) {
                App.uzenet(this, szava("Ebből a termékből nincs ennyi!") + " (" + maradt + ")", null)
                return
            }
            k.termekvissza = termekvisszasync.valtozas(k.termekid, -Math.Round(darab).toInt()) ?: (maradt - darab.toInt())
        }
        val t = termekgridtyp()
        // Uses the size with the given id, or the first size when none matches.
        val kisz = listOf(Triple(k.kiszereles.kiszid1, k.kiszereles.ar1, k.kiszereles.kiszerelesnev1), Triple(k.kiszereles.kiszid2, k.kiszereles.ar2, k.kiszereles.kiszerelesnev2), Triple(k.kiszereles.kiszid3, k.kiszereles.ar3, k.kiszereles.kiszerelesnev3))
            .firstOrNull { it.first == kiszid } ?: Triple(k.kiszereles.kiszid1, k.kiszereles.ar1, k.kiszereles.kiszerelesnev1)
        // Temporary id from the lower 40 bits of nanoTime, always -10 or less, so it stays below
        // -1, the marker of unsaved rows; mentes replaces it.
        t.rendelesid = -(System.nanoTime() and 0xffffffffffL) - 10
        t.termekid = k.termekid
        t.termekkiszerelesid = kisz.first
        t.termeknev = k.termeknev
        t.kiszerelesnev = kisz.third
        t.termeknev_teljes = t.termeknev + " " + t.kiszerelesnev
        t.termekdarab = darab
        t.teljesar = kisz.second
        t.szulo = k.szulo
        t.fokat = k.fokat
        t.afaid = k.afaid
        t.afa_ertek = k.afa_ertek
        t.kapkedvez = k.kapkedvez
        t.repohar = k.repohar
        t.termekszerviz = k.termekszerviz
        t.drs = k.drs
        t.rkapcsid = k.termekkiszkapcs
        t.userid = globals.userid
        t.usernev = globals.username
        t.rendelesiido = java.util.Date()
        t.kor_szame = aktkor
        // In takeaway mode the product's takeaway modifier is added; the list collects nothing for
        // an unsaved row.
        if (aktivelvitel == 1) elvitelbeallit(t, 1, ArrayList())
        // In round mode the guest stays 0, because the round decides the column.
        t.vendeg = if (alapbontas == 3) 0 else aktkek.vendeg
        // -1 marks a row that has never been saved.
        t.syncfel = -1
        t.termekar = kedvezmenycheck(t.teljesar, t.termekid, t.szulo, t.kedvezmeny_szaz, t.kapkedvez, t)
        t.tarifa = k.tarifa
        sorhozzaad(t)
        // The cell shows the total unsaved quantity of this product across all columns.
        k.szurkul(osszessor().filter { it.termekid == k.termekid && it.rendelesid < -1 }.sumOf { it.termekdarab })
        db1 = ""
        dbgombokaktiv()
        val oszlop = termekgrid[oszlopa(t)]
        // The new row becomes the only selected one, and the cursor moves to its column and
        // position.
        for (s in osszessor()) s.aktiv = 0
        t.aktiv = 1
        aktkek.vendeg = termekgrid.indexOf(oszlop)
        aktkek.sor = oszlop.termekek.indexOf(t)
        kiszgombok(k, t)
        // Products with a termek_mod_kot list open the modifier window at once.
        if (k.termek_mod_kot != "") modositomegnyit()
        mindentujraszamol()
    }

    /** A kiválasztott sor kiszerelés-gombjai (legfeljebb 3). */
    private fun kiszgombok(k: termeknormal, t: termekgridtyp_alap) {
        // Sizes with id 0 are empty slots; a single size shows no buttons.
        kisz.clear()
        for ((id, ar, nev) in listOf(Triple(k.kiszereles.kiszid1, k.kiszereles.ar1, k.kiszereles.kiszerelesnev1), Triple(k.kiszereles.kiszid2, k.kiszereles.ar2, k.kiszereles.kiszerelesnev2), Triple(k.kiszereles.kiszid3, k.kiszereles.ar3, k.kiszereles.kiszerelesnev3))) {
            if (id == 0L) continue
            kisz.add(kiszgombtype().also { it.termekkiszerelesid = id; it.kiszar = ar; it.szoveg = nev; it.termekid = k.termekid; it.aktiv = if (id == t.termekkiszerelesid) 1 else 0; it.lathato = true })
        }
        if (kisz.size < 2) kisz.clear()
    }

    fun kisz_Click(g: kiszgombtype) {
        // Saved rows (id -1 or above) keep their size.
        val t = aktsor() ?: return
        if (t.rendelesid > -2) return
        t.termekkiszerelesid = g.termekkiszerelesid
        t.kiszerelesnev = g.szoveg
        t.termeknev_teljes = t.termeknev + " " + t.kiszerelesnev
        t.teljesar = g.kiszar
        t.termekar = kedvezmenycheck(t.teljesar, t.termekid, t.szulo, t.kedvezmeny_szaz, t.kapkedvez, t as? termekgridtyp)
        for (k in kisz) k.aktiv = if (k === g) 1 else 0
        mindentujraszamol()
    }

    /**
     * null when the cursor points outside the column or sor is -1.
     */
    fun aktsor(): termekgridtyp_alap? = termekgrid.getOrNull(aktkek.vendeg)?.termekek?.getOrNull(aktkek.sor)

    /** A sor kiválasztása; a kijelölt sor újbóli érintése megszünteti a kijelölést. */
    fun sor_Click(t: termekgridtyp_alap) {
        // Size buttons appear only for unsaved rows whose product is on the current grid.
        val oszlop = termekgrid.indexOfFirst { it.termekek.contains(t) }
        if (oszlop == -1) return
        val sor = termekgrid[oszlop].termekek.indexOf(t)
        for (s in osszessor()) s.aktiv = 0
        if (aktkek.vendeg == oszlop && aktkek.sor == sor) { aktkek.sor = -1; return }
        aktkek.vendeg = oszlop
        aktkek.sor = sor
        t.aktiv = 1
        kisz.clear()
        if (t.rendelesid < -1) gombnezet.firstOrNull { it.termekid == t.termekid && it.tipus == 1 }?.let { kiszgombok(it, t) }
    }

    fun aktkekkereses() {
        val g = termekgrid.getOrNull(aktkek.vendeg)
        val i = g?.termekek?.indexOfFirst { it.aktiv == 1 } ?: -1
        aktkek.sor = i
    }

    /** Darab-gombok: a kijelölt, még nem mentett sor mennyisége a beírt számra változik. */
    fun db_Click(s: String) {
        // C clears, a second comma is ignored, and input is cut to 6 characters.
        db1 = if (s == "C") "" else if (s == "," && db1.contains(',')) db1 else (db1 + s).take(6)
        dbgombokaktiv()
    }

    fun dbgombokaktiv() {
        dbaktiv = db1 != ""
    }

    fun darabvaltas(d: Int) {
        // Works on unsaved rows only, and dropping to 0 or below deletes the row. The countdown
        // check applies only when increasing and only if the product is on the current grid; the
        // count then changes by -d through termekvisszasync.
        val t = aktsor() ?: return
        if (t.rendelesid > -2) return
        val uj = t.termekdarab + d
        if (uj <= 0) { sortorles(); return }
        val k = gombnezet.firstOrNull { it.termekid == t.termekid && it.termekvisszatipus == 1 }
        if (k != null && d > 0) {
            val maradt = termekvisszasync.termekvissza[t.termekid] ?: 0
            if (d > maradt) { App.uzenet(this, szava("Ebből a termékből nincs ennyi!") + " (" + maradt + ")", null); return }
        }
        if (k != null) k.termekvissza = termekvisszasync.valtozas(t.termekid, -d) ?: k.termekvissza
        t.termekdarab = uj
        mindentujraszamol()
    }

    /** Csak a még nem mentett sor törölhető innen. */
    fun sortorles() {
        val t = aktsor() ?: return
        // The row's rounded quantity goes back to the countdown before the row is removed.
        if (t.rendelesid > -2) return
        val k = gombnezet.firstOrNull { it.termekid == t.termekid && it.termekvisszatipus == 1 }
        if (k != null) k.termekvissza = termekvisszasync.valtozas(t.termekid, Math.Round(t.termekdarab).toInt()) ?: k.termekvissza
        t.timer1.Stop()
        termekgrid[aktkek.vendeg].termekek.remove(t)
        aktkek.sor = -1
        mindentujraszamol()
    }

    /** Elvitel jelölése a kijelölt soron (vagy, ha nincs kijelölés, a következő felütésekre). */
    fun elvitel_Click() {
        val t = aktsor()
        // Without a selected row, the button toggles takeaway for coming entries; a saved row is
        // written to the database at once.
        if (t == null) { aktivelvitel = if (aktivelvitel == 1) 0 else 1; return }
        val elvsorok = ArrayList<ElvitelmindElvsor>()
        val uj = if (t.elviteles == 1) 0 else 1
        elvitelbeallit(t, uj, elvsorok)
        if (t.rendelesid > 0) elvitelment(listOf(t), elvsorok, uj, false)
        mindentujraszamol()
    }

    /** Minden sor elvitelre (vagy vissza helyben fogyasztásra); a fizetés ablak "Elvitel mind" gombja hívja. */
    fun elvitelmind(elvitel: Boolean) {
        try {
            aktivelvitel = if (elvitel) 1 else 0
            val elvsorok = ArrayList<ElvitelmindElvsor>()
            // Only rows whose flag differs are changed; the saved ones are persisted together with
            // the order's aktivelvitel.
            val valtozott = osszessor().filter { it.elviteles != aktivelvitel }
            for (t in valtozott) elvitelbeallit(t, aktivelvitel, elvsorok)
            elvitelment(valtozott.filter { it.rendelesid > 0 }, elvsorok, aktivelvitel, true)
            mindentujraszamol()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /** A sor elvitel jelzője; a termék elvitel-módosítója (termek.elvmod) elvitelnél a sorra kerül, egyébként lekerül. */
    private fun elvitelbeallit(t: termekgridtyp_alap, elvitel: Int, elvsorok: MutableList<ElvitelmindElvsor>) {
        t.elviteles = elvitel
        // Products without elvmod change only the flag. For takeaway the modifier is added once at
        // its current price, and for dine-in every copy is removed. A saved row is collected
        // unless it already had the modifier when switched to takeaway.
        val mod = adatbazis.ExecuteScalar(adatbazis.kapcsolat(), "SELECT elvmod FROM termek WHERE termekid = ?", t.termekid)?.toDoubleOrNull()?.toLong() ?: return
        val felar = App.modositok[mod]?.modosito_teljesar_total ?: 0.0
        if (elvitel == 1 && t.modositok.none { it.modositoid == mod }) t.modositok.add(modositosor(mod, felar, 1, null))
        else if (elvitel == 0) t.modositok.removeAll { it.modositoid == mod }
        else return
        if (t.rendelesid > 0) elvsorok.add(ElvitelmindElvsor(t.rendelesid, mod, felar))
    }

    /** A mentett sorok elvitel jelzője és elvitel-módosítói (új rendeles_modositok sor vagy érvénytelenítés), napló. */
    private fun elvitelment(sorok: List<termekgridtyp_alap>, elvsorok: List<ElvitelmindElvsor>, elvitel: Int, mind: Boolean) {
        // Nothing is written for an order not yet saved, or when the counters are not loaded.
        if (asztalrendelesid == -1L) return
        val fm = globals.forgalommezok ?: return
        // New modifier ids continue from the in-memory counter, are stored in szinkron inside the
        // transaction, and are copied back to memory only after the commit.
        var utolso = fm.rendeles_modositok
        val DB = adatbazis.kapcsolat()
        DB.beginTransaction()
        try {
            // With mind set, the order-level flag is saved as well.
            if (mind) adatbazis.ExecuteNonQuery(DB, "UPDATE asztal_rendeles SET $syncfelsql, aktivelvitel = ? WHERE asztalrendelesid = ?", elvitel, asztalrendelesid)
            for (t in sorok) adatbazis.ExecuteNonQuery(DB, "UPDATE rendeles SET $syncfelsql, elvitel = ? WHERE rendelesid = ?", elvitel, t.rendelesid)
            for (e in elvsorok) {
                // Takeaway inserts a new modifier row; dine-in marks the existing one invalid
                // instead of deleting it, so the change gets uploaded.
                if (elvitel == 1) {
                    utolso++
                    adatbazis.ExecuteNonQuery(DB, "INSERT INTO rendeles_modositok (rendelesmodositokid, rendeles_id, asztal_rendeles_id, modosito_id, mod_ar, mod_darab) VALUES (?, ?, ?, ?, ?, 1)", utolso, e.rendelesid, asztalrendelesid, e.modositoid, e.felar)
                } else adatbazis.ExecuteNonQuery(DB, "UPDATE rendeles_modositok SET $syncfelsql, invalid = 1 WHERE rendeles_id = ? AND modosito_id = ? AND invalid IS NULL", e.rendelesid, e.modositoid)
            }
            DB.execSQL("UPDATE szinkron SET rendeles_modositok = ?", arrayOf<Any>(utolso))
            val log = fruitlogtype()
            log.hivatkozas_id = asztalrendelesid
            log.asztal_id = asztal_id
            // The log type is elvitel plus the flag, so takeaway and dine-in are logged
            // differently.
            log.tipus = logtipusok.elvitel + elvitel
            log.field1 = sorok.joinToString(",") { it.rendelesid.toString() }
            App.fruigloginsert(log, DB)
            DB.setTransactionSuccessful()
        } finally {
            DB.endTransaction()
        }
        fm.rendeles_modositok = utolso
        // Immediate sync runs on its own thread, since szinkronazonnal may run the round on the
        // caller.
        Thread { App.szinkronszerv?.szinkronazonnal() }.start()
    }

    /** Időalapú (tarifás) sor indítása/megállítása; megállításkor az eltelt perc a tar_ido-hoz adódik. */
    fun tarifa_Click() {
        // Works only on rows with a tarifa. Minutes wrap at midnight: started at 1430 and stopped
        // at 10 gives 10 - 1430 + 1440 = 20 minutes.
        val t = aktsor() ?: return
        if (t.tarifa == "") return
        val kezdet = t.tar_start
        if (kezdet == null) t.tar_start = App.curperc()
        else {
            var perc = App.curperc() - kezdet
            if (perc < 0) perc += 1440
            t.tar_ido = (t.tar_ido ?: 0) + perc
            t.tar_start = null
        }
        // Saved rows are flagged 2 so that mentes writes them.
        if (t.rendelesid > 0) t.syncfel = 2
    }

    // ---------------------------------------------------------------------------------------
    // Módosítók

    /** A kijelölt sor termékének (és kategóriájának) módosítói, csoportjaikkal (modcsoport). */
    fun modositomegnyit() {
        try {
            val t = aktsor() ?: return
            modlist.clear()
            modcsoportok.clear()
            val DB = adatbazis.kapcsolat()
            var idk = ""
            // Joins the termek_mod, termek_mod_kot, kateg_mod and kateg_kotmod lists into one;
            // when parsed, empty parts, non-numbers and duplicates are dropped.
            adatbazis.ExecuteReader(DB, "SELECT IFNULL(termek_mod, '') || ',' || IFNULL(termek_mod_kot, '') || ',' || IFNULL(kateg_mod, '') || ',' || IFNULL(kateg_kotmod, '') AS mods FROM termek LEFT JOIN kategoria ON kategoriaid = szulo WHERE termekid = ?", t.termekid).use { c ->
                if (c.moveToFirst()) idk = adatbazis.mezo(c, "mods")
            }
            val lista = idk.split(',').mapNotNull { it.trim().toLongOrNull() }.distinct()
            for (id in lista) {
                // Ids missing from the cached modifiers are skipped.
                val am = App.modositok[id] ?: continue
                val m = modositoktype()
                m.modositoid = id
                m.modosito_nev = am.modosito_nev
                m.modosito_tipus = am.modosito_tipus
                m.modosito_mennyiseg = am.modosito_mennyiseg
                m.felar = am.modosito_teljesar_total
                m.termekdarab = t.termekdarab
                // The current count is the sum of this modifier's entries already on the row.
                m.aktdarab = t.modositok.filter { it.modositoid == id }.sumOf { it.modosito_darab }
                // Only the first active group of the modifier counts.
                adatbazis.ExecuteReader(DB, "SELECT modcsoportid, modcsoportnev, IFNULL(mindarab, 0) AS mindarab, IFNULL(maxdarab, 0) AS maxdarab FROM modcsoport_modositok JOIN modcsoport ON modcsoportid = modcsoport_id WHERE modositok_id = ? AND modcsoportmodinaktiv IS NULL AND modcsoportinaktiv IS NULL LIMIT 1", id).use { c ->
                    if (c.moveToFirst()) {
                        m.modositocsid = globals.ertekl(c, "modcsoportid")
                        m.mindarab = globals.ertekl(c, "mindarab").toInt()
                        m.maxdarab = globals.ertekl(c, "maxdarab").toInt()
                        // The group name is set only on the first modifier found in each group;
                        // the stable sort below keeps that modifier first in its group.
                        if (modcsoportok.none { it.id == m.modositocsid }) {
                            modcsoportok.add(modositocsoptype().also { cs -> cs.id = m.modositocsid!!; cs.nev = App.ekezetconvert(adatbazis.mezo(c, "modcsoportnev")); cs.mindarab = m.mindarab; cs.maxdarab = m.maxdarab })
                            m.modcsoportnev = modcsoportok.last().nev
                        }
                    }
                }
                modlist.add(m)
            }
            // csoportonként egymás után, az első sor viseli a csoport nevét, csoport nélküliek a végén
            val rendezett = modlist.sortedBy { m -> m.modositocsid?.let { id -> modcsoportok.indexOfFirst { it.id == id } } ?: Int.MAX_VALUE }
            modlist.clear()
            modlist.addAll(rendezett)
            csoportszamol()
            modosaktiv = 1
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    fun csoportszamol() {
        for (cs in modcsoportok) {
            // A group is valid when its total is at least mindarab and, unless maxdarab is 0, at
            // most maxdarab; e.g. limits 1 to 2 with 3 chosen are invalid.
            cs.aktpont = modlist.filter { it.modositocsid == cs.id }.sumOf { it.aktdarab }
            cs.oke = cs.aktpont >= cs.mindarab && (cs.maxdarab == 0 || cs.aktpont <= cs.maxdarab)
        }
    }

    /**
     * A modifier with no known group counts as valid.
     */
    fun csoportoke(id: Long?): Boolean = modcsoportok.firstOrNull { it.id == id }?.oke ?: true

    fun modositodarab(m: modositoktype, d: Int) {
        val cs = modcsoportok.firstOrNull { it.id == m.modositocsid }
        // An increase is refused when the group is already at its maximum, and counts never go
        // below 0.
        if (d > 0 && cs != null && cs.maxdarab > 0 && cs.aktpont >= cs.maxdarab) return
        m.aktdarab = maxOf(0, m.aktdarab + d)
        csoportszamol()
    }

    /** A módosító ablak lezárása: a sor módosítói a választott darabszámokra állnak. */
    fun modositoment() {
        val t = aktsor()
        // Only unsaved rows take the choice, and only when every group is valid; an invalid group
        // keeps the window open. For a saved row the window just closes.
        if (t != null && t.rendelesid < -1) {
            if (modcsoportok.any { !it.oke }) {
                App.uzenet(this, szava("Nem megfelelő a módosítók száma!"), null)
                return
            }
            t.modositok.clear()
            for (m in modlist) if (m.aktdarab > 0) {
                // The group link id is looked up again for grouped modifiers.
                val csm = m.modositocsid?.let { cs -> adatbazis.ExecuteScalar(adatbazis.kapcsolat(), "SELECT modcsoportmodid FROM modcsoport_modositok WHERE modcsoport_id = ? AND modositok_id = ?", cs, m.modositoid)?.toDoubleOrNull()?.toLong() }
                t.modositok.add(modositosor(m.modositoid, m.felar, m.aktdarab, csm))
            }
            mindentujraszamol()
        }
        modosaktiv = 0
    }

    // ---------------------------------------------------------------------------------------
    // Árak

    /** Kedvezményes egységár: időszakos ár/kedvezmény, majd a sor vagy az asztal kedvezményének százaléka. */
    fun kedvezmenycheck(teljesar: Double, termekid: Long, szulo: Long, kedvezmeny_szaz: Double?, kapkedvez: Int, t: termekgridtyp?): Double {
        var ar = teljesar
        // Products excluded from discounts keep the full price and have no discount percent.
        if (kapkedvez == 0) { t?.kedvezmenyszazalek = null; return ar }
        val most = Calendar.getInstance()
        val perc = most.get(Calendar.HOUR_OF_DAY) * 60 + most.get(Calendar.MINUTE)
        // Calendar counts Sunday as 1, so this maps Monday to 1 and Sunday to 7: (1 + 5) % 7 + 1 =
        // 7.
        val nap = ((most.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1).toString()
        // Month and day as one number, e.g. 15 March gives 315, compared with the period's start
        // and end in the same form.
        val hnap = (most.get(Calendar.MONTH) + 1) * 100 + most.get(Calendar.DAY_OF_MONTH)
        // Time-period rules are taken by size first, then by product, then by category; the first
        // list found is used even if none of its entries matches now.
        val idoszakos = (t?.let { App.idotermekkiszerelesek?.get(it.termekkiszerelesid) } ?: App.idotermekek?.get(termekid) ?: App.idokategoriak?.get(szulo))
            ?.firstOrNull { perc >= it.idoszak_kezdete && perc <= it.idoszak_vege && (it.nap ?: "").let { n -> n == "" || n.contains(nap) } &&
                    hnap >= it.datum_kezdete_honap * 100 + it.datum_kezdete_nap && hnap <= it.datum_vege_honap * 100 + it.datum_vege_nap }
        // A fixed price wins. Otherwise szazalekos is a fraction, so 0.2 on 1000 gives 800, or
        // else osszeg is subtracted.
        if (idoszakos != null) ar = idoszakos.fix_ar ?: idoszakos.szazalekos?.let { Math.Round(teljesar * (1 - it), App.alappenzkerek + 2) } ?: idoszakos.osszeg?.let { teljesar - it } ?: ar
        // Uses the row's own percent, or else the table discount for the product's category.
        val szaz = kedvezmeny_szaz ?: asztalkedvezmeny(szulo)
        t?.kedvezmenyszazalek = szaz
        // Applied on top of the period price and rounded to two more decimals than the currency;
        // e.g. 800 with 10 gives 720.
        if (szaz != null && szaz != 0.0) ar = Math.Round(ar * (1 - szaz / 100), App.alappenzkerek + 2, MidpointRounding.AwayFromZero)
        return ar
    }

    private fun asztalkedvezmeny(szulo: Long): Double? {
        // A category-specific percent takes precedence over the discount's general percent;
        // without a table discount the result is null.
        if (aktkedvezmeny == -1L) return null
        val DB = adatbazis.kapcsolat()
        return adatbazis.ExecuteScalar(DB, "SELECT kedvezmeny_szazalek FROM kedvezmeny_kategoria WHERE kedvezmeny_id = ? AND kategoria_id = ?", aktkedvezmeny, szulo)?.toDoubleOrNull()
            ?: adatbazis.ExecuteScalar(DB, "SELECT szazalek FROM kedvezmeny WHERE kedvezmenyid = ?", aktkedvezmeny)?.toDoubleOrNull()
    }

    /** Vendégenkénti és teljes összeg, szervízdíj (elvitel, szervízdíj nélküli termék és menütétel nélkül). */
    fun mindentujraszamol() {
        try {
            val elvitelszerviz = App.beallitasok?.ertek("elvitelszerviz") ?: ""
            var ossz = 0.0
            for (g in termekgrid) {
                var ar = 0.0
                var teljes = 0.0
                var szerviz = 0.0
                for (t in g.termekek) {
                    // Menu items are left out of the sums and the customer display.
                    if (t.menutetele) continue
                    ar += t.autofizetendoosszeg
                    // Full undiscounted value per row, rounded to the currency; a guest's discount
                    // is this full value minus the payable amount.
                    teljes += Math.Round(t.teljesarmod * t.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero)
                    // Service charge applies only to positive-priced rows, when the table allows
                    // it and the product is not exempt. When elvitelszerviz is 1, takeaway rows
                    // are also exempt. For example, 2000 payable at 10 % adds 200.
                    if (nincsszerviz == 0 && t.termekszerviz == 0 && t.termekarmod > 0 && !(elvitelszerviz == "1" && t.elviteles != 0))
                        szerviz += t.autofizetendoosszeg * aktszerviz / 100
                }
                g.vendegar = ar
                g.vendegkedvezmeny = teljes - ar
                g.vendegszervizdij = szerviz
                ossz += g.vendegosszeg
            }
            osszesen = ossz
            vevokijelzo.frissit(termekgrid.flatMap { it.termekek }.filter { !it.menutetele }.map { vevokijelzo.vevosor(it.termekdarab, it.termeknev_teljes, it.modositonevek, it.autofizetendoosszeg) }, ossz, "", asztalnev)
            minkor = korokszamol()
            // Each column's change listeners run last, after the totals are updated.
            for (a in termekgrid.flatMap { it.adatvaltozas }) a()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /** Külső változás (pl. sikertelen kártyás fizetés) után a képernyő újraszámolása. */
    fun adatvaltozas() {
        mindentujraszamol()
    }

    /** A szerver felől jött visszaszámlálós darabszám a kockákon. */
    fun termekvisszafrissit(termekid: Long, darab: Int) {
        // Only product cells of this product on the current grid are updated.
        for (k in gombnezet) if (k.termekid == termekid && k.tipus == 1) {
            k.termekvissza = darab
            k.frissit()
        }
    }

    // ---------------------------------------------------------------------------------------
    // Körök

    fun kor_Click(t: termekgridtyp_alap, kor: Int) {
        // Saved rows are flagged 2 for mentes. In round mode the row moves to its new column, the
        // cursor follows a selected row, and the row index is searched again.
        if (t.kor_szam == kor) return
        t.kor_szam = kor
        if (t.rendelesid > 0) t.syncfel = 2
        if (alapbontas == 3) {
            termekgrid.firstOrNull { it.termekek.contains(t) }?.termekek?.remove(t)
            sorhozzaad(t)
            if (t.aktiv == 1) aktkek.vendeg = oszlopa(t)
            aktkekkereses()
        }
        mindentujraszamol()
    }

    /** Következő kör: mentés, majd a következő kör konyhai blokkja; sikeres nyomtatás után KovkorgombClickLambda lépteti az aktiv_kor-t. */
    fun kovkor_Click() {
        // Saves first without printing. The next round with rows must be above aktiv_kor,
        // otherwise a message appears; that round's print runs on a worker thread.
        if (!mentes(false)) return
        minkor = korokszamol()
        if (minkor <= aktiv_kor) { App.uzenet(this, szava("Nincs következő kör!"), null); return }
        Thread(TermekfelutesLambda18(this, asztalrendelesid, "", false, false, asztalnev, false, asztal_id, minkor, KovkorgombClickLambda(this))).start()
    }

    // ---------------------------------------------------------------------------------------
    // Mentés

    /**
     * Az asztal_rendeles (új asztalnál beszúrva), az új rendeles sorok és módosítóik, a módosult sorok, a vendég-
     * tulajdonságok mentése egy tranzakcióban; az azonosítók a forgalmi számlálókból jönnek, a szinkron táblába
     * a tranzakción belül, a memóriába a commit után kerülnek. Utána szinkron és konyhai nyomtatás.
     */
    fun mentes(nyomtat: Boolean = true): Boolean {
        // A save already running makes this return false at once.
        if (mentesfut) return false
        var sqll = ""
        try {
            val fm = globals.forgalommezok ?: throw IllegalStateException("forgalommezok")
            // New rows have ids below -1; changed saved rows are the ones flagged 2.
            val ujsorok = osszessor().filter { it.rendelesid < -1 }
            val modsorok = osszessor().filter { it.rendelesid > 0 && it.syncfel == 2 }
            // A table with no order and no new rows has nothing to save, which counts as success.
            if (asztalrendelesid == -1L && ujsorok.isEmpty()) return true
            mentesfut = true
            val most = globals.curtime()
            var ujasztalrendelesid = asztalrendelesid
            // Ids come from local copies of the counters, so a failed transaction leaves the
            // in-memory counters untouched.
            var utolsorendeles = fm.rendeles
            var utolsomodosito = fm.rendeles_modositok
            var utolsotulajdonsag = fm.tulajdonsag_vendeg
            val ujidk = HashMap<termekgridtyp_alap, Long>()
            val DB = adatbazis.kapcsolat()
            DB.beginTransaction()
            try {
                if (asztalrendelesid == -1L) {
                    // A new order takes the next asztal_rendeles id and starts at the lowest round
                    // among its rows.
                    ujasztalrendelesid = fm.asztal_rendeles + 1
                    sqll = "INSERT INTO asztal_rendeles (asztalrendelesid, munkanap_id, asztal_id, gep_id, rendeles_user_id, szekszam, kezdoido, helyszin_id, aktiv_kor, aktivelvitel, kedvezmeny_id, vip_id, szervizdij) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                    aktiv_kor = ujsorok.minOf { it.kor_szam }
                    adatbazis.ExecuteNonQuery(DB, sqll, ujasztalrendelesid, App.aktmunkanap, asztal_id, App.gepid, globals.userid, szekszam, most, App.helyszin, aktiv_kor, aktivelvitel,
                        if (aktkedvezmeny == -1L) null else aktkedvezmeny, if (vip_id == -1L) null else vip_id, aktszerviz)
                    DB.execSQL("UPDATE szinkron SET asztal_rendeles = ?", arrayOf<Any>(ujasztalrendelesid))
                    val nyitas = fruitlogtype()
                    nyitas.asztal_rendeles_id = ujasztalrendelesid
                    nyitas.hivatkozas_id = ujasztalrendelesid
                    nyitas.asztal_id = asztal_id
                    nyitas.tipus = logtipusok.nyitas
                    App.fruigloginsert(nyitas, DB)
                } else {
                    // An existing order is always rewritten with the current header values, which
                    // also marks it for upload.
                    sqll = "UPDATE asztal_rendeles SET $syncfelsql, szekszam = ?, aktivelvitel = ?, kedvezmeny_id = ?, vip_id = ?, szervizdij = ? WHERE asztalrendelesid = ?"
                    adatbazis.ExecuteNonQuery(DB, sqll, szekszam, aktivelvitel, if (aktkedvezmeny == -1L) null else aktkedvezmeny, if (vip_id == -1L) null else vip_id, aktszerviz, ujasztalrendelesid)
                }
                sqll = "INSERT INTO rendeles (rendelesid, asztal_rendeles_id, termek_nev, ter_ki_id, gep_id, termek_id, termek_db, termek_db_modos, termek_ar, szek_id, rendelesido, user_id, rend_user_id, kedvezmeny_id, kedvezmeny_szzlk, modosito_osszeg, modositok, extra_modos, menu_id, nyomt, kor_szam, r_tarifa, tar_ido, tar_start, rafaertek, elvitel, rdrs, rkapcsid, rtermekszerviz, rrepohar) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                for (t in ujsorok) {
                    // Each new row gets the next rendeles id, held in ujidk until the commit;
                    // nyomt is inserted as 0.
                    utolsorendeles++
                    ujidk[t] = utolsorendeles
                    adatbazis.ExecuteNonQuery(DB, sqll, utolsorendeles, ujasztalrendelesid, App.ekezetconvert_vissza(t.termeknev), t.termekkiszerelesid, App.gepid, t.termekid, t.termekdarab, t.termek_db_modos, t.teljesar,
                        (t as? termekgridtyp)?.vendeg ?: 0, most, t.userid, globals.userid, t.kedvezmeny_id, t.kedvezmeny_szaz, t.modositoosszege, App.ekezetconvert_vissza(t.modositoneveke), App.ekezetconvert_vissza(t.extramodose),
                        t.menu_id, t.kor_szam, if (t.tarifa == "") null else t.tarifa, t.tar_ido, t.tar_start, t.afa_ertek, t.elviteles, t.drs, t.rkapcsid, t.termekszerviz, t.repohar)
                    for (m in t.modositok) {
                        // Modifier ids continue the same way and point to the new row id.
                        utolsomodosito++
                        adatbazis.ExecuteNonQuery(DB, "INSERT INTO rendeles_modositok (rendelesmodositokid, rendeles_id, asztal_rendeles_id, modosito_id, modcsoportmod_id, mod_ar, mod_darab) VALUES (?, ?, ?, ?, ?, ?, ?)",
                            utolsomodosito, utolsorendeles, ujasztalrendelesid, m.modositoid, m.modcsoportmod_id, m.modosito_teljesar, m.modosito_darab)
                    }
                }
                sqll = "UPDATE rendeles SET $syncfelsql, termek_db = ?, szek_id = ?, kor_szam = ?, elvitel = ?, kedvezmeny_szzlk = ?, extra_modos = ?, termek_ar = ?, tar_ido = ?, tar_start = ? WHERE rendelesid = ?"
                for (t in modsorok)
                    adatbazis.ExecuteNonQuery(DB, sqll, t.termekdarab, (t as? termekgridtyp)?.vendeg ?: 0, t.kor_szam, t.elviteles, t.kedvezmeny_szaz, App.ekezetconvert_vissza(t.extramodose), t.teljesar, t.tar_ido, t.tar_start, t.rendelesid)
                // Guest properties replace the order's valid ones: the old rows are marked
                // invalid, then one row is inserted per checked property.
                if (vtulajdonsagok.isNotEmpty()) {
                    sqll = "UPDATE tulajdonsag_vendeg SET $syncfelsql, valid = 0 WHERE asztalrendeles_id = ? AND valid = 1"
                    adatbazis.ExecuteNonQuery(DB, sqll, ujasztalrendelesid)
                    sqll = "INSERT INTO tulajdonsag_vendeg (tulajdonsagvendegid, vendeg_id, tulajdonsag_id, asztalrendeles_id, valid) VALUES (?, ?, ?, ?, 1)"
                    for (cs in vtulajdonsagok) for (tul in cs.tulajdonsaglista) if (tul.csekk) {
                        utolsotulajdonsag++
                        adatbazis.ExecuteNonQuery(DB, sqll, utolsotulajdonsag, cs.vendeg_id, tul.tulajdonsagid, ujasztalrendelesid)
                    }
                }
                // The three counters are stored inside the transaction, so the szinkron table
                // matches the inserted ids.
                DB.execSQL("UPDATE szinkron SET rendeles = ?, rendeles_modositok = ?, tulajdonsag_vendeg = ?", arrayOf<Any>(utolsorendeles, utolsomodosito, utolsotulajdonsag))
                val log = fruitlogtype()
                log.asztal_rendeles_id = ujasztalrendelesid
                log.hivatkozas_id = ujasztalrendelesid
                log.asztal_id = asztal_id
                log.tipus = logtipusok.termekfelutes
                log.field1 = ujsorok.size.toString()
                App.fruigloginsert(log, DB)
                DB.setTransactionSuccessful()
            } finally {
                // The flag is released even when the transaction fails.
                DB.endTransaction()
                mentesfut = false
            }
            fm.asztal_rendeles = maxOf(fm.asztal_rendeles, ujasztalrendelesid)
            fm.rendeles = utolsorendeles
            fm.rendeles_modositok = utolsomodosito
            fm.tulajdonsag_vendeg = utolsotulajdonsag
            asztalrendelesid = ujasztalrendelesid
            // Rows get their real ids only after the commit; in memory, new rows get syncfel 0 and
            // changed rows 1.
            for ((t, id) in ujidk) { t.rendelesid = id; t.syncfel = 0 }
            for (t in modsorok) t.syncfel = 1
            vtulajdonsagok.clear()
            minkor = korokszamol()
            Thread { App.szinkronszerv?.szinkronazonnal() }.start()
            // Only new rows trigger the kitchen print, which runs on a worker thread.
            if (nyomtat && ujsorok.isNotEmpty()) {
                val id = asztalrendelesid
                Thread {
                    try { konyhanyomtato.konyhanyomtato(this, id, "", false, false, asztalnev, false, asztal_id) }
                    catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
                }.start()
            }
            return true
        } catch (ex: Exception) {
            // On failure, the statement being run is added to the log.
            mentesfut = false
            globals.hiba(ex.message + sqll + globals.stacktrace(ex))
            App.uzenet(this, szava("Hiba a mentés közben!"), null)
            return false
        }
    }

    fun ment_Click() {
        if (!mentes()) return
        // gyors mode reloads the screen for the next order; otherwise the screen closes.
        if (gyors == 1) asztalfeltolt() else bezar()
    }

    fun bezar(kilepes: Boolean = false) {
        for (g in termekgrid) for (t in g.termekek) t.timer1.Stop()
        // Goes to delivery for its virtual table and to the table map otherwise; gyors mode and
        // logout go to the main window.
        if (gyors != 1 && !kilepes && hazhozszallitase) hazhozszallitas.megnyit(this)
        else if (gyors != 1 && !kilepes) startActivity(Intent(this, asztalterkep::class.java))
        else startActivity(Intent(this, MainWindow::class.java))
        finish()
    }

    /** Mégse: a nem mentett sorok elvesznek (a visszaszámlálós darabok visszakerülnek). */
    fun megse_Click(kilepes: Boolean = false) {
        // Unsaved countdown products on the current grid get their rounded quantity back.
        for (t in osszessor()) if (t.rendelesid < -1) {
            if (gombnezet.any { it.termekid == t.termekid && it.termekvisszatipus == 1 }) termekvisszasync.valtozas(t.termekid, Math.Round(t.termekdarab).toInt())
        }
        bezar(kilepes)
    }

    /** Fizetés: mentés után a fizetés ablak az asztal (gomb = 0) vagy egy vendég (gomb = vendég) soraival. */
    fun fizet_folytat(gomb: Int) {
        try {
            // Payment needs a saved order; an open payment form or a failed save stops here.
            if (fizetesform != null || !mentes()) return
            if (asztalrendelesid == -1L) return
            // gomb 0 or round mode pays all rows, otherwise the given guest column; a missing
            // column falls back to all rows.
            val grid: List<termekgridtyp_alap> = if (gomb <= 0 || alapbontas == 3) osszessor() else termekgrid.getOrNull(gomb)?.termekek?.toList() ?: osszessor()
            if (grid.isEmpty()) return
            globals.aktstack = "fesitpay"
            val f = fizetes(this, grid)
            // Paying fewer rows than the table holds marks a partial payment.
            if (grid.size < osszessor().size) f.reszfizetes = 1
            fizetesform = f
            f.feltolt()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    // ---------------------------------------------------------------------------------------
    // Felület

    @Composable
    fun felulet() {
        Box(Modifier.fillMaxSize().background(Color(0xFF3A3A3A))) {
            Row(Modifier.fillMaxSize()) {
                Column(Modifier.width(560.dp).fillMaxHeight().padding(4.dp)) {
                    Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(asztalnev, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Text(globals.szamformaz(osszesen) + App.alappenznem, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                    // One tab per column with its total, shown only when there is more than one
                    // column.
                    if (termekgrid.size > 1) LazyRow(Modifier.fillMaxWidth().height(44.dp)) {
                        items(termekgrid.size) { i ->
                            val nev = if (alapbontas == 3) (if (i == 0) "-" else "$i. " + szava("Kör")) else if (i == 0) szava("Közös") else "$i. " + szava("Vendég")
                            FeketeGomb(nev + " " + globals.szamformaz(termekgrid[i].vendegosszeg), true, 130) { vendeg_Click(i) }
                        }
                    }
                    val sorok = termekgrid.getOrNull(aktkek.vendeg)?.termekek ?: emptyList()
                    val elem = BovitettListaItem(sorok, 48, this@termekfelutes, maxkor + 1)
                    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                        items(sorok.size) { i -> elem(this, i) }
                    }
                    Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        for (k in kisz) if (k.lathato) FeketeGomb(k.szoveg + " " + globals.szamformaz(k.kiszar), k.aktiv == 0, 120) { kisz_Click(k) }
                    }
                    Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        FeketeGomb("-", aktkek.sor != -1, 60) { darabvaltas(-1) }
                        FeketeGomb("+", aktkek.sor != -1, 60) { darabvaltas(1) }
                        FeketeGomb(szava("Törlés"), aktkek.sor != -1, 100) { sortorles() }
                        FeketeGomb(szava("Módosító"), aktkek.sor != -1, 100) { modositomegnyit() }
                        FeketeGomb(szava("Elvitel") + if (aktivelvitel == 1) " ✓" else "", true, 100) { elvitel_Click() }
                        FeketeGomb(szava("Start/Stop"), aktsor()?.tarifa?.isNotEmpty() == true, 100) { tarifa_Click() }
                    }
                    Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Cycles from 1 up to the smaller of maxkorszam (when positive) and 18,
                        // then back to 1.
                        FeketeGomb(szava("Kör") + " " + aktkor, true, 90) { aktkor = if (aktkor >= minOf(App.beallitasok?.maxkorszam?.takeIf { it > 0 } ?: 18, 18)) 1 else aktkor + 1 }
                        FeketeGomb(szava("Körök"), true, 90) { kormod = !kormod }
                        FeketeGomb(szava("Következő kör"), !nyomtatasfolyamatban, 130) { kovkor_Click() }
                        // Adds a guest column and raises szekszam; the new count reaches the
                        // database at the next save.
                        FeketeGomb(szava("Vendég") + " +", alapbontas != 3, 100) { szekszam++; termekgrid.add(termekgridtype().also { it.vendeg_idx = termekgrid.size }) }
                    }
                    Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        FeketeGomb(szava("Mégse"), true, 120) { megse_Click() }
                        FeketeGomb(szava("Mentés"), !mentesfut, 120) { ment_Click() }
                        FeketeGomb(szava("Fizet"), asztalfizetesjog == 1 && !fizetesfolyamatban, 120) { FizetClickLambda(this@termekfelutes, 0).invoke() }
                        if (alapbontas != 3 && termekgrid.size > 1) FeketeGomb(szava("Vendég fizet"), asztalfizetesjog == 1 && !fizetesfolyamatban && aktkek.vendeg > 0, 140) { FizetClickLambda(this@termekfelutes, aktkek.vendeg).invoke() }
                    }
                    dialoggombok()
                }
                Column(Modifier.weight(1f).fillMaxHeight().padding(4.dp)) {
                    LazyRow(Modifier.fillMaxWidth().height(50.dp)) {
                        item { FeketeGomb(szava("Gombok"), aktkategoria != -1L, 110) { aktkategoria = -1; gombnezetkitesz() } }
                        items(kategoriak.size) { i -> val k = kategoriak[i]; FeketeGomb(k.kategorianev, aktkategoria != k.kategoriaid, 130) { aktkategoria = k.kategoriaid; gombnezetkitesz() } }
                    }
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        for (s in listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0", ",", "C")) FeketeGomb(s, true, 50) { db_Click(s) }
                        Text(db1, color = Color.White, fontSize = 20.sp, modifier = Modifier.width(70.dp), textAlign = TextAlign.End)
                        // Entering edit mode leaves category mode, so the editable button view is
                        // shown.
                        if (jogos.gombnezet == 1) FeketeGomb(szava("Szerkesztés"), !gombszerkesztes, 120) { gombszerkesztes = !gombszerkesztes; if (aktkategoria != -1L) { aktkategoria = -1; gombnezetkitesz() } }
                    }
                    kockaracs()
                }
            }
            // Overlays are drawn last, so they sit above the screen.
            if (modosaktiv == 1) modositoablak()
            gombvalaszto?.felulet()
            fizetesform?.felulet()
            dialogfelulet()
        }
    }

    @Composable
    private fun kockaracs() {
        // Cell size in dp comes from the settings, 100 × 58 by default; a button spanning 2 × 1 is
        // then 196 dp wide after the 4 dp gap.
        val szel = App.beallitasok?.ertek("kockameretx")?.toIntOrNull() ?: 100
        val mag = App.beallitasok?.ertek("kockamerety")?.toIntOrNull() ?: 58
        Box(Modifier.size((szel * maxkockaoszlop).dp, (mag * maxkockasor).dp)) {
            for (k in gombnezet) {
                if (!k.lathato) continue
                k.valtozas
                val ures = k.termekid <= 0
                // Empty cells appear only in edit mode, where they can be assigned.
                if (ures && !gombszerkesztes) continue
                Box(Modifier.offset((k.oszlop * szel).dp, (k.sor * mag).dp).size((k.meretx * szel - 4).dp, (k.merety * mag - 4).dp)
                    .background(if (k.villanas) Color.Yellow else if (ures) Color(0x33FFFFFF) else k.szin).border(1.dp, Color.Black).nemvillanokatt { kocka_Click(k) },
                    contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(k.termeknev, color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 2)
                        if (k.tipus == 1 && k.termekar != "") Text(k.termekar, color = Color.Black, fontSize = 11.sp)
                        if (k.termekvisszatipus == 1) Text(k.termekvissza.toString(), color = Color.Red, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        if (k.darabmutat) Text(Math.ToString(k.mutatottdarab) + "x", color = Color.Blue, fontSize = 12.sp)
                    }
                }
            }
        }
    }

    @Composable
    private fun modositoablak() {
        // The dimmed backdrop takes the clicks, so nothing behind the window reacts.
        Box(Modifier.fillMaxSize().background(Color(0x7f000000)).nemvillanokatt(), contentAlignment = Alignment.Center) {
            Column(Modifier.size(900.dp, 640.dp).background(Color.White).padding(10.dp)) {
                val elem = ModositolistaItem(modlist, this@termekfelutes, false, modcsoportok)
                LazyColumn(Modifier.weight(1f).fillMaxWidth()) { items(modlist.size) { i -> elem(this, i) } }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterHorizontally)) {
                    FeketeGomb(szava("Ok"), true, 120) { modositoment() }
                    FeketeGomb(szava("Mégsem"), true, 120) { modosaktiv = 0 }
                }
            }
        }
    }
}

/** Sor érintése: fizetés vagy nyomtatás közben tiltva. */
fun kattintasTiltas(f: termekfelutes, t: termekgridtyp_alap) {
    // Clicks are ignored while payment is open or running, or while printing.
    if (f.fizetesfolyamatban || f.nyomtatasfolyamatban || f.fizetesform != null) return
    f.sor_Click(t)
}

/** Körválasztó rács a sorban (kormod): 1..maxkor, a sor aktuális köre kiemelve. */
@Composable
fun korracs(f: termekfelutes, t: termekgridtyp_alap, maxkor: Int, aktiv: Boolean, modifier: Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // One box per round from 1 to maxkor, all the same width.
        for (k in 1..maxkor) {
            val valasztott = t.kor_szam == k
            Box(Modifier.weight(1f).fillMaxHeight().padding(2.dp).background(if (valasztott) Color(0xFF1059FF) else if (aktiv) Color(0x33FFFFFF) else Color(0x22000000))
                .nemvillanokatt { f.kor_Click(t, k) }, contentAlignment = Alignment.Center) {
                Text(k.toString(), color = if (valasztott || aktiv) Color.White else Color.Black, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

fun plusKattintas(f: termekfelutes, m: modositoktype): () -> Unit = { f.modositodarab(m, 1) }

fun minusKattintas(f: termekfelutes, m: modositoktype): () -> Unit = { f.modositodarab(m, -1) }

/** A csoport választható darabszáma, pl. "1-2 db"; korlát nélkül üres. */
fun darabszoveg(cs: modositocsoptype?): String {
    // min 2 with max 0 gives "min. 2 db", and min 3 with max 3 gives "3 db".
    if (cs == null || (cs.mindarab == 0 && cs.maxdarab == 0)) return ""
    return if (cs.maxdarab == 0) "min. ${cs.mindarab} ${App.szava("db")}"
    else if (cs.mindarab == cs.maxdarab) "${cs.mindarab} ${App.szava("db")}"
    else "${cs.mindarab}-${cs.maxdarab} ${App.szava("db")}"
}
