/*
 * Shows reservations from a remote booking service and talks to that service over HTTP. The
 * Tableverzum class downloads the reservation list on a background thread, parses the JSON into
 * tableversumfoglalastype objects and publishes them on the main thread through foglalasok; it
 * also sends status changes. The composables only read such objects: tableversumsor draws one row
 * of six tableversumcella cells over a background chosen by selection and statusId, and
 * tableversumpanel lists reservations under a drawn header. The network calls need the
 * tableversumlink and tableversumapi settings, and their callbacks are posted to the main looper.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

// Sorháttér a 601-es állapotú foglalásokhoz.
private val tableversumsarga = Brush.verticalGradient(
    listOf(
        Color(247, 249, 178),
        Color(160, 157, 9)
    )
)

// Sorháttér a 610-es állapotú foglalásokhoz.
private val tableversumzold = Brush.verticalGradient(
    listOf(
        Color(120, 253, 163),
        Color(15, 110, 43)
    )
)

@Composable
// Egy cella a foglalás sorában; a szélessége az oszlop sorszámától függ.
// Bejön a vízszintes igazítás és az eredeti betűméret is.
fun RowScope.tableversumcella(szoveg: String, oszlop: Int, szin: Color, igazitas: TextAlign, meret: Int) {
    // Columns 0 and 4 split the leftover row width equally, since both weigh 0.7. The others take
    // fixed widths of 110, 50, 90 and, for 5 or any other index, 100 dp, so 350 dp in all. The 10
    // dp start padding is added after the size, so it falls inside each cell's width.
    val mod = when (oszlop) {
        0 -> Modifier.weight(0.7f)
        4 -> Modifier.weight(0.7f)
        1 -> Modifier.width(110.dp)
        2 -> Modifier.width(50.dp)
        3 -> Modifier.width(90.dp)
        else -> Modifier.width(100.dp)
    }
    // Line height is two units over the font size, so 15 gives 17 sp. Longer text wraps to at most
    // two lines inside the 45 dp row.
    Text(
        text = szoveg,
        modifier = mod.padding(start = 10.dp),
        color = szin,
        fontSize = meret.sp,
        fontWeight = FontWeight.Bold,
        textAlign = igazitas,
        lineHeight= (meret+2).sp,
        maxLines = 2
    )
}

// Egy foglalás sora. Bemenő paraméterei: a foglalás, ki van-e jelölve a sor,
// illetve a kattintáskor hívandó függvény.
@Composable
fun tableversumsor(f: tableversumfoglalastype, kijelolt: Boolean, katt: () -> Unit) {
    // Kijelölt sorban fehér a szöveg.
    val szin = if (kijelolt) {Color.White} else {f.betuszin}
    // The Box stacks its children, so the background drawn first sits under the Row of cells that
    // follows it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .nemvillanokatt { katt() }
    ) {
        // Alul a háttér: kijelölt sornál az aktív sorháttér képe.
        if (kijelolt) {
            Image(
                painter = kepfesto(R.drawable.sorhatter_aktiv),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
        }
        // Egyébként a háttér a foglalás állapotától függ.
        else {
            // Only statusId values 601, 610 and 420 get their own background. Any other value,
            // including 0 for a missing statusId, gets the plain row image.
            when (f.statusId) {
                601 -> {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(tableversumsarga)
                    )
                }

                610 -> {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(tableversumzold)
                    )
                }

                420 -> {
                    Image(
                        painter = kepfesto(R.drawable.sorhatterpiros),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds
                    )
                }

                else -> {
                    Image(
                        painter = kepfesto(R.drawable.sorhatter),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds
                    )
                }
            }
        }
        // Majd rá a szöveg.
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The same colour goes to every cell: white when selected, otherwise the reservation's
            // betuszin. Only the comment column uses the smaller 12 sp font.
            tableversumcella(f.name, 0, szin, TextAlign.Start, 15)
            tableversumcella(f.phonePrimary, 1, szin, TextAlign.Start, 15)
            tableversumcella(f.numberOfPersons.toString(), 2, szin, TextAlign.Center, 15)
            tableversumcella(f.tableName, 3, szin, TextAlign.Center, 15)
            tableversumcella(f.megjegyzes, 4, szin, TextAlign.Center, 12)
            tableversumcella(f.reservationDatetimestring, 5, szin, TextAlign.Center, 15)
        }
    }
}

// A foglalások panelje: fejléc, alatta a foglalások listája.
// Az asztal_id asztalhoz tartozó foglalások kékkel jelennek meg.
@Composable
fun tableversumpanel(lista: List<tableversumfoglalastype>, asztal_id:Long, modifier: Modifier){
    // The caller's modifier is applied first and the 225 dp width after it.
    Column(
        modifier = modifier
            .width(225.dp)
    ) {
        // Fejléc
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(37.dp)
        ) {
            // A fejléc ferde szélű, színátmenetes alakzata.
            Canvas(modifier = Modifier.size(149.dp, 38.dp)) {
                // Path coordinates are written in dp and multiplied by density to get the pixels
                // the Canvas draws in, so the shape keeps its size on every screen.
                val r = density
                val ugrtav = 5f
                val sz = 96f
                val html = 4291611852
                // The vertical gradient goes from the colour value above, at the top of the shape,
                // to black at the bottom.
                val sweepGradient = Brush.verticalGradient(
                    listOf(
                        Color(html),
                        Color.Black
                    )
                )
                // The shape has a 5 dp rounded top-left corner and a straight top edge up to x 89.
                // A curve bends down to (96, 3), then a slanted edge runs to the bottom-right
                // corner at (149, 38).
                drawPath(
                    path = Path().apply {
                        // Bal alsó sarokból indul
                        moveTo(0f, r * 38f)
                        // Fölfelé függőlegesen a lekerekítés kezdetéig
                        lineTo(0f, r * ugrtav)
                        // Lekerekített bal felső sarok
                        quadraticBezierTo(0f, 0f, r * ugrtav, 0f)
                        // Vízszintesen a felső él
                        lineTo(r * 89f, 0f)
                        // Lekerekítés a ferde él előtt
                        quadraticBezierTo(r * 94f, 0f, r * sz, r * 3f)
                        // Ferde él le a jobb alsó sarokig
                        lineTo(r * 149f, r * 38f)
                        // Closing the path draws the bottom edge back to the starting point at (0,
                        // 38).
                        close()
                    },
                    brush = sweepGradient
                )
            }
            // A fejléc felirata.
            Text(
                text = App.szava("Foglalások"),
                modifier = Modifier
                    .padding(start = 10.dp)
                    .align(Alignment.CenterStart),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )

        }

        // A foglalások listája lekerekített, fekete keretes fehér háttéren.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(5.dp))
                .background(Color.White)
                .border(
                    width = 2.dp,
                    color = Color.Black,
                    RoundedCornerShape(5.dp)
                )
                .padding(5.dp)
        )
        {
            // An empty list leaves only the white, black-bordered box with its 5 dp padding.
            for (i in lista.indices) {

                val f = lista[i]

                // The divider goes before every entry except the first, so n entries get n-1
                // lines.
                if (i > 0) {
                    // Első előtt nem kell elválasztás.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(Color.Black)
                    )
                }
                // Az adott asztal foglalásai kékek.
                val szin = if (f.tableId == asztal_id) Color.Blue else Color.Black
                // A foglalás neve.
                Text(
                    text = f.name,
                    modifier = Modifier.padding(start = 10.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
                    color = szin,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1
                )
                // A foglalás időpontja és létszáma.
                val s1 =
                    SimpleDateFormat("HH:mm", Locale.US).format(f.reservationDatetime)+", "+f.numberOfPersons+" "+App.szava("fő")
                // For 18:30 and 4 persons the text is "18:30, 4 " followed by the word App.szava
                // returns. The time uses the US locale, so the digits do not change with the
                // device language.
                Text(
                    text = s1,
                    modifier = Modifier.padding(start = 10.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
                    color = szin,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                // A vendég megjegyzése, ha van.
                if ((f.guestComment != "") && (f.guestComment != "-") && (f.guestComment != "–"))
                // Without braces the if guards only this Text. The allergen line below is shown
                // for every reservation.
                Text(
                    text = f.guestComment,
                    modifier = Modifier.padding(start = 10.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
                    color = Color(0xFFA9A9A9),
                    fontSize = 14.sp,
                    fontStyle = FontStyle.Italic,
                    )
                // Allergének.
                Text(
                    text = "Allergén:"+f.allergenszoveg,
                    modifier = Modifier.padding(start = 10.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
                    color = Color(0xFFA9A9A9),
                    fontSize = 14.sp,
                    fontStyle = FontStyle.Italic,
                )
            }
        }
    }
// A panel oszlopának vége.
}

/**
 * Kliens a Tableverzum foglalási szolgáltatáshoz: címe a tableversumlink, kulcsa a tableversumapi
 * beállítás. A foglalások listája GET a címen ({"data": [...]}), az állapotváltás POST a
 * cím/foglalás/állapot útvonalon, az asztallal. A válaszok a főszálon érkeznek.
 */
