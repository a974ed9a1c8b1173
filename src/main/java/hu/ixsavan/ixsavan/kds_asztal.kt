/*
 * Holds the display state of one table order as a card and rebuilds it from database rows. The
 * companion's lekerdez loads rows for a batch of order ids into one kdsasztaladat per id, sorted
 * into 20 round buckets, then fills in each order's earliest time and modifier names. feltolt or
 * frissit copies one result into the instance and calls Render to force a redraw. The nyitasido
 * setter drives idofrissit, which sets the timer text and header colour. felulet draws the header,
 * content and buttons and records pixel positions that koppintas uses to map a tap to a round or
 * product row.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

/**
 * Mixes Compose snapshot state, which triggers recomposition, with plain fields written from
 * layout callbacks and read by tap handling.
 */
class kds_asztal(@JvmField val wdw: kds) {

    /**
     * Pixel values: the header height comes from onSizeChanged, and the card's root position and
     * width come from onGloballyPositioned in felulet.
     */
    var fejlecmagassag = 0f
    var helyx = 0f
    var helyy = 0f
    var szelesseg = 0f

    @Volatile var asztalrendelesid: Long = -1

    var lathato by mutableStateOf(false)
    var sorspan by mutableStateOf(1)
    var asztalnev by mutableStateOf("")
    var rendelesszam by mutableStateOf("")
    var ido by mutableStateOf("")
    var fejlecszin by mutableStateOf(0)
    var hazhoz_tipus by mutableStateOf(0)

    /**
     * Each assignment recomputes ido and fejlecszin, so a new opening time shows on the timer at
     * once.
     */
    var nyitasido: Date = Date()
        set(value) {
            field = value
            idofrissit()
        }

    /**
     * Index is the round number shifted by one (see lekerdez); rows with no round land in bucket
     * 0.
     */
    var termekek: Array<ArrayList<kdstermektype>> = Array(20) { ArrayList() }
    val korsorok = ArrayList<korsoroktype>()

    /**
     * Stamped at the start of every feltolt call, including calls with null data or ones that
     * later fail.
     */
    @Volatile
    var utolsofrissit: Long = System.currentTimeMillis()

    val gorgeto = kdsgorgeto()

    /**
     * termekek is a plain array, so changing it alone does not recompose; Render bumps this
     * counter so readers of valtozat redraw.
     */
    var valtozat by mutableStateOf(0)

    fun Render() {
        valtozat++
    }

    /**
     * Passes the current id, so the id never changes here and the scroll position is not reset.
     */
    fun frissit(adat: kdsasztaladat?): Int = feltolt(asztalrendelesid, adat)

    /**
     * Returns the product row count, 0 when adat is null (old products stay), or -1 after logging
     * an exception. A new id resets the scroll both before and after loading.
     */
    fun feltolt(asztalrendelesid: Long, adat: kdsasztaladat?): Int {
        try {
            utolsofrissit = System.currentTimeMillis()
            var tipus = 0
            if (this.asztalrendelesid != asztalrendelesid) {
                this.asztalrendelesid = asztalrendelesid
                gorgeto.alaphelyzet()
                tipus = 1
            }

            if (adat == null) {
                return 0
            }

            termekek = adat.termekek

            // A null minido keeps the previous opening time and its timer.
            adat.minido?.let { nyitasido = it }

            Render()
            if (tipus == 1) {
                gorgeto.alaphelyzet()
            }

            return adat.termek_darab
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
            return -1
        }
    }

