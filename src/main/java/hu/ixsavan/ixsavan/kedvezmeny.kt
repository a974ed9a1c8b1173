/*
 * Runs a dialog where the user picks a kedvezmeny row, a staff or VIP customer and a service
 * charge, and draws it with Compose. The composables read the mutableState fields, and click
 * handlers such as kedvezmenykatt, ugyfelkatt and szervizgomb change them, so the UI redraws on
 * its own. betolt must run before the dialog is shown, because it resets the pending selections
 * and reloads the lists. The staff and VIP lists load lazily on their first tab visit, tracked by
 * two flags. ok_Click copies the pending choices into the akt* fields and passes the object to
 * kesz.
 */
package hu.ixsavan.ixsavan

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The akt* fields and viptipus hold the committed result and survive between openings.
 * kedvkijelolt, szemkijelolt, vipkijelolt and szer0 hold pending edits that only ok_Click commits.
 */
class kedvezmeny(private val f: termekfelutes, val tipus: Int, private val kesz: (kedvezmeny) -> Unit) {
	/**
	 * -1 means nothing is selected. betolt keeps this value only if the id is still among the rows
	 * where valid = 1.
	 */
	var aktkedvezmeny: Long = -1
	var aktvip_id: Long = -1
	/**
	 * ok_Click sets this to 1 after a staff pick, 0 after a VIP pick, and -1 when it clears the
	 * customer.
	 */
	var viptipus: Long = -1
	var aktszerviz = 0.0
	/**
	 * Filled by betolt from the current user's jog_szintek rank. It is 0 when the user has no rank
	 * or the rank is not numeric.
	 */
	var aktrank: Int = 0

	/**
	 * Tab index read by the when in felulet: 1 shows kedvezmenyful, 2 the staff list and 3 the VIP
	 * list.
	 */
	var ful by mutableStateOf(1)

	/**
	 * rank is null when the row has no matching jog_szintek, because of the LEFT JOIN. A null rank
	 * never asks for permission.
	 */
	class kedvezmenytype (val kedvezmenyid: Long, val kedvezmeny_nev: String, val rank: Int?)
	val kedvezmenylist = mutableStateListOf<kedvezmenytype>()

	/**
	 * The percentage is null when the category has no kedvezmeny_kategoria row for the selected
	 * id.
	 */
	class kedvezmenykattype (val kategorianev: String, val kedvezmeny_szazalek: Double?)
	val kedvezmenykatlist = mutableStateListOf<kedvezmenykattype>()
	var kedvkijelolt: Long by mutableStateOf(-1)

	class viptype (val ugyfelid: Long, val nev: String, val kartya_id: String, val pinkod: String)
	/**
	 * Stays 0 until szemelyzetfeltolt runs and is reset by betolt. ok_Click and the panel handlers
	 * read it to know whether the list was ever loaded.
	 */
	private var szemelyzetbetolt = 0
	val szemelyzetlist = mutableStateListOf<viptype>()
	private var vipbetolt = 0
	val viplist = mutableStateListOf<viptype>()

	class adatlaptype(val nev: String = "", val kartya: String = "", val cim: String = "", val tel: String = "", val kedvezmeny: String = "", val kep: String = "")
	var szemkijelolt: Long? by mutableStateOf(null)
	var vipkijelolt: Long? by mutableStateOf(null)
	var szemkereso: String by mutableStateOf("")
	var vipkereso: String by mutableStateOf("")
	/**
	 * Pending service charge kept as text, so it may contain a comma or a dot. ok_Click parses it.
	 */
	var szer0: String by mutableStateOf("0")
	var szemadat: adatlaptype by mutableStateOf(adatlaptype())
	var vipadat: adatlaptype by mutableStateOf(adatlaptype())
	/**
	 * Non-null while a permission dialog is open. felulet composes it, and its callback sets it
	 * back to null.
	 */
	var jogablak: kedvezmenyjog? by mutableStateOf(null)
	var pinablak: Boolean by mutableStateOf(false)
	var pinertek: String by mutableStateOf("")
	/**
	 * The trimmed PIN expected by pin_ok. pinfolytat holds the selection to run once that PIN
	 * matches.
	 */
	private var pinkod = ""
	private var pinfolytat: (() -> Unit)? = null
	private val beall get() = App.beallitasok