class Tableverzum {
    /**
     * The field is written only inside fo.post, so on the main thread. Volatile makes the new list
     * visible to reads from other threads.
     */
    @Volatile var foglalasok: tableversumfoglalaslisttype? = null
    private val fo = Handler(Looper.getMainLooper())

    /**
     * Trailing slashes are trimmed because the POST path adds its own slash. A link set to "base/"
     * gives "base/12/x", not "base//12/x".
     */
    private val cim: String get() = (App.beallitasok?.ertek("tableversumlink") ?: "").trimEnd('/')
    private val kulcs: String get() = App.beallitasok?.ertek("tableversumapi") ?: ""

    /**
     * Both settings must be non-empty. frissit checks this; foglalasallapot does not.
     */
    fun aktiv(): Boolean = cim != "" && kulcs != ""

    /**
     * If the settings are missing it returns at once and never calls kesz.
     */
    fun frissit(kesz: () -> Unit) {
        if (!aktiv()) return
        // Both the download and the parsing run on this thread. On any exception the error goes to
        // globals.hiba, foglalasok keeps its old value and kesz is not called.
        Thread({
            try {
                // A single bad entry makes the parse throw, so foglalasok is replaced only when
                // the whole response parses.
                val l = lista(keres("GET", cim, null))
                fo.post { foglalasok = l; vedett(kesz) }
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
        }, "tableverzum").start()
    }

    /**
     * kesz is always posted, with true only if the POST returned 2xx. An empty link gives a URL
     * with no protocol, which throws and yields false.
     */
    fun foglalasallapot(id: Long, allapot: String, asztalid: Long, kesz: (Boolean) -> Unit) {
        Thread({
            var ok = false
            try {
                // The body is {"tableId": asztalid}. The response text is read but not used.
                val torzs = JsonObject()
                torzs.addProperty("tableId", asztalid)
                keres("POST", "$cim/$id/$allapot", torzs.toString())
                ok = true
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
            fo.post { kesz(ok) }
        }, "tableverzum").start()
    }

    /**
     * A non-null torzs turns on output and sends it as UTF-8 JSON. GET calls pass null and send no
     * body.
     */
    private fun keres(mod: String, url: String, torzs: String?): String {
        val k = URL(url).openConnection() as HttpURLConnection
        try {
            k.requestMethod = mod
            // Connecting and reading each have their own 15 s limit, so a slow server can take up
            // to about 30 s before failing.
            k.connectTimeout = 15000
            k.readTimeout = 15000
            k.setRequestProperty("Authorization", "Bearer $kulcs")
            if (torzs != null) {
                k.doOutput = true
                k.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                k.outputStream.use { it.write(torzs.toByteArray(Charsets.UTF_8)) }
            }
            // Any status outside 200..299 throws before the body is read, and the finally block
            // still disconnects.
            if (k.responseCode !in 200..299) throw IOException("Tableverzum HTTP " + k.responseCode)
            return k.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            k.disconnect()
        }
    }

    private fun lista(json: String): tableversumfoglalaslisttype {
        val l = tableversumfoglalaslisttype()
        val datum = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // The response must be an object whose data field is an array. Each element becomes one
        // reservation, kept in response order.
        for (e in JsonParser.parseString(json).asJsonObject.getAsJsonArray("data")) {
            val o = e.asJsonObject
            // A missing field and an explicit JSON null both give null here.
            fun m(n: String) = o.get(n)?.takeIf { !it.isJsonNull }
            // Primitives come back as their string value and objects or arrays as their JSON text.
            // Missing or null fields give an empty string.
            fun s(n: String) = m(n)?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: ""
            val f = tableversumfoglalastype()
            // A missing id becomes 0, while tableId and plannedTableId stay null when absent.
            f.id = m("id")?.asLong ?: 0
            f.tableId = m("tableId")?.asLong
            f.plannedTableId = m("plannedTableId")?.asLong
            // The date must match yyyy-MM-dd HH:mm:ss exactly. A mismatched value throws and
            // aborts the whole list; an empty value leaves the object's existing date in place.
            if (s("reservationDatetime") != "") f.reservationDatetime = datum.parse(s("reservationDatetime")) ?: f.reservationDatetime
            f.name = s("name")
            f.allergen = s("allergen")
            f.numberOfPersons = m("numberOfPersons")?.asInt ?: 0
            f.statusId = m("statusId")?.asInt ?: 0
            f.placeName = s("placeName")
            f.tableName = s("tableName")
            f.phonePrimary = s("phonePrimary")
            f.guestComment = s("guestComment")
            f.canceled = m("canceled")?.asInt ?: 0
            l.data.add(f)
        }
        return l
    }
}