    fun idofrissit() {
        try {
            val diffInSeconds = (System.currentTimeMillis() - nyitasido.time) / 1000.0
            // Target minutes from settings; a missing, blank or non-numeric value gives 0, which
            // selects count-up mode.
            val elvart = App.beallitasok?.ertek("kdselvartido")?.trim()?.toIntOrNull() ?: 0
            if (elvart != 0) {
                // Countdown: with elvart=10 and 130 s elapsed, 600-130=470 gives "7:50" and colour
                // 2 (above half of 600). Between 1 and 300 s left gives colour 1. With 700 s
                // elapsed, -100 gives "-1:40" and colour 0.
                val kdsmperc = elvart * 60 - diffInSeconds.toInt()
                ido = (if (kdsmperc < 0) "-" else "") +
                        (Math.abs(kdsmperc) / 60) + ":" + duplanull((Math.abs(kdsmperc) % 60).toLong())
                fejlecszin = if (kdsmperc > elvart * 60 / 2) 2 else if (kdsmperc > 0) 1 else 0
            } else {
                // Count-up: 125 s elapsed gives "2:05" with colour 0.
                ido = (diffInSeconds / 60).toInt().toString() + ":" + duplanull(diffInSeconds.toLong() % 60)
                fejlecszin = 0
            }
        } catch (e: Exception) {
            // Only the text is cleared; fejlecszin keeps its last value.
            ido = ""
        }
    }

    @Composable
    fun felulet(modifier: Modifier) {
        val dens = LocalDensity.current
        val d = dens.density

        // Recorded on every layout pass so koppintas can place its popup anchor from the card's
        // width.
        Column(modifier = modifier.onGloballyPositioned { c ->
            val p = c.positionInRoot()
            helyx = p.x
            helyy = p.y
            szelesseg = c.size.width.toFloat()
        }) {
            fejlec(d)

            // weight with fill=false lets the content take at most the remaining height without
            // being stretched. Its measured pixel width goes to kdscanvas.
            BoxWithConstraints(modifier = Modifier.weight(1f, false).fillMaxWidth()) {
                val wpx = constraints.maxWidth.toFloat()
                kdscanvas.tartalom(this@kds_asztal, wpx, d)
            }

            Row(modifier = Modifier.fillMaxWidth().height(50.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.weight(1f)
                    .padding(start = 10.dp, top = 5.dp, end = 5.dp, bottom = 5.dp)) {
                    FeketeGomb(App.szava("Lezár"), true, 0, 40) { wdw.Kds_LezarClicked(this@kds_asztal) }
                }

                // Each arrow is enabled by the matching gorgeto flag and scrolls one step.
                kdsnyilgomb(true, gorgeto.lefeleenged) { gorgeto.lefele() }
                kdsnyilgomb(false, gorgeto.felfeleenged) { gorgeto.felfele() }
            }
        }
    }