	/**
	 * Returns false only when the rank query throws. An exception from the kedvezmeny query is not
	 * caught here and reaches the caller.
	 */
	fun betolt(): Boolean {
		szemelyzetbetolt = 0
		vipbetolt = 0
		szemkijelolt = null
		vipkijelolt = null
		szemadat = adatlaptype()
		vipadat = adatlaptype()
		ful = 1
		// Seeds the text field from the committed value, so reopening the dialog shows the last
		// accepted charge.
		szer0 = hu.ixsavan.ixsavan.tableload.Math.ToString(aktszerviz)
		var sql = "SELECT jog_szintek.rank as rank from user join jog_szintek ON user.jog_szint_id = jogszintekid WHERE userid = ?"
		try {
			// If there were several rows, the loop would keep the last row's rank.
			adatbazis.ExecuteReader(adatbazis.kapcsolat(), sql, globals.userid).use { c ->
				while (c.moveToNext()) aktrank = adatbazis.mezo(c, "rank").toDoubleOrNull()?.toInt() ?: 0
			}
		} catch (ex: java.lang.Exception) { globals.hiba(ex.message + globals.stacktrace(ex)); return false }
		kedvezmenylist.clear()
		sql = "SELECT kedvezmeny_nev, kedvezmenyid, rank FROM kedvezmeny LEFT JOIN jog_szintek ON kedv_jogosultsag_szint = jogszintekid WHERE valid = 1"
		adatbazis.ExecuteReader(adatbazis.kapcsolat(), sql).use { c ->
			while (c.moveToNext()) kedvezmenylist.add(kedvezmenytype(globals.ertekl(c, "kedvezmenyid"), App.ekezetconvert(adatbazis.mezo(c, "kedvezmeny_nev")), adatbazis.mezo(c, "rank").toDoubleOrNull()?.toInt()))
		}
		// Restores the committed selection only if its id is still listed. Otherwise -1 is passed
		// as the query parameter and no row counts as selected.
		kedvezmenypanel_SelectionChange(if (kedvezmenylist.any { it.kedvezmenyid == aktkedvezmeny }) aktkedvezmeny else -1)
		return true
	}

