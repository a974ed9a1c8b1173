/*
 * Settings screen with two tabs: paged per-machine settings and a VIP customer transaction viewer.
 * Values are read once in onCreate into ertekek and shown as checkboxes, text fields or a pairing
 * button. Every change goes through beallitasment, which updates the map, the settings row and
 * App.beallitasok together. On the VIP tab, choosing a customer loads their transactions with a
 * running balance, and open rows can be toggled into viptrankijelolt. kiegyenlites_Click hands the
 * selected rows to a vipfizetes screen whose close callback clears the selection and reloads.
 * While that screen is open, idle logout, the Back button and further row selection are blocked.
 */
package hu.ixsavan.ixsavan

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.ixsavan.tableload.Math

/** Beállítások: a gép egyéb beállításai (lapozva) és a VIP ügyfelek tranzakciói, a nyitottak kiegyenlítése. */
class beallitasok : FruitForm() {

    /** Egy beállítás: kulcs a settings táblában; tipus 0 kapcsoló ("1"/"0"), 1 szövegmező, 2 Teya párosítás gomb;
     *  feltetel: csak akkor látszik, ha a megadott beállítás értéke egyezik. */
    class egyebtulajdonsagtype(val kulcs: String, val nev: String, val tipus: Int, val feltetel: Pair<String, String>? = null)

    /**
     * One display row. osszegkiir holds the amount that moves the balance and is 0 for point and
     * money rows; pont and penz are set only for their own type. egyenleg is the running balance
     * after this row in date order.
     */
    class viptranzakciok(val tranzakcioid: Long?, val asztalrendeles_id: Long, val etterem_id: Long, val datum: String, val tipus: String,
                         val osszegkiir: Double, val pont: Double?, val penz: Double?, val egyenleg: Double, val nev: String,
                         val nyitott: Boolean, val sorhatter: Color)

    companion object {
        /**
         * Opens only when jogos.beallitasok is exactly 1; otherwise a message is shown instead.
         */
        fun megnyit(ablak: FruitForm) {
            if (jogos.beallitasok != 1) { App.uzenet(ablak, App.szava("Nincs jogosultsága!"), null); return }
            ablak.startActivity(Intent(ablak, beallitasok::class.java))
        }

        @Composable
        fun viptranzakciokpanelOszlop(scope: RowScope, text: String, weight: Int?, align: TextAlign, padH: Int, enDatum: Boolean, fg: Color,
                                      modifier: Modifier = Modifier) {
            with(scope) {
                // With weight null the column takes the remaining space through weight 1,
                // otherwise a fixed width in dp; enDatum keeps only the first 16 characters.
                Text(if (enDatum) text.take(16) else text, (if (weight == null) Modifier.weight(1f) else Modifier.width(weight.dp))
                    .then(modifier).padding(horizontal = padH.dp), color = fg, fontSize = 15.sp, textAlign = align, maxLines = 1)
            }
        }
    }

    val egyebkoz: Dp = 10.dp
    val egysormag: Dp = 45.dp
    /**
     * State map, so checkboxes and rows shown by a condition recompose when a value changes.
     */
    private val ertekek = mutableStateMapOf<String, String>()
    /**
     * Pages, then columns, then settings: two pages of two columns each. The pairing button has an
     * empty key because it stores no value of its own.
     */
    private val lapok = listOf(
        listOf(listOf(egyebtulajdonsagtype("gyorsterminal", "Gyorsterminál", 0), egyebtulajdonsagtype("kdsgep", "KDS gép", 0),
                egyebtulajdonsagtype("usersorrend", "Felhasználók belépési sorrendben", 0), egyebtulajdonsagtype("idletimer", "Kiléptetés tétlenség után (perc)", 1)),
            listOf(egyebtulajdonsagtype("nullaforintos", "Nulla forintos tételek a számlán", 0), egyebtulajdonsagtype("afabontasnyom", "Áfabontás nyomtatása", 0),
                egyebtulajdonsagtype("afaosszevonas", "Áfa összevonás", 0), egyebtulajdonsagtype("elonyugta_zaras", "Előnyugta zárja az asztalt", 0))),
        listOf(listOf(egyebtulajdonsagtype("vevoadomany", "Vevői adomány", 0), egyebtulajdonsagtype("elvartborravalo", "Elvárt borravaló", 0),
                egyebtulajdonsagtype("elvitelszerviz", "Elvitelre nincs szervizdíj", 0), egyebtulajdonsagtype("visszajaro", "Visszajáró mód", 0)),
            listOf(egyebtulajdonsagtype("saltpayvisa", "Bankkártya terminál (2 = Teya)", 1),
                egyebtulajdonsagtype("pos_csatlakoztatva", "Terminál csatlakoztatva", 0, "saltpayvisa" to "2"),
                egyebtulajdonsagtype("", "Teya párosítás", 2, "saltpayvisa" to "2"),
                egyebtulajdonsagtype("vonalkodpenztarport", "Pénztárgép port", 1))))