    @Composable
    private fun fejlec(d: Float) {
        // Only colour value 1 gets black text; every other value uses white.
        val betu = if (fejlecszin == 1) Color.Black else Color.White

        // Types 10 and 11 get their own label. All other values, including unknown ones, use the
        // table label.
        val cimke = when (hazhoz_tipus) {
            10 -> App.szava("KIOSK:")
            11 -> App.szava("BrandApp:")
            else -> App.szava("Asztal:")
        }

        // Unknown types get null here, so no icon is drawn.
        val kep = when (hazhoz_tipus) {
            0 -> R.drawable.phone
            1, 4 -> R.drawable.netpincer
            2, 3 -> R.drawable.wolt
            5 -> R.drawable.www_icon
            10 -> R.drawable.kiosk_icon
            11 -> R.drawable.mobile_device_icon
            else -> null
        }

        Box(modifier = Modifier
            .fillMaxWidth()
            .background(kdscanvas.fejlececset(fejlecszin))
            .onSizeChanged { fejlecmagassag = it.height.toFloat() }
            .pointerInput(Unit) {
                // The Unit key never changes, so the gesture handler is not restarted and keeps
                // the density from its first composition.
                detectTapGestures(onTap = KdsAsztalFejlecKlikk(this@kds_asztal, d))
            }) {
            if (kep != null) {
                Image(painter = kepfesto(kep), contentDescription = null,
                    modifier = Modifier.size(30.dp).align(Alignment.TopEnd))
            }
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.fillMaxWidth().padding(end = 20.dp),
                    verticalAlignment = Alignment.Top) {
                    Text(cimke, modifier = Modifier.padding(start = 5.dp, top = 5.dp),
                        color = betu, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 14.sp)
                    Text(asztalnev, modifier = Modifier.weight(1f).padding(start = 5.dp, top = 5.dp),
                        color = betu, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 14.sp)
                }
                Box(modifier = Modifier.fillMaxWidth()) {
                    Row(modifier = Modifier
                        .padding(end = 40.dp)
                        .alpha(if (rendelesszam == "") 0f else 1f)) {
                        Text("rsz:", modifier = Modifier.padding(start = 5.dp, top = 5.dp, bottom = 5.dp),
                            color = betu, fontSize = 12.sp, lineHeight = 14.sp)
                        Text(rendelesszam, modifier = Modifier.padding(start = 5.dp, top = 5.dp, bottom = 5.dp),
                            color = betu, fontSize = 12.sp, lineHeight = 14.sp)
                    }
                    Text(ido, modifier = Modifier.align(Alignment.BottomEnd)
                        .padding(start = 10.dp, top = 5.dp, end = 10.dp, bottom = 5.dp),
                        color = betu, fontSize = 12.sp, lineHeight = 14.sp)
                }
            }
        }
    }

    /**
     * y is in card coordinates. Subtracting the scroll offset gives the content position compared
     * with the row ranges. The anchor's y is the row's midpoint shifted back by the offset: offset
     * 20, y=130 gives 110, which hits row 100..140, and the anchor y is 100+20+20=140.
     */
    fun koppintas(y: Float, d: Float) {
        val yclicked = y - gorgeto.offset

        // Round rows are checked first and the first match returns, so a round row wins over a
        // product row at the same position.
        for (k in korsorok) {
            if (yclicked >= k.sorkezd && yclicked < k.sorveg) {
                wdw.Kds_KorClicked(this, k,
                    Offset(szelesseg - 20 * d, (k.sorveg - k.sorkezd) / 2 + k.sorkezd + gorgeto.offset))
                return
            }
        }

        for (lista in termekek) {
            for (t in lista) {
                if (yclicked >= t.sorkezd && yclicked < t.sorveg) {
                    wdw.kds_asztal_SorClicked(this, t,
                        Offset(szelesseg - 20 * d, (t.sorveg - t.sorkezd) / 2 + t.sorkezd + gorgeto.offset))
                    return
                }
            }
        }
    }

    companion object {
        /**
         * Pads only 0..9 with a leading zero. Negative numbers and numbers of 10 or more are
         * printed unchanged, so -5 gives "-5".
         */
        fun duplanull(n: Long): String = if (n in 0..9) "0$n" else n.toString()

        /**
         * Tries the patterns in order, with lenient parsing off, and returns the first success.
         * parse(String) does not need to consume the whole string, so text with trailing
         * milliseconds already matches the first pattern and the milliseconds are dropped.
         */
        fun datumolvas(s: String): Date? {
            if (s.trim() == "") return null
            for (f in arrayOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
                               "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm")) {
                try {
                    val sdf = SimpleDateFormat(f, Locale.US)
                    sdf.isLenient = false
                    return sdf.parse(s.trim())
                } catch (e: Exception) {
                }
            }
            return null
        }

        /**
         * Whole values under 1e15 print without a fraction, so 2.0 gives "2". Others use
         * Double.toString with a decimal comma, so 1.5 gives "1,5".
         */
        fun dbszoveg(db: Double): String {
            if (db == floor(db) && abs(db) < 1e15) return db.toLong().toString()
            return db.toString().replace('.', ',')
        }

        /**
         * Non-numeric pieces are skipped, but duplicate ids are kept because modositonevek counts
         * them.
         */
        fun modositoidk(modositok: String): List<Long> {
            if (modositok == "") return emptyList()
            val vissza = ArrayList<Long>()
            for (s in modositok.split(',')) {
                val v = s.trim().toLongOrNull()
                if (v != null) vissza.add(v)
            }
            return vissza
        }

        /**
         * Collects the distinct ids from all products for one IN query. It then rebuilds each
         * product's modositok_teljes, merging repeats: "3,3,5" gives id 3 with darab 2 and id 5
         * with darab 1. Ids with no name get "".
         */
        fun modositonevek(af: adatforras, termekek: List<kdstermektype>) {
            val idk = HashSet<Long>()
            for (t in termekek) idk.addAll(modositoidk(t.modositok))
            val nevek = HashMap<Long, String>()
            if (idk.isNotEmpty()) {
                for (sor in af.query("SELECT modositoid, IFNULL(modosito_nev, '') AS modosito_nev FROM modositok WHERE modositoid IN (" +
                        idk.joinToString(",") + ")")) {
                    nevek[sor.d("modositoid").toLong()] =
                        App.ekezetconvert(sor.s("modosito_nev"))
                }
            }
            for (t in termekek) {
                t.modositok_teljes.clear()
                for (aktmodos in modositoidk(t.modositok)) {
                    val megvan = t.modositok_teljes.firstOrNull { it.modositoid == aktmodos }
                    if (megvan != null) {
                        megvan.darab += 1.0
                    } else {
                        val ujmodos = kds_modositoktype()
                        ujmodos.darab = 1.0
                        ujmodos.modositoid = aktmodos
                        ujmodos.modosito_nev = nevek[aktmodos] ?: ""
                        t.modositok_teljes.add(ujmodos)
                    }
                }
            }
        }

        /**
         * Drops -1 ids and duplicates. Every remaining id gets an entry even if no rows match, and
         * an empty list returns an empty map without querying. kdstermsablon is inserted verbatim
         * as the product id list.
         */
        fun lekerdez(af: adatforras, idk: List<Long>, kdstermsablon: String): HashMap<Long, kdsasztaladat> {
            val vissza = HashMap<Long, kdsasztaladat>()

            val lista = idk.filter { it != -1L }.distinct()
            for (id in lista) vissza[id] = kdsasztaladat()
            if (lista.isEmpty()) return vissza
            val idszoveg = lista.joinToString(",")

            var sqll = "SELECT CASE WHEN k2.kategoriaid IS NULL THEN k1.kategorianev ELSE " +
                    af.concat("k2.kategorianev", "' - '", "k1.kategorianev") + " END AS kategorianev, "
            sqll += " rendeles.asztal_rendeles_id AS asztal_rendeles_id, rendeles.rendelesid AS rendelesid,"
            sqll += " rendeles.menu_id AS menu_id, rendeles.modositok AS modositok, "
            sqll += " rendeles.extra_modos AS extra_modos, rendeles.rendelesido AS rendelesido,"
            // A null round becomes 0 and round n becomes n+1, which sets the bucket index below.
            sqll += " user.nev AS usernev, IFNULL(rendeles.kor_szam, -1) + 1 AS kor_szam, "
            sqll += af.concat("IFNULL(termek.nev, '')", "' '", "IFNULL(kiszereles.kiszerelesnev, '')") + " AS nev,"
            sqll += " rendeles.termek_db AS termek_db, "
            sqll += " IFNULL(rendeles.kds_megkapta, 0) AS kds_megkapta,"
            sqll += " IFNULL(rendeles.kds_kiadva, 0) AS kds_kiadva "
            sqll += " FROM rendeles "
            sqll += " JOIN termek ON rendeles.termek_id = termek.termekid "
            sqll += " JOIN termek_kiszereles ON rendeles.ter_ki_id = termek_kiszereles.termekkiszerelesid "
            sqll += " JOIN kiszereles ON termek_kiszereles.kiszereles_id = kiszereles.kiszerelesid "
            sqll += " JOIN asztal_rendeles ON asztal_rendeles.asztalrendelesid = rendeles.asztal_rendeles_id "
            sqll += " LEFT JOIN asztal ON asztal.asztalid = asztal_rendeles.asztal_id "
            sqll += " JOIN kategoria k1 ON k1.kategoriaid = termek.szulo "
            sqll += " LEFT JOIN kategoria k2 ON k2.kategoriaid = k1.kategoriaszulo "
            sqll += " JOIN user ON user.userid = rendeles.rend_user_id "
            // Keeps rows not yet given out, with kds_megkapta under 4, not cancelled at row or
            // order level, and printed.
            sqll += " WHERE IFNULL(rendeles.kds_kiadva, 0) = 0 "
            sqll += " AND IFNULL(rendeles.kds_megkapta, 0) < 4 "
            sqll += " AND rendeles.storno_id IS NULL "
            sqll += " AND asztal_rendeles.astorno_id IS NULL "
            sqll += " AND rendeles.nyomt = 1 "
            sqll += " AND asztal_rendeles.asztalrendelesid IN (" + idszoveg + ") "
            sqll += " AND termek.termekid IN (" + kdstermsablon + ") "
            sqll += " ORDER BY rendeles.rendelesido, rendeles.menu_id, rendeles.rendelesid"

            val osszes = ArrayList<kdstermektype>()

            for (sor in af.query(sqll)) {
                val adat = vissza[sor.d("asztal_rendeles_id").toLong()] ?: continue
                val ujtermek = kdstermektype()

                ujtermek.termeknev = App.ekezetconvert(sor.s("nev"))
                // A row counts as a menu item (1) only when it has a menu_id that differs from its
                // own rendelesid.
                ujtermek.menu = if (sor.nul("menu_id") ||
                    sor.s("menu_id") == sor.s("rendelesid")) 0 else 1
                ujtermek.kategoria = App.ekezetconvert(sor.s("kategorianev"))
                ujtermek.allapot = sor.d("kds_megkapta").toInt()
                ujtermek.termekdb = sor.d("termek_db")
                ujtermek.pincer = App.ekezetconvert(sor.s("usernev"))

                // Only the first line of the modifier list is kept.
                if (!sor.nul("modositok")) ujtermek.modositok = sor.s("modositok").split('\n')[0]
                if (!sor.nul("extra_modos")) ujtermek.extramodos = App.ekezetconvert(sor.s("extra_modos")).trim()

                ujtermek.rendelesid = sor.d("rendelesid").toLong()
                // An unparseable time falls back to the current time.
                val date = datumolvas(sor.s("rendelesido")) ?: Date()
                ujtermek.rendelesido = date

                var korszam = sor.d("kor_szam").toInt()
                // Clamped to the bucket range: 25 becomes 19, and negatives become 0.
                if (korszam >= adat.termekek.size) korszam = adat.termekek.size - 1
                if (korszam < 0) korszam = 0

                adat.termekek[korszam].add(ujtermek)
                adat.termek_darab = adat.termek_darab + 1
                osszes.add(ujtermek)
            }

            // earliest order time per table order
            try {
                // Filters only on kds_kiadva, so the earliest time can come from rows the main
                // query left out. Any failure is swallowed and leaves minido null, so feltolt
                // keeps the old opening time.
                for (sor in af.query("SELECT asztal_rendeles_id, MIN(rendelesido) AS minido " +
                        "FROM rendeles WHERE IFNULL(kds_kiadva, 0) = 0 " +
                        " AND asztal_rendeles_id IN (" + idszoveg + ") " +
                        "GROUP BY asztal_rendeles_id")) {
                    val adat = vissza[sor.d("asztal_rendeles_id").toLong()] ?: continue
                    if (sor.nul("minido")) continue
                    adat.minido = datumolvas(sor.s("minido"))
                }
            } catch (e: Exception) {
            }

            // Runs once over the rows of all orders. The same objects sit in the returned buckets,
            // so the names appear there.
            modositonevek(af, osszes)

            return vissza
        }
    }
}
