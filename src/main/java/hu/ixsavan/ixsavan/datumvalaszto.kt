package hu.ixsavan.ixsavan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/// naptár grafika amin válaszhatna ki új napot egy korábbi napon
/// tartalmaz egy munkanap típusú listát amiben a munkanapokat tárolja
class datumvalaszto {
    private var osszes: List<munkanaptipus> = emptyList()

    /// azok a hónapok, amelyekben van munkanap
    /// ezekben a pair.first mutatja az évszámot, míg pair.second a hónapot
    val honaplist = mutableStateListOf<Pair<Int, Int>>()

    /// a kiválasztott hónap indexe a honaplist-ben
    var akthoidx by mutableStateOf(-1); private set

    val munkanaplist = mutableStateListOf<munkanaptipus>()
    var aktnap by mutableStateOf(-1); private set
    var aktmunkanapid by mutableStateOf<Long?>(null)

    /// a listát betöltve azonnal létrehozza a havok listáját is és az az alapján azonnal ki is választjuk a legaktuálisabb hónapot is
    fun betolt(lista: List<munkanaptipus>) {
        osszes = lista
        honaplist.clear()
        for (m in lista) {
            val h = Pair(m.ev, m.honap)
            // The list arrives ordered by opening time, so the months come out in ascending order.
            // Each month appears only once, which keeps indexOf in munkanapfrissit unambiguous.
            if (!honaplist.contains(h)) honaplist.add(h)
        }
        // On an empty list this passes -1, which clears every selection.
        honapvalt(honaplist.size - 1)
    }

    /// ez vált hónapra
    /// a havak listájáról lekérdezi éves és havi bontásban a munkanapokat is
    /// majd kiválasztja az ehhez a hónaphoz tartozó utolsó munkanapot
    fun honapvalt(idx: Int) {
        akthoidx = idx
        munkanaplist.clear()
        val h = honaplist.getOrNull(idx)

        if (h == null)
            napvalaszt(-1)
        else {
            munkanaplist.addAll(osszes.filter { it.ev == h.first && it.honap == h.second })
            // If the month has no working day, -1 is passed and nothing is selected.
            napvalaszt(munkanaplist.lastOrNull()?.valodinap ?: -1)
        }
    }

