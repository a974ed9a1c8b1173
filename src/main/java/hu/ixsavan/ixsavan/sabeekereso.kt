/*
 * Loads the guests currently in house from one of two external booking services on a background
 * thread, keeps them in Compose state, and shows them as a searchable vertical list of tiles in a
 * modal dialog. indit fills vendegek and clears toltes on the UI thread; felulet and csempe read
 * that state and write only kereso and kijelolt. Ok passes the tapped guest to kesz and Cancel
 * passes null. When both sets of credentials are configured, the XML service is used and the JSON
 * one is ignored.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Foglalás-kereső: a Previo vagy a Sabee rendszerből tölti le a bent lakó vendégeket, és a kijelöltet a kesz-nek adja át
final class sabeekereso(
    private val ablak: FruitForm,
    private val kesz: (sabeevendeg?) -> Unit,
) {
    /**
     * One row per guest. Any field may be an empty string when the service omits it. For the XML
     * service, reservation_code holds the comId text.
     */
    class sabeevendeg(val reservation_code: String, val szobanev: String, val ugyfelnev: String)

    /**
     * Replaced only on the UI thread, in one clear-and-add step, so the list never mixes two
     * loads.
     */
    val vendegek = mutableStateListOf<sabeevendeg>()
    /**
     * Compared by identity in csempe, so it only highlights an object that is still in vendegek.
     */
    var kijelolt: sabeevendeg? by mutableStateOf(null)
    var kereso: String by mutableStateOf("")
    /**
     * Starts true so the spinner shows before the first load finishes.
     */
    var toltes: Boolean by mutableStateOf(true)

    /**
     * Can be called again to reload. Each call starts a new thread with its own local list.
     */
    fun indit() {
        toltes = true
        /**
         * Network calls run off the UI thread. Results are collected in a plain list and handed
         * over only once, at the end.
         */
        Thread(Runnable {
            val lista = ArrayList<sabeevendeg>()
            try {
                val b = App.beallitasok
                // previologin takes precedence over sabeekey. With no settings, or both values
                // empty, the list stays empty and the dialog just stops loading.
                if (b != null && b.ertek("previologin") != "") previo(b, lista) else if (b != null && b.ertek("sabeekey") != "") sabee(b, lista)
            } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
            ablak.runOnUiThread { vendegek.clear(); vendegek.addAll(lista); toltes = false }
        }).start()
    }

    private fun sabee(b: FruitBeallitas, lista: ArrayList<sabeevendeg>) {
        // The same day, taken as the text before the first space of curtime, is sent as both start
        // and end date.
        val datum = globals.curtime().split(' ')[0]
        val cim = sabeeapp.cim(b) + "/connect/pos/booking/list?hotel_id=" + java.net.URLEncoder.encode(b.ertek("sabeehotel"), "UTF-8") + "&start_date=" + datum + "&end_date=" + datum + "&extended_list=1&services=0&prices=0"
        val kapcs = java.net.URL(cim).openConnection() as java.net.HttpURLConnection
        try {
            kapcs.requestMethod = "GET"
            kapcs.setRequestProperty("api_key", b.ertek("sabeekey"))
            kapcs.setRequestProperty("api_version", "1")
            kapcs.connectTimeout = 15000
            kapcs.readTimeout = 15000
            val valasz = kapcs.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            // A missing data object or reservations array yields no guests rather than an error.
            val adat = org.json.JSONObject(valasz).optJSONObject("data") ?: return
            val foglalasok = adat.optJSONArray("reservations") ?: return
            for (i in 0 until foglalasok.length()) {
                val r = foglalasok.optJSONObject(i) ?: continue
                // Only bookings with status exactly Onboard are kept.
                if (r.optString("status") != "Onboard") continue
                val c = r.optJSONObject("customer")
                var szoba = ""
                var nev = ""
                // optString turns a JSON null into the text "null", so that text is treated as
                // missing here and for the room name.
                val elso = c?.optString("first_name", "") ?: ""
                val utolso = c?.optString("last_name", "") ?: ""
                if (elso != "" && elso != "null") nev = elso
                // Joins the two name parts with one space. For example, first "Anna" and last
                // "Kiss" give "Anna Kiss", a null first name gives "Kiss", and both missing give
                // "".
                if (utolso != "" && utolso != "null") nev = if (nev == "") utolso else "$nev $utolso"
                val kod = r.optString("reservation_code")
                val room = r.optString("room_name")
                if (room != "null") szoba = room
                lista.add(sabeevendeg(kod, szoba, nev))
            }
        } finally {
            // Runs even when reading or parsing throws, so the connection is always released.
            kapcs.disconnect()
        }
    }

    private fun previo(b: FruitBeallitas, lista: ArrayList<sabeevendeg>) {
        // Locale.US keeps the yyyy-MM-dd digits ASCII whatever the device locale is.
        val f = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        val ma = java.util.Calendar.getInstance()
        // Cloned so that adding a day does not move ma, which is still needed for the from date.
        val holnap = ma.clone() as java.util.Calendar
        holnap.add(java.util.Calendar.DATE, 1)
        // Credentials and hotel id are escaped before being spliced into the request body.
        val xml = "<?xml version=\"1.0\"?><request><login>" + xmlEscape(b.ertek("previologin")) + "</login><password>" + xmlEscape(b.ertek("previopassword")) + "</password><hotId>" + xmlEscape(b.ertek("previohotel")) + "</hotId><term><from>" + f.format(ma.time) + "</from><to>" + f.format(holnap.time) + "</to></term><roomsOnly>true</roomsOnly><statuses><cosId>3</cosId><cosId>2</cosId></statuses></request>"
        val kapcs = java.net.URL(b.ertek("previocim").ifEmpty { "https://api.previo.app" } + "/x1/hotel/searchReservations").openConnection() as java.net.HttpURLConnection
        try {
            kapcs.requestMethod = "POST"
            kapcs.doOutput = true
            kapcs.connectTimeout = 15000
            kapcs.readTimeout = 15000
            kapcs.outputStream.use { it.write(xml.toByteArray(Charsets.UTF_8)) }
            val valasz = kapcs.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            val gyar = javax.xml.parsers.DocumentBuilderFactory.newInstance()
            // DOCTYPE tiltása, hogy a válasz ne hivatkozhasson külső entitásokra (ahol a parser támogatja)
            runCatching { gyar.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            val builder = gyar.newDocumentBuilder()
            // getElementsByTagName matches reservation elements at any depth, in document order.
            val foglalasok = builder.parse(org.xml.sax.InputSource(java.io.StringReader(valasz))).getElementsByTagName("reservation")
            for (i in 0 until foglalasok.length) {
                val r = foglalasok.item(i) as? org.w3c.dom.Element ?: continue
                val statusz = elsoGyerek(r, "status")?.let { elsoGyerek(it, "statusId")?.textContent?.trim() }
                // The request asks for two status ids, but only reservations whose status/statusId
                // text is "3" are listed.
                if (statusz != "3") continue
                val kod = elsoGyerek(r, "comId")?.textContent?.trim() ?: ""
                val szoba = elsoGyerek(r, "object")?.let { elsoGyerek(it, "name")?.textContent?.trim() } ?: ""
                // Adds one entry per direct guest child, each repeating the reservation's comId
                // and room name. A reservation with no guest children adds nothing.
                for (j in 0 until r.childNodes.length) {
                    val g = r.childNodes.item(j) as? org.w3c.dom.Element ?: continue
                    if (g.nodeName != "guest") continue
                    val s = elsoGyerek(g, "name")?.textContent?.trim() ?: ""
                    lista.add(sabeevendeg(kod, szoba, s))
                }
            }
        } finally {
            kapcs.disconnect()
        }
    }

    /**
     * The ampersand is replaced first so the entities produced afterwards are not escaped twice.
     * For example, "a<b&c" becomes "a&lt;b&amp;c".
     */
    private fun xmlEscape(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Searches direct children only, not deeper descendants, and returns the first element with
     * the given name, or null.
     */
    private fun elsoGyerek(e: org.w3c.dom.Element, nev: String): org.w3c.dom.Element? {
        for (i in 0 until e.childNodes.length) {
            val n = e.childNodes.item(i)
            if (n is org.w3c.dom.Element && n.nodeName == nev) return n
        }
        return null
    }

    // ---- Felület: félig átlátszó sötét háttér, középen kereső és csempe-lista, alul Ok/Mégsem ----
    @androidx.compose.runtime.Composable
    fun felulet() {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.fillMaxSize().background(Color(0x7F000000)).nemvillanokatt(),
            contentAlignment = androidx.compose.ui.Alignment.Center
        ) {
            androidx.compose.foundation.layout.Box(
                modifier = Modifier.size(660.dp, 640.dp).FruitHatter(3),
                contentAlignment = androidx.compose.ui.Alignment.TopStart
            ) {
                // The 60 dp bottom padding leaves room for the button row that is aligned to the
                // bottom of the same box.
                androidx.compose.foundation.layout.Column(modifier = Modifier.fillMaxSize().padding(10.dp, 10.dp, 10.dp, 60.dp).FruitHatter(2).padding(10.dp)) {
                    bevitelimezo("", kereso, Modifier.fillMaxWidth(), cimke = App.szava("Keresés"), textAlign = androidx.compose.ui.text.style.TextAlign.End, ikon = R.drawable.szurimage) { kereso = it }
                    androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
                    // The query and both names go through the same ekezetcsere and lowercase
                    // steps, so matching is a substring test on equally normalised text. An empty
                    // query shows every guest.
                    val k = globals.ekezetcsere(kereso).trim().lowercase()
                    val latszo = vendegek.filter { k == "" || globals.ekezetcsere(it.szobanev).lowercase().contains(k) || globals.ekezetcsere(it.ugyfelnev).lowercase().contains(k) }
                    androidx.compose.foundation.layout.Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                        androidx.compose.foundation.lazy.LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp)) {
                            items(latszo) { v -> csempe(v) }
                        }
                        // Drawn over the list, so any previous results stay visible while a reload
                        // runs.
                        if (toltes) androidx.compose.material3.CircularProgressIndicator(modifier = Modifier.align(androidx.compose.ui.Alignment.Center))
                    }
                }
                androidx.compose.foundation.layout.Row(modifier = Modifier.align(androidx.compose.ui.Alignment.BottomCenter).padding(bottom = 10.dp), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(20.dp), verticalAlignment = androidx.compose.ui.Alignment.Top) {
                    // Enabled only while a tile is selected, so kesz receives a guest here.
                    FeketeGomb(szoveg = App.szava("Ok"), enabled = ( kijelolt != null ) , width = 120, height = 45) { kesz(kijelolt) }
                    FeketeGomb(szoveg = App.szava("Mégsem"), enabled = ( true ) , width = 120, height = 45) { kesz(null) }
                }
            }
        }
    }

    // ---- Csempe: 200×150, kijelölve kék, különben szürke háttér, keret; felül a szobanév, elválasztó vonalak alatt az ügyfélnév ----
    @androidx.compose.runtime.Composable
    private fun csempe(v: sabeevendeg) {
        // Identity rather than field equality, so two guests with identical data are still
        // selected separately.
        val aktiv = kijelolt === v
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .size(200.dp, 150.dp)
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(5.dp))
                .background(if (aktiv) Color(0xFF3A78D8) else Color(0xFFBEBEBE))
                .border(2.dp, Color.Black, androidx.compose.foundation.shape.RoundedCornerShape(5.dp))
                .nemvillanokatt { kijelolt = if (aktiv) null else v }
        ) {
            androidx.compose.foundation.layout.Box(modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 5.dp), contentAlignment = androidx.compose.ui.Alignment.Center) {
                androidx.compose.material3.Text(text = v.szobanev, color = Color.Black, fontSize = 20.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            }
            // Two 1 dp lines, black then white, form the divider between the room name and the
            // client name. Each of the two text boxes takes half of the remaining height.
            androidx.compose.foundation.layout.Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 5.dp).height(1.dp).background(Color.Black))
            androidx.compose.foundation.layout.Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 5.dp).height(1.dp).background(Color.White))
            androidx.compose.foundation.layout.Box(modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 5.dp), contentAlignment = androidx.compose.ui.Alignment.Center) {
                androidx.compose.material3.Text(text = v.ugyfelnev, color = Color.Black, fontSize = 16.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            }
        }
    }
}