	/**
	 * The self-join pairs each category with itself and with each child whose kategoriaszulo
	 * points to it. This gives a parent row followed by indented "parent - child" rows. The ORDER
	 * BY groups by parent name, puts the parent's own row first (CASE 0), then sorts the children
	 * by name. The LEFT JOIN keeps categories that have no percentage for this id.
	 */
	fun kedvezmenypanel_SelectionChange(id: Long) {
		try {
			kedvkijelolt = id
			kedvezmenykatlist.clear()
			val sql = "select CASE WHEN k.kategoriaid = k2.kategoriaid THEN k.kategorianev ELSE '   ' || k.kategorianev || ' - ' || k2.kategorianev END as kategorianev," +
				"  kedvezmeny_szazalek from kategoria k " +
				" join kategoria k2 ON k.kategoriaid = k2.kategoriaszulo OR k.kategoriaid = k2.kategoriaid " +
				" LEFT JOIN kedvezmeny_kategoria ON kategoria_id = k2.kategoriaid AND kedvezmeny_id = ? " +
				" ORDER BY k.kategorianev, CASE WHEN k.kategoriaid = k2.kategoriaid THEN 0 ELSE 1 END, k2.kategorianev"
			adatbazis.ExecuteReader(adatbazis.kapcsolat(), sql, id).use { c -> while (c.moveToNext()) kedvezmenykatlist.add(kedvezmenykattype(App.ekezetconvert(adatbazis.mezo(c, "kategorianev")), adatbazis.mezo(c, "kedvezmeny_szazalek").toDoubleOrNull())) }
		} catch (ex: java.lang.Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
	}

	/**
	 * Clicking the selected row clears the selection. A row whose rank is below aktrank opens
	 * kedvezmenyjog and is selected only when it reports ok. For example, with aktrank 3 a row of
	 * rank 1 asks first, while rank 5 or null selects at once. While a dialog is open, further
	 * clicks are ignored.
	 */
	fun kedvezmenykatt(k: kedvezmenytype) {
		try {
			if (kedvkijelolt == k.kedvezmenyid) { kedvezmenypanel_SelectionChange(-1); return }
			if (k.rank != null && k.rank < aktrank) {
				if (jogablak != null) return
				val id = k.kedvezmenyid
				jogablak = kedvezmenyjog(k.rank) { ok -> jogablak = null; if (ok) kedvezmenypanel_SelectionChange(id) }
			} else kedvezmenypanel_SelectionChange(k.kedvezmenyid)
		} catch (ex: java.lang.Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
	}

	/**
	 * The service bar shows only for tipus 0, when jogos.szervizdij is 1 and f.nincsszerviz is 0.
	 */
	val szervizlathato: Boolean get() = tipus == 0 && jogos.szervizdij == 1 && f.nincsszerviz == 0

	val csakszerv: Boolean get() = beall?.ertek("csakszerv") == "1"
	private val szervizbeallitas: String get() = beall?.ertek("szervizdij") ?: ""

	// --- szervíz gombok ---
	val szervizgombok: List<String> get() {
		// Worked cases when csakszerv is false: "10" gives [5,10,15], "12" gives [5,10,15,12], and
		// "0" gives [5,10,15]. When csakszerv is true, "0" gives no buttons and "12" gives only
		// [12].
		val sd = szervizbeallitas
		val alap = listOf("5", "10", "15")
		var g = if (csakszerv) if (sd == "0") emptyList() else listOf(sd)
				else if (sd == "0" || alap.contains(sd)) alap else alap + sd
		// --- pultonkénti extra szervíz gomb ---
		val pult = pultszerviz
		// The pult value is compared after swapping dots for commas, so "12.5" and "12,5" count as
		// the same button and it is not added twice.
		if (pult != "" && g.none { it.replace(".", ",") == pult.replace(".", ",") })
			g = g + pult
		return g
	}

	// pult szervízdíja, csak ha eltér a globálistól
	val pultszerviz: String get() {
		// A comma is accepted as the decimal separator. An unparsable or missing setting counts as
		// 0.0.
		val glob = szervizbeallitas.trim().replace(',', '.').toDoubleOrNull() ?: 0.0
		val p = App.pultszervizdij(f.akthelyszin)
		// Returns empty when the pult charge is 0 or equals the global one. For example, a global
		// "10" and a pult 12.0 give Math.ToString(12.0).
		return if (p != 0.0 && p != glob) hu.ixsavan.ixsavan.tableload.Math.ToString(p) else ""
	}

	fun szervizgomb(ertek: String) {
		// Works as a toggle: pressing the button that is already active sets the charge back to
		// "0".
		try { szer0 = if (szeraktiv(ertek)) "0" else ertek } catch (ex: java.lang.Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
	}

	// vessző/pont-függetlenül összehasonlít
	fun szeraktiv(ertek: String): Boolean = szer0.replace(".", ",") == ertek.replace(".", ",")

	/**
	 * The staff query takes szemelyzet = 1. The other branch takes null or 0, with +0 forcing a
	 * number compare. Inactive customers are left out. GROUP BY ugyfelid yields one row per
	 * customer even when several cards join, which keeps the LazyColumn keys unique.
	 */
	private fun ugyfelek(szemelyzet: Boolean): MutableList<viptype> {
		val l = mutableListOf<viptype>()
		val sql = "SELECT ugyfelid, nev, kartya_id, IFNULL(pin, '') as pin FROM vip_szemely " +
			" JOIN vip_ugyfel ON szemelyid = szemely_id " +
			" LEFT JOIN vip_kartya ON ugyfel_id = ugyfelid " +
			" WHERE vipinaktiv IS NULL AND " + (if (szemelyzet) "szemelyzet = 1" else "(IFNULL(szemelyzet, 0) + 0) = 0") +
			" GROUP BY ugyfelid ORDER BY nev"
		adatbazis.ExecuteReader(adatbazis.kapcsolat(), sql).use { c ->
			while (c.moveToNext()) l.add(viptype(globals.ertekl(c, "ugyfelid"), App.ekezetconvert(adatbazis.mezo(c, "nev")), adatbazis.mezo(c, "kartya_id"), adatbazis.mezo(c, "pin")))
		}
		return l
	}

	/**
	 * With idx 0 it also reselects the committed aktvip_id if present. With idx 1, used by the VIP
	 * handler, it loads the list without touching the selection.
	 */
	fun szemelyzetfeltolt(idx: Int) {
		try {
			szemelyzetbetolt = 1
			szemelyzetlist.clear()
			szemelyzetlist.addAll(ugyfelek(true))
			if (idx == 0) szemelyzetpanel_SelectionChange(if (szemelyzetlist.any { it.ugyfelid == aktvip_id }) aktvip_id else null)
		} catch (ex: java.lang.Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
	}

	/**
	 * Mirrors szemelyzetfeltolt for non-staff customers. The idx meaning is the same.
	 */
	fun vipfeltolt(idx: Int) {
		try {
			vipbetolt = 1
			viplist.clear()
			viplist.addAll(ugyfelek(false))
			if (idx == 0) vippanel_SelectionChange(if (viplist.any { it.ugyfelid == aktvip_id }) aktvip_id else null)
		} catch (ex: java.lang.Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
	}

	/**
	 * Returns an empty adatlaptype when the id matches no row. Only the first row is read, and
	 * each null column becomes an empty string.
	 */
	private fun adatlap(ugyfelid: Long): adatlaptype {
		var a = adatlaptype()
		val sql = "select IFNULL(fenykep, '') as fenykep, IFNULL(nev, '') as nev, IFNULL(cim, '') as cim, IFNULL(tel, '') as tel, " +
			" IFNULL(kartya_id, '') as kartya_id, IFNULL(kedvezmeny_nev, '') as kedvezmeny_nev from vip_ugyfel join vip_szemely on szemelyid = szemely_id " +
			" LEFT JOIN kedvezmeny ON kedvezmeny = kedvezmenyid WHERE ugyfelid = ?"
		adatbazis.ExecuteReader(adatbazis.kapcsolat(), sql, ugyfelid).use { c ->
			if (c.moveToFirst()) a = adatlaptype(App.ekezetconvert(adatbazis.mezo(c, "nev")), adatbazis.mezo(c, "kartya_id"), App.ekezetconvert(adatbazis.mezo(c, "cim")), adatbazis.mezo(c, "tel"), App.ekezetconvert(adatbazis.mezo(c, "kedvezmeny_nev")), adatbazis.mezo(c, "fenykep"))
		}
		return a
	}

	/**
	 * Selecting a staff member clears the VIP selection, so at most one customer is pending. If
	 * the committed customer is a VIP whose list never loaded, it loads that list first. This sets
	 * vipbetolt, so ok_Click treats the old VIP as deselected. The nested call with null returns
	 * early, so there is no recursion loop.
	 */
	fun szemelyzetpanel_SelectionChange(id: Long?) {
		try {
			szemkijelolt = id
			if (id == null) { szemadat = adatlaptype(); return }
			if (vipbetolt == 0 && viptipus == 0L) vipfeltolt(1)
			vippanel_SelectionChange(null)
			szemadat = adatlap(id)
		} catch (ex: java.lang.Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
	}

	/**
	 * The mirror of szemelyzetpanel_SelectionChange: picking a VIP clears the staff selection. It
	 * loads the staff list when the committed customer is staff (viptipus 1).
	 */
	fun vippanel_SelectionChange(id: Long?) {
		try {
			vipkijelolt = id
			if (id == null) { vipadat = adatlaptype(); return }
			if (szemelyzetbetolt == 0 && viptipus == 1L) szemelyzetfeltolt(1)
			szemelyzetpanel_SelectionChange(null)
			vipadat = adatlap(id)
		} catch (ex: java.lang.Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
	}

	/**
	 * Clicking the selected customer clears it. A customer with a blank PIN is selected at once.
	 * Otherwise the PIN box opens, and valaszt is stored for pin_ok to run.
	 */
	fun ugyfelkatt(v: viptype, szemelyzet: Boolean) {
		try {
			val cur = if (szemelyzet) szemkijelolt else vipkijelolt
			val valaszt: () -> Unit = {
				if (szemelyzet) szemelyzetpanel_SelectionChange(v.ugyfelid) else vippanel_SelectionChange(v.ugyfelid)
			}
			if (cur == v.ugyfelid) { if (szemelyzet) szemelyzetpanel_SelectionChange(null) else vippanel_SelectionChange(null); return }
			if (v.pinkod.trim() == "") { valaszt(); return }
			pinkod = v.pinkod.trim(); pinertek = ""; pinfolytat = valaszt; pinablak = true
		} catch (ex: java.lang.Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
	}

	/**
	 * Closes the box before checking. On a mismatch it shows a message and the stored action does
	 * not run. The typed value is trimmed before comparing.
	 */
	fun pin_ok() {
		try {
			pinablak = false
			if (pinertek.trim() != pinkod) { App.uzenet(f, "Hibás pin kód!", null); return }
			pinfolytat?.invoke()
		} catch (ex: java.lang.Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
	}

	/**
	 * Case-insensitive substring match on the name or card id. An empty search returns the list
	 * itself.
	 */
	fun szurt(lista: List<viptype>, kereso: String): List<viptype> {
		if (kereso == "") return lista
		val k = kereso.lowercase()
		return lista.filter { it.nev.lowercase().contains(k) || it.kartya_id.lowercase().contains(k) }
	}

	/**
	 * i is the tab number 1–3. A first visit loads the list with idx 0, so the committed customer
	 * shows as selected.
	 */
	fun kedvezmenybtn_Click(i: Int) {
		try {
			if (i == 2 && szemelyzetbetolt == 0) szemelyzetfeltolt(0)
			if (i == 3 && vipbetolt == 0) vipfeltolt(0)
			ful = i
		} catch (ex: java.lang.Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
	}

	/**
	 * The order matters here. The auto_szerviz override runs first, a staff pick then forces the
	 * charge to 0, and the else branch runs last.
	 */
	fun ok_Click() {
		try {
			aktkedvezmeny = kedvkijelolt
			// Text that cannot be parsed becomes 0.0. For example, "7,5" becomes 7.5.
			aktszerviz = szer0.trim().replace(',','.').toDoubleOrNull() ?: 0.0
			// Worked case: committed staff, staff list loaded, nothing selected and auto_szerviz
			// "1". The charge becomes the pult charge, then the else branch sets viptipus to -1.
			if (viptipus == 1L && szemkijelolt == null && szemelyzetbetolt == 1 &&
					beall?.ertek("auto_szerviz") == "1")
				aktszerviz = App.pultszervizdij(f.akthelyszin)   // pult szervízdíja
			if (szemkijelolt != null) { aktvip_id = szemkijelolt!!; viptipus = 1; aktszerviz = 0.0 }
			else if (vipkijelolt != null) { aktvip_id = vipkijelolt!!; viptipus = 0 }
			else {
				// The committed customer is cleared only if its list was loaded, because only then
				// can the user have deselected it. An unvisited list keeps the old customer.
				if (viptipus == 1L && szemelyzetbetolt == 1) { aktvip_id = -1; viptipus = -1 }
				if (viptipus == 0L && vipbetolt == 1) { aktvip_id = -1; viptipus = -1 }
			}
			kesz(this)
		} catch (ex: java.lang.Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
	}

	/**
	 * Draws a bold label above a bordered value box. The box has a fixed height when magas is
	 * given and a 30 dp minimum otherwise.
	 */
	@Composable
	private fun mezo(cimke: String, ertek: String, magas: Int? = null) {
		Text(App.szava(cimke), color = Color(0xff333333), fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
		var mod = Modifier.fillMaxWidth(); mod = if (magas != null) mod.height(magas.dp) else mod.heightIn(min = 30.dp)
		mod = mod.border(1.dp, Color.Black)
		Text(ertek, color = Color(0xff333333), fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = mod.padding(5.dp))
	}

	/**
	 * The tab row appears only for tipus 0. For any other tipus the when always shows panel 1.
	 */
	@Composable
	fun felulet(megsem: () -> Unit) {
		felugro(650, 720) {
			// Gombsor
			if (tipus == 0) {
				val fulek = listOf("Kedvezm" + "\u00e9ny", "Szem" + "\u00e9lyzet", "VIP")
				fulek.forEachIndexed { i, n ->
					Box(modifier = Modifier.offset((10 + i * 160).dp, 10.dp)) {
						// Tab i is drawn highlighted when ful equals i + 1.
						FeketeGomb(App.szava(n), true, 150, 0, ful == i + 1) { kedvezmenybtn_Click(i + 1) }
					}
				}
			}

			// Panel
			when (if (tipus == 0) ful else 1) {
				1 -> kedvezmenyful()
				2 -> ugyfelful(true)
				3 -> ugyfelful(false)
			}

			// Ok-Cancel gombok
			Row(Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp), Arrangement.spacedBy(10.dp), Alignment.Top) {
				FeketeGomb(App.szava("Ok"), true, 120, 45, false) { ok_Click() }
				FeketeGomb(App.szava("M" + "\u00e9gsem"), true, 120, 45, false) { megsem() }
			}
		}

		// pin kód bekérése
		popupanim(pinablak) { inputbox(App.szava("K" + "\u00e9rem adja meg a pin k" + "\u00f3dot"), pinertek, true, { v: String -> pinertek = v }, { pin_ok() }, { pinablak = false }) }
		// While it is non-null, the permission dialog composes its own UI here.
		jogablak?.felulet()
	}

	@Composable
	private fun kedvezmenyful() {
		// Kedvezmények listája
		Box(Modifier.offset(10.dp, 80.dp).size(216.dp, 510.dp).FruitHatter(2).padding(10.dp)) {
			LazyColumn(Modifier.fillMaxSize()) {
				// A button is highlighted when its id equals kedvkijelolt. A click goes through
				// the rank check in kedvezmenykatt.
				itemsIndexed(kedvezmenylist) { _, k ->
					FeketeGomb(k.kedvezmeny_nev, true, 190, 45, kedvkijelolt == k.kedvezmenyid) { kedvezmenykatt(k) }
				}
			}
		}
		// Kategóriák
		Box(Modifier.offset(226.dp, 80.dp).size(414.dp, 510.dp).FruitHatter(2).padding(10.dp)) {
			LazyColumn(Modifier.fillMaxSize()) {
				itemsIndexed(kedvezmenykatlist) { _, kat ->
					Row(Modifier.fillMaxWidth()) {
						Text(kat.kategorianev, Modifier.weight(1f), color = Color(0xff333333), fontSize = 16.sp)
						// A null percentage shows as blank, so categories without a value still
						// list.
						Text(kat.kedvezmeny_szazalek?.let { hu.ixsavan.ixsavan.tableload.Math.ToString(it) + "%" } ?: "", color = Color(0xff333333), fontSize = 16.sp)
					}
				}
			}
		}
		// Szervíz sáv
		if (szervizlathato) Row(Modifier.offset(10.dp, 600.dp).height(55.dp), Arrangement.Start, Alignment.CenterVertically) {
			val sg = szervizgombok
			// --- csak akkor, ha van mit felsorolni ---
			if (!csakszerv || sg.isNotEmpty())
				Text(App.szava("Szerviz" + "d\u00edj:"), color = Color(0xff333333), fontSize = 16.sp, fontWeight = FontWeight.Bold)
			// A free text field is offered only when csakszerv is off. With it on, only the
			// buttons can change szer0.
			if (!csakszerv) {
				Spacer(Modifier.width(20.dp))
				bevitelimezo("", szer0, Modifier.width(90.dp), KeyboardType.Decimal, textAlign = TextAlign.Center,
					mezo_valt = { v: String -> szer0 = v })
				Text("%", modifier = Modifier.padding(start = 3.dp), color = Color(0xff333333), fontSize = 16.sp, fontWeight = FontWeight.Bold)
			}
			// --- szervíz gombok: 5/10/15, beállított érték, pult szervízdíj ---
			for (gomb in sg) {
				Spacer(Modifier.width(10.dp))
				// "%" is added to 5/10/15 and to the pult value, while the configured value shows
				// bare. For example, with setting "12" and pult "7" the labels are "12" and "7%".
				FeketeGomb(if (gomb !in listOf("5", "10", "15") && gomb != pultszerviz) gomb else gomb + "%", true, 90, 45, szeraktiv(gomb)) { szervizgomb(gomb) }
			}
		}
	}

	@Composable
	private fun ugyfelful(szemelyzet: Boolean) {
		// Picks the staff or VIP set of state, so one composable serves both tabs.
		val lista = if (szemelyzet) szemelyzetlist else viplist
		val kereso = if (szemelyzet) szemkereso else vipkereso
		val kijelolt = if (szemelyzet) szemkijelolt else vipkijelolt
		val adat = if (szemelyzet) szemadat else vipadat
		// Bal: kereső + lista
		Column(Modifier.offset(10.dp, 80.dp).size(340.dp, 570.dp).FruitHatter(2).padding(10.dp), Arrangement.Top, Alignment.Start) {
			bevitelimezo("", kereso, Modifier.fillMaxWidth(), cimke = App.szava("Keres" + "\u00e9s"), textAlign = TextAlign.End,
				ikon = R.drawable.szurimage, mezo_valt = { v: String -> if (szemelyzet) szemkereso = v else vipkereso = v })
			Spacer(Modifier.height(4.dp))
			LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
				val szurtak = szurt(lista, kereso)
				// Keys are the customer ids, which the GROUP BY in ugyfelek keeps unique.
				itemsIndexed(szurtak, key = { _, v -> v.ugyfelid }) { _, v ->
					FeketeGomb(v.nev, true, 320, 45, kijelolt == v.ugyfelid) { ugyfelkatt(v, szemelyzet) }
				}
			}
		}
		// Jobb: adatlap
		Column(Modifier.offset(350.dp, 80.dp).size(290.dp, 570.dp).FruitHatter(2).verticalScroll(rememberScrollState()).padding(horizontal = 10.dp), Arrangement.Top, Alignment.Start) {
			mezo("N" + "\u00e9v:", adat.nev)
			mezo("K" + "\u00e1rtya sz" + "\u00e1m:", adat.kartya)
			mezo("C" + "\u00edm:", adat.cim, 60)
			// This field always shows an empty value.
			mezo("Sz" + "\u00fclet" + "\u00e9si d\u00e1tum:", "")
			mezo("Telefon:", adat.tel)
			mezo("Kedvezm" + "\u00e9ny:", adat.kedvezmeny)
			// Kép
			val kep: ImageBitmap? = remember(adat.kep) {
				try {
					if (adat.kep == "") null
					else {
						val b = Base64.decode(adat.kep, 0)
						val bmp = BitmapFactory.decodeByteArray(b, 0, b.size)
						bmp?.asImageBitmap()
					}
				} catch (e: Exception) { null }
			}
			Box(Modifier.padding(vertical = 15.dp).align(Alignment.CenterHorizontally).size(125.dp, 100.dp).border(1.dp, Color.Black)) {
				// ContentScale.Fit keeps the aspect ratio inside the 125×100 dp frame.
				kep?.let { ImageBitmap -> Image(ImageBitmap, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
			}
		}
	}
}