    /**
     * 0 shows the settings pages, 1 the VIP transactions.
     */
    var aktlap by mutableIntStateOf(0)
    /**
     * The pairing dialog, drawn over the screen while not null.
     */
    var teyaablak: teyasettings? by mutableStateOf(null)

    // VIP tranzakciók
    val vipugyfelek = mutableStateListOf<Pair<Long, String>>()
    var aktugyfel: Long? by mutableStateOf(null)
    val tranzakciolista = mutableStateListOf<viptranzakciok>()
    /**
     * Ids of the selected open transactions.
     */
    val viptrankijelolt = mutableStateListOf<Long>()
    var vipform: vipfizetes? by mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        globals.aktstack = "beallitasok"
        // Every keyed setting is loaded; a missing value becomes "". The pairing button's empty
        // key is skipped.
        for (oszlopok in lapok) for (o in oszlopok) for (k in o) if (k.kulcs != "") ertekek[k.kulcs] = App.beallitasok?.ertek(k.kulcs) ?: ""
        vipugyfelfeltolt()
        setContent { felulet() }
    }

    /**
     * Idle logout is allowed only while no VIP payment screen is open.
     */
    override fun tetlenkilephet(): Boolean = vipform == null

    /**
     * A setting with no condition is always visible; otherwise the current value of the named
     * setting must match.
     */
    fun egyeblathato(k: egyebtulajdonsagtype): Boolean = k.feltetel == null || ertekek[k.feltetel.first] == k.feltetel.second

    @Composable
    fun egyebkontrol(k: egyebtulajdonsagtype) {
        Box(Modifier.fillMaxWidth().height(egysormag), contentAlignment = Alignment.CenterStart) {
            when (k.tipus) {
                // Stores "1" when ticked and "0" when not.
                0 -> checkbox2(App.szava(k.nev), ertekek[k.kulcs] == "1") { beallitasment(k.kulcs, if (it) "1" else "0") }
                1 -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(App.szava(k.nev), Modifier.weight(1f), color = fruitszin.sotetszurke, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // The field's value is stored as given.
                    bevitelimezo("", ertekek[k.kulcs] ?: "", Modifier.width(150.dp)) { beallitasment(k.kulcs, it) }
                }
                else -> FeketeGomb(App.szava(k.nev), true, 250, 45) { teyaablak_Click() }
            }
        }
    }

    /** A beállítás helyi módosítása (modo = 1: a szinkron küldi fel), a memóriában tartott értékkel együtt. */
    private fun beallitasment(kulcs: String, ertek: String) {
        try {
            ertekek[kulcs] = ertek
            // Changes only an existing settings row and inserts none; modo = 1 marks it for the
            // sync to send.
            adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(), "UPDATE settings SET value = ?, modo = 1 WHERE var = ?", ertek, kulcs)
            App.beallitasok?.put(kulcs, ertek)
        } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
    }

    private fun teyaablak_Click() {
        // The dialog returns five credential values, and each is saved as its own setting before
        // the token time.
        teyaablak = teyasettings(this, { clientid, clientsecret, token, rtoken, storeid ->
            beallitasment("teyaclient_id", clientid)
            beallitasment("teyaclient_secret", clientsecret)
            beallitasment("teyaatoken", token)
            beallitasment("teyartoken", rtoken)
            beallitasment("teyastore_id", storeid)
            // a token ideje percben, ahogy a frissítés (globals) is írja
            beallitasment("teyatokentime", Math.ToString((System.currentTimeMillis() / 1000 / 60).toDouble()))
            teyaablak = null
        }) { teyaablak = null }
    }

    private fun vipugyfelfeltolt() {
        try {
            vipugyfelek.clear()
            // Unlike the table map's VIP list, this query does not exclude staff.
            adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT ugyfelid, nev FROM vip_szemely JOIN vip_ugyfel ON szemelyid = szemely_id " +
                " WHERE vipinaktiv IS NULL GROUP BY ugyfelid ORDER BY nev").use { c ->
                while (c.moveToNext()) vipugyfelek.add(globals.ertekl(c, "ugyfelid") to App.ekezetconvert(adatbazis.mezo(c, "nev")))
            }
        } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
    }

    /**
     * The selection is cleared so ids from the previous customer are not kept.
     */
    fun vipugyfel_valaszt(id: Long) {
        aktugyfel = id
        viptrankijelolt.clear()
        viptranzakciofeltolt()
    }

    /** Az ügyfél tranzakciói (legújabb elöl) futó egyenleggel; a kiegyenlítendők jelölhetők ki. */
    fun viptranzakciofeltolt() {
        try {
            // Without a chosen customer the list stays as it is.
            val ugyfel = aktugyfel ?: return
            val lista = ArrayList<viptranzakciok>()
            var egyenleg = 0.0
            // Rows are read oldest first so the balance builds up in time order; the list is
            // reversed at the end for newest-first display.
            adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT tranzakcioid, IFNULL(asztalrendeles_id, 0) AS asztalrendeles_id, IFNULL(helyszin_id, 0) AS helyszin_id, " +
                "IFNULL(datum, '') AS datum, IFNULL(osszeg, 0) AS osszeg, IFNULL(tranzakcio_tipus, 0) AS tranzakcio_tipus, IFNULL(kiegyenlitendo, 0) AS kiegyenlitendo, " +
                "IFNULL(user.nev, '') AS nev FROM vip_tranzakcio LEFT JOIN user ON userid = user_id WHERE ugyfel_id = ? ORDER BY datum, tranzakcioid", ugyfel).use { c ->
                while (c.moveToNext()) {
                    val osszeg = adatbazis.mezo(c, "osszeg").toDoubleOrNull() ?: 0.0
                    val tipus = globals.ertekl(c, "tranzakcio_tipus").toInt()
                    val nyitott = globals.ertekl(c, "kiegyenlitendo") == 1L
                    // 0: pont, 1: pénz (hűségjóváírás), a többi az egyenleget mozgatja
                    if (tipus > 1) egyenleg += osszeg
                    // An open row is labelled Kiegyenlítendő whatever its type; for types above 2
                    // the sign picks Fizetés or Jóváírás.
                    val megnevezes = when {
                        nyitott -> "Kiegyenlítendő"
                        tipus == 0 -> "Pont"
                        tipus == 1 -> "Pénz"
                        tipus == 2 -> "Befizetés"
                        osszeg < 0 -> "Fizetés"
                        else -> "Jóváírás"
                    }
                    lista.add(viptranzakciok(globals.ertekl(c, "tranzakcioid"), globals.ertekl(c, "asztalrendeles_id"), globals.ertekl(c, "helyszin_id"),
                        adatbazis.mezo(c, "datum"), megnevezes, if (tipus > 1) osszeg else 0.0, if (tipus == 0) osszeg else null, if (tipus == 1) osszeg else null,
                        egyenleg, App.ekezetconvert(adatbazis.mezo(c, "nev")), nyitott, if (nyitott) Color(0xFFFEF8E6) else Color.White))
                }
            }
            tranzakciolista.clear()
            tranzakciolista.addAll(lista.reversed())
        } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
    }

    /** A kijelölt nyitott tranzakciók kiegyenlítése a VIP fizetési képernyőn. */
    fun kiegyenlites_Click() {
        val ugyfel = aktugyfel ?: return
        // Only one payment screen can be open at a time.
        if (vipform != null) return
        // Only selected rows still present in the loaded list are passed on; with none, nothing
        // opens.
        val tetelek = tranzakciolista.filter { it.tranzakcioid != null && viptrankijelolt.contains(it.tranzakcioid) }
            .map { vipfizetestetel(it.tranzakcioid!!, it.asztalrendeles_id, it.etterem_id, it.datum, it.osszegkiir) }
        if (tetelek.isEmpty()) return
        // On close the selection is cleared and the list reloaded, so settled rows show their new
        // state.
        val v = vipfizetes(this, ugyfel, tetelek) {
            vipform = null
            viptrankijelolt.clear()
            viptranzakciofeltolt()
        }
        // Stored before indit, so the overlays, Back button and idle check already see the open
        // screen.
        vipform = v
        v.indit()
    }

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun felulet() {
        Box(Modifier.fillMaxSize().background(fruitszin.sotetszurke)) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().height(66.dp).background(fruitszin.menuszurke).padding(horizontal = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    FeketeGomb(App.szava("Egyéb beállítások"), true, 250, 45, aktlap == 0) { aktlap = 0 }
                    FeketeGomb(App.szava("VIP tranzakciók"), true, 250, 45, aktlap == 1) { aktlap = 1 }
                    Spacer(Modifier.weight(1f))
                    // Back is disabled while a payment screen is open.
                    FeketeGomb(App.szava("Vissza"), vipform == null, 140, 45) { finish() }
                }
                Box(Modifier.fillMaxWidth().weight(1f).padding(10.dp)) {
                    if (aktlap == 0) egyebpanel() else viptranzakciokpanel()
                }
            }
            // The payment screen is drawn only when lathato; keremvarjon gets true while its
            // letoltes flag is set.
            vipform?.let { if (it.lathato) it.felulet() }
            teyaablak?.felulet()
            keremvarjon(vipform?.letoltes == true)
        }
    }

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun egyebpanel() {
        // a lapszám-függvény egy példány marad: a rememberPagerState minden kompozíciókor állapotba írja, és egy új
        // példány a lapszámot olvasó részt újra és újra összeállíttatná (lapozás után végtelen újrakompozíció)
        val allapot = rememberPagerState(pageCount = remember { EgyebpanelLapszam(lapok) })
        val scope = rememberCoroutineScope()
        Column(Modifier.fillMaxSize()) {
            HorizontalPager(allapot, Modifier.weight(1f)) { lap -> EgyebpanelLapTartalom(15.dp, this@beallitasok, lapok)(this, lap) }
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // The arrows are disabled at the first and last page.
                FeketeGomb("<", allapot.currentPage > 0, 80, 45, onClick = EgyebpanelVissza(scope, allapot))
                // Shown 1-based, such as "1 / 2".
                Text("${allapot.currentPage + 1} / ${allapot.pageCount}", Modifier.padding(horizontal = 20.dp), color = Color.White, fontSize = 18.sp)
                FeketeGomb(">", allapot.currentPage < allapot.pageCount - 1, 80, 45, onClick = EgyebpanelElore(scope, allapot))
            }
        }
    }

    @Composable
    private fun viptranzakciokpanel() {
        Column(Modifier.fillMaxSize().background(Color.White).padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(App.szava("VIP ügyfél:"), Modifier.width(130.dp), color = fruitszin.sotetszurke, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Searchable dropdown; choosing a customer reloads their transactions.
                lenyilo(vipugyfelek, aktugyfel, Modifier.weight(1f), vankereso = true) { vipugyfel_valaszt(it) }
                Spacer(Modifier.width(20.dp))
                // Enabled only with at least one selected row and no payment screen open.
                FeketeGomb(App.szava("Kiegyenlítés"), viptrankijelolt.isNotEmpty() && vipform == null, 200, 45, kiemelt = true) { kiegyenlites_Click() }
            }
            Row(Modifier.fillMaxWidth().padding(top = 10.dp)) {
                val fej = Color.Black
                // The header uses the same column helper as the rows: date 90 dp, amounts 85 dp,
                // name 110 dp, and the type column fills the rest.
                viptranzakciokpanelOszlop(this, App.szava("Dátum"), 90, TextAlign.Start, 10, false, fej, Modifier.padding(horizontal = 14.dp))
                viptranzakciokpanelOszlop(this, App.szava("Típus"), null, TextAlign.Center, 12, false, fej)
                viptranzakciokpanelOszlop(this, App.szava("Összeg"), 85, TextAlign.Center, 12, false, fej)
                viptranzakciokpanelOszlop(this, App.szava("Pont"), 85, TextAlign.Center, 12, false, fej)
                viptranzakciokpanelOszlop(this, App.szava("Pénz"), 85, TextAlign.Center, 12, false, fej)
                viptranzakciokpanelOszlop(this, App.szava("Egyenleg"), 85, TextAlign.Center, 12, false, fej)
                viptranzakciokpanelOszlop(this, App.szava("Név"), 110, TextAlign.End, 12, false, fej, Modifier.padding(end = 10.dp))
            }
            val sor = ViptranzakciokpanelItemLambda(tranzakciolista, this@beallitasok)
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                items(tranzakciolista.size) { i -> sor(this, i) }
            }
        }
    }
}

/** Sor koppintása: a kiegyenlítendő tranzakció kijelölése / a kijelölés törlése. */
fun viptranzakcioKattintas(owner: beallitasok, tran: beallitasok.viptranzakciok) {
    // A row without a transaction id cannot be selected.
    val id = tran.tranzakcioid ?: return
    // Only open rows can be selected, and not while a payment screen is open.
    if (!tran.nyitott || owner.vipform != null) return
    // A second tap removes the row from the selection.
    if (owner.viptrankijelolt.contains(id)) owner.viptrankijelolt.remove(id) else owner.viptrankijelolt.add(id)
}