    /// a munkanapokat (tipus = 1) nyitási idő szerint behúzó lekérdezés
    companion object {
        fun munkanapok(ds: adatforras): List<munkanaptipus> {
            val vissza = ArrayList<munkanaptipus>()

            for (sor in ds.query("SELECT munkanapid, nyitas_ido, zaras_ido FROM munkanap WHERE tipus = 1 ORDER BY nyitas_ido")) {
                val nyitas = sor.s("nyitas_ido")
                // A row whose opening time cannot be parsed is skipped entirely, so it never
                // appears in any month.
                val d = admin.datumparse(nyitas) ?: continue
                val c = Calendar.getInstance().apply { time = d }
                vissza.add(
                    munkanaptipus(
                        sor.d("munkanapid").toLong(),
                        nyitas,
                        sor["zaras_ido"],
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH) + 1,
                        c.get(Calendar.DAY_OF_MONTH)
                    )
                )
            }
            return vissza
        }
    }

    /// ha a havak listájáról kiválasztottunk egy napot akkor azt beállítjuk a nappal, illetve ehhez a napon belül ki is választjuk az utolsót ebből
    fun napvalaszt(nap: Int) {
        aktnap = nap
        // Several shifts can fall on the same day; the last one in opening order is chosen. If
        // none falls on nap, the id becomes null.
        aktmunkanapid = munkanaplist.lastOrNull { it.valodinap == nap }?.munkanapid
    }


    /// a kiválasztott munkanap objektumát adja vissza
    /// ha nem lenne ilyen munkanap akkor null-t add vissza
    fun getmunkanap(): munkanaptipus? {
        // This searches osszes rather than munkanaplist, so it also works after a month switch.
        // While aktmunkanapid is null it returns null.
        return osszes.firstOrNull { it.munkanapid == aktmunkanapid }
    }


    /// a megadott azonosítójú munkanapot választja ki
    /// ha ilyen azonosítóval nem létezne munkanap akkor visszatér
    /// különben átvált a hónapjára, és kiválasztja a napot és a munkanapot
    fun munkanapfrissit(munkanapid: Long) {
        val m = osszes.firstOrNull { it.munkanapid == munkanapid } ?: return
        // The month of a day taken from osszes is always in honaplist, so the index is never -1
        // here.
        honapvalt(honaplist.indexOf(Pair(m.ev, m.honap)))
        // honapvalt has already chosen the last day of the month, so this overrides it with the
        // requested day and shift.
        aktnap = m.valodinap
        aktmunkanapid = m.munkanapid
    }

    /// a dátum szöveget formázza; ha nem értelmezhető, az eredeti szöveget adja vissza
    private fun nev(df: SimpleDateFormat, s: String?): String {
        // A null text is treated as an empty string, and then returned empty if it cannot be
        // parsed.
        val dt = admin.datumparse(s ?: "")
        val dtev = if (dt != null) df.format(dt) else null
        return if (dtev == null) (s ?: "") else dtev
    }

    /// adatkapcsolat nélkül csak grafikát kezel
    @Composable
    fun felulet() {
        val h = honaplist.getOrNull(akthoidx)

        val honapok = listOf(
            "Január", "Február", "Március", "Április", "Május", "Június",
            "Július", "Augusztus", "Szeptember", "Október", "November", "December"
        )

        val evszam: Int
        val honap: Int
        val napszam: Int
        val elsonap: Int
        if (h == null) {
            evszam = 0
            honap = 0
            napszam = 0
            elsonap = 0
        } else {
            val naptar = Calendar.getInstance()
            // Calendar months are zero-based, while h.second holds 1..12, so one is subtracted
            // here. The day is set to 1 so that DAY_OF_WEEK refers to the first day of the month.
            naptar.set(h.first, h.second - 1, 1)
            evszam = h.first
            honap = h.second
            napszam = naptar.getActualMaximum(Calendar.DAY_OF_MONTH)
            // Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (x + 5) % 7 gives a
            // Monday-first column: Monday 2 maps to 0, Sunday 1 maps to 6. This matches the header
            // row, which starts with "H".
            elsonap = (naptar.get(Calendar.DAY_OF_WEEK) + 5) % 7
        }
        val munkanapos = munkanaplist.map { it.valodinap }.toSet()
        val napmunkanapjai = munkanaplist.filter { it.valodinap == aktnap }

        Column(Modifier.size(350.dp, 464.dp).background(Color.White)) {
            Row(Modifier.fillMaxWidth().weight(1f)) {
                Box(Modifier.weight(1f)) {
                    // Stops at the first month; index 0 is not stepped below.
                    FeketeGomb("<<<", true, 0, 51, false, 20){ if (akthoidx > 0) honapvalt(akthoidx - 1) }
                }
                Box(Modifier.weight(3f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                    if (h != null) Text("$evszam. ${App.szava(honapok[honap - 1])}",
                        color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                Box(Modifier.weight(1f)) {
                    // Stops at the last month; it does not go past the end of honaplist.
                    FeketeGomb(">>>", true, 0, 51, false, 20){ if (akthoidx < honaplist.size - 1) honapvalt(akthoidx + 1) }
                }
            }
            Row(Modifier.fillMaxWidth().weight(1f), verticalAlignment = Alignment.CenterVertically) {
                for (n in listOf("H", "K", "Sze", "Cs", "P", "Szo", "V")) {
                    Text(
                        App.szava(n), Modifier.weight(1f),
                        color = Color.Black,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
            }
            for (sor in 0..5) {
                Row(Modifier.fillMaxWidth().weight(1f)) {
                    for (oszlop in 0..6) {
                        // Day number for this cell. For example, if the month starts on a
                        // Wednesday (elsonap = 2), cell 0/0 gives -1 and is left empty, and cell
                        // 0/2 gives day 1. Six rows of seven cells are enough for any month, even
                        // a 31-day month starting on a Sunday.
                        val d = sor * 7 + oszlop - elsonap + 1
                        // With no month selected, elsonap and napszam are 0, so every cell stays
                        // empty.
                        if (h == null || d < 1 || d > napszam)
                            Spacer(Modifier.weight(1f))
                        else {
                            val van = d in munkanapos
                            Box(
                                Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .background(if (van && d == aktnap) Color(0xFFADD8E6) else Color.Transparent)
                                    .then(
                                        if (van) Modifier.border(
                                            1.dp,
                                            Color.Blue
                                        ).nemvillanokatt { napvalaszt(d) } else Modifier
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(d.toString(), color = Color.Black, fontSize = 15.sp)
                            }
                        }
                    }
                }
            }
            Box(Modifier.fillMaxWidth().padding(horizontal = 10.dp).size(330.dp, 56.dp)) {
                // The dropdown only appears when a single day holds more than one shift. With one
                // shift, napvalaszt has already chosen it.
                if (napmunkanapjai.size > 1) {
                    val df = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.US)
                    lenyilo(
                        napmunkanapjai.map {
                            // A null closing time means the shift is still open, so only the
                            // opening time is shown.
                            it.munkanapid to nev(df, it.nyitas_ido) +
                                    (if (it.zaras_ido != null) " - ${nev(df, it.zaras_ido)}" else "")
                        },
                        aktmunkanapid,
                        Modifier.fillMaxWidth(),
                        false
                    ) { aktmunkanapid = it }
                }
            }
        }
    }
}
