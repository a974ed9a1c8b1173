/*
 * Builds and shows a dialog for picking properties per guest of a table order, and loads the
 * property groups it draws on. tulajdonsagcsoportokbetolt reads the valid groups with their valid
 * properties from the database as templates. vendegtulajdonsag copies them once per guest through
 * vendegcsoport, then overlays the choices saved for the order. felulet draws the groups with
 * tulajdonsagvalaszt and checkbox3, and each click goes through check3change, which may also push
 * a change made in guest 0's groups to the other groups. The buttons store a result code in siker
 * and hand the object back through the kesz callback.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

/**
 * Holds the working copy in vtulajdonsagok, filled once by init. The caller reads siker, vendegnev
 * and vtulajdonsagok in kesz. An aktivvendeg of 0 means the dialog covers all guests, including
 * guest 0, which is named "Minden vendég" by vendegcsoport. Any other value edits only that guest.
 */
class vendegtulajdonsag(private val f: termekfelutes,
                        val tulajdonsagok: List<tulajdonsagcsoporttype>,
                        val aktivvendeg: Int,
                        nev0: String,
                        private val kesz: (vendegtulajdonsag) -> Unit) {
    /**
     * Result code set just before kesz: 0 for Mégsem, 1 for Ok, 2 for Vendég fizet.
     */
    var siker = 0
    /**
     * Per-guest copies of the template groups, in guest order and then template order. idx runs on
     * from the list's size at fill time.
     */
    val vtulajdonsagok = ArrayList<tulajdonsagcsoporttype>()
    /**
     * Compose state, so the name field redraws as it is typed into; it starts from nev0.
     */
    var vendegnev by mutableStateOf(nev0)

    init {
        vendegtulajdonsagfeltolt()
    }

    /**
     * Works in three steps: create fresh groups for each guest, apply the order's saved rows, then
     * derive guest 0's checks. Any exception is logged through globals.hiba, and the groups built
     * so far are kept.
     */
    fun vendegtulajdonsagfeltolt() {
        try {
            var aktszekszam = f.szekszam
            // Treats a seat count of 0 as one seat, so the default range 0..aktszekszam still
            // holds guest 1.
            if (aktszekszam == 0) aktszekszam = 1
            var x = vtulajdonsagok.size
            var szektol = 0
            var szeking = aktszekszam
            // Chooses the guest range. By default it is 0..seats, for example guests 0 to 3 when
            // szekszam is 3. A given aktivvendeg narrows it to that guest alone. One seat, or an
            // asztal_id equal to -100 * App.gepid, narrows it to guest 1 alone, which leaves no
            // guest-0 groups.
            if (aktivvendeg != 0) {
                szeking = aktivvendeg
                szektol = aktivvendeg
            } else {
                if (f.szekszam == 1 || f.asztal_id == -100 * App.gepid) {
                    szeking = 1
                    szektol = 1
                }
            }
            // With 3 seats and 2 template groups this adds 8 groups, with idx 1 to 8. Properties
            // start checked only when asztalrendelesid is -1 and alaptul is 1.
            for (i in szektol..szeking) {
                for (j in 0..<tulajdonsagok.size) {
                    x++
                    vtulajdonsagok.add(
                        vendegcsoport(
                        tulajdonsagok[j], i, j, x,
                        { t: tulajdonsagtype ->
                            (f.asztalrendelesid == -1L && t.alaptul == 1)
                        }
                    )
                    )
                }
            }
            // With asztalrendelesid -1 there are no saved rows to read, so the default checks set
            // above stay as they are.
            if (f.asztalrendelesid == -1L) return
            // One entry per (guest, group) pair, collecting every saved property id of that pair.
            var vendegtulajdonsagoklista = ArrayList<vendegtulajdonsagok>()
            var sqll =
                "SELECT tulajdonsag.tulajdonsagid as tulajdonsagid, tulajdonsag_vendeg.vendeg_id as vendeg_id, tulajdonsag.tulajdonsagcsoport_id as tulajdonsagcsoport_id " +
                        " FROM tulajdonsag_vendeg JOIN tulajdonsag ON tulajdonsag_vendeg.tulajdonsag_id = tulajdonsag.tulajdonsagid " +
                        " WHERE tulajdonsag_vendeg.asztalrendeles_id = ? AND tulajdonsag_vendeg.valid = 1"
            //vagy csak egy vendég kell csak
            var parameterek = ArrayList<Any>()
            parameterek.add(f.asztalrendelesid)
            // The parameters are positional, so the guest id must be added after the order id to
            // match the order of the ? marks.
            if (aktivvendeg != 0) {
                //csak a megadott vendég kell
                sqll += " AND tulajdonsag_vendeg.vendeg_id = ?"
                parameterek.add(aktivvendeg)
            }
            val c = adatbazis.kapcsolat()
            adatbazis.ExecuteReader(c, sqll, *parameterek.toTypedArray()).use {
                //vendeg csoport beolvasása
                do {
                    // Each pass of the outer loop runs the cursor on. Rows whose (guest, group)
                    // pair is already listed add their id to that entry. The first row with a new
                    // pair stops the pass, so the cursor stays on that row for the code below. The
                    // loop ends when the cursor runs out without finding a new pair.
                    var ujsor = false
                    var aktvendeg = 0
                    var akttulajdonsagcsoportid = 0L
                    while (it.moveToNext()) {
                        aktvendeg = globals.ertekl(it, "vendeg_id").toInt()
                        akttulajdonsagcsoportid = globals.ertekl(it, "tulajdonsagcsoport_id")
                        //van e mar ilyen?
                        var megvan = 0
                        for (v in vendegtulajdonsagoklista) {
                            if ((v.tulajdonsagcsoportid == akttulajdonsagcsoportid) && (v.vendeg_id == aktvendeg)) {
                                megvan = 1
                                //ez mar a tulajdonsag
                                v.tulajdonsagid.add(globals.ertekl(it, "tulajdonsagid"))
                            }
                        }
                        // megvan stays 0 only when no listed entry matches this row's guest and
                        // group.
                        if (megvan == 0) {
                            ujsor = true
                            break
                        }
                    }
                    //ha  van uj sor
                    if (ujsor) {
                        //uj sor
                        var ujtulajdonsag = vendegtulajdonsagok()
                        // The cursor still points at the row that stopped the inner loop, so its
                        // tulajdonsagid becomes the entry's first id.
                        ujtulajdonsag.vendeg_id = aktvendeg
                        ujtulajdonsag.tulajdonsagcsoportid = akttulajdonsagcsoportid
                        ujtulajdonsag.tulajdonsagid.add(globals.ertekl(it, "tulajdonsagid"))
                        vendegtulajdonsagoklista.add(ujtulajdonsag)
                    }
                } while (ujsor)
            }
            //a 0-s vendég csoportjaiban minden jelölés törlődik
            if (aktivvendeg == 0) {
                for (cs in vtulajdonsagok) {
                    if (cs.vendeg_id == 0) {
                        for (t in cs.tulajdonsaglista) {
                            t.csekk = false
                        }
                    }
                }
            }
            //vendeg tulajdonságok kilistázva ebben a vendegtulajdonsagoklista-ban.  meg kell keresni ezeket a megfelelõ helyeken
            for (v in vendegtulajdonsagoklista) {
                for (cs in vtulajdonsagok) {
                    // Only a group with saved rows is reset. Its checks are replaced by exactly
                    // the saved ids, so a group with no saved rows keeps what it had.
                    if ((v.tulajdonsagcsoportid == cs.tulajdonsagcsoportid) && (v.vendeg_id == cs.vendeg_id)) {
                        //egyik sem csekkolt
                        for (t in cs.tulajdonsaglista) {
                            t.csekk = false
                        }
                        for(id in v.tulajdonsagid) {
                            //ilyen van?
                            for (t in cs.tulajdonsaglista) {
                                if (id == t.tulajdonsagid) {
                                    t.csekk = true
                                }
                            }
                        }
                    }
                }
            }
            //ha egy tulajdonság minden vendégnél csekkolt, a 0-s vendég csoportjában is csekkolt lesz
            if (aktivvendeg == 0) {
                // Guest 1's groups act as the reference: only a property checked there can be
                // all-guest. For example, if "X" is checked for guests 1 and 2 and seats are 2,
                // guest 0's "X" becomes checked. If any non-zero guest leaves it unchecked, guest
                // 0 stays unchecked.
                for (cs in vtulajdonsagok) {
                    if (cs.vendeg_id == 1) {
                        for(t in cs.tulajdonsaglista) {
                            //ha ez egy csekkolt
                            if (t.csekk) {
                                var mindenok = 1
                                for (cs2 in vtulajdonsagok) {
                                    if (cs2.vendeg_id != 0) {
                                        for (t2 in cs2.tulajdonsaglista) {
                                            // Matching is by property id across every non-zero
                                            // guest's groups, whatever group the property sits in.
                                            if (t2.tulajdonsagid == t.tulajdonsagid && !t2.csekk) {
                                                mindenok = 0
                                            }
                                        }
                                    }
                                }
                                if (mindenok == 1) {
                                    for (cs2 in vtulajdonsagok) {
                                        if (cs2.vendeg_id == 0) {
                                            for (t2 in cs2.tulajdonsaglista) {
                                                if (t2.tulajdonsagid == t.tulajdonsagid) {
                                                    t2.csekk = true
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
                    catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /////////////////GUI///////////////////
    fun nagygomb_Click() {
        // Does nothing unless both jogos.fizetes and the table's asztalfizetesjog are non-zero. In
        // that case siker is not set and kesz is not called.
        if (jogos.fizetes == 0) {
            return
        }
        if (f.asztalfizetesjog == 0) {
            return
        }
        siker = 2
        kesz(this)
    }

    /**
     * Ok and Mégsem differ only in the code they leave in siker. Both call kesz, which handles the
     * rest.
     */
    fun okgomb_Click() {
        siker = 1
        kesz(this)
    }

    fun nemokgomb_Click() {
        siker = 0
        kesz(this)
    }

    ////////////////UI///////////////////////
    @Composable
    fun felulet() {
        // Fills the screen with a semi-transparent black layer behind the dialog box.
        Box(modifier = Modifier.fillMaxSize().background(Color(0x7F000000)).nemvillanokatt()) {
            BoxWithConstraints(Modifier.fillMaxSize().padding(start=100.dp, top=50.dp, end=100.dp, bottom=100.dp).FruitHatter(3)) {
                // Estimates how many properties fit in one row. For a maxWidth of 1000 dp this
                // gives (1000 + 200 - 340) / 150 = 5.73, truncated to 5. Narrow widths can give 0
                // or less, which tulajdonsagvalaszt raises to 1.
                val sorperdarab = ((maxWidth.value + 200 - 340) / 150).toInt()
                Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The name field and the Vendég fizet button show only when one guest is being
                    // edited.
                    if (aktivvendeg != 0) {
                        Row(Modifier.fillMaxWidth().padding(start=10.dp, top=10.dp, end=10.dp).FruitHatter(2).padding(horizontal = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            bevitelimezo(App.szava("Név:"), vendegnev,
                                Modifier.width(350.dp),
                                textAlign = TextAlign.Start,
                                mezo_valt = { vendegnev = it })
                            Spacer(Modifier.weight(1f))
                            Box(Modifier.padding(vertical = 10.dp)) {
                                FeketeGomb(App.szava("Vendég fizet"), true, 250, 50, kiemelt = true, onClick = { nagygomb_Click() })
                            }
                        }
                    }
                    // weight(1f) lets the scrolling group list take the height left between the
                    // name row and the button row.
                    Box(Modifier.fillMaxWidth().weight(1f).padding(start=10.dp, top=10.dp, end=10.dp).FruitHatter(2).padding(10.dp)) {
                            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                for (cs in vtulajdonsagok) {
                                    tulajdonsagvalaszt(cs, vtulajdonsagok, sorperdarab)
                                }
                            }
                    }
                    Row(Modifier.fillMaxWidth().height(70.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                        FeketeGomb(App.szava("Ok"), true, 150, 50, onClick = { okgomb_Click() })
                        Spacer(Modifier.width(10.dp))
                        FeketeGomb(App.szava("Mégsem"), true, 150, 50, onClick = { nemokgomb_Click() })
                    }
                }
            }
        }
    }
}

/**
 * Returns one group per valid property group that has at least one valid property, since the inner
 * JOIN drops the rest. Each group comes with its properties, and each property starts checked when
 * alaptul is 1.
 */
fun tulajdonsagcsoportokbetolt(): ArrayList<tulajdonsagcsoporttype>
{
    val tulajdonsagok: ArrayList<tulajdonsagcsoporttype> = arrayListOf()
    var sqll = "SELECT tulajdonsagcsoport.tcsnev as tcsnev, tulajdonsagcsoport.tcstipus as tcstipus, " +
            "tulajdonsagcsoport.tulajdonsagcsoportid as tulajdonsagcsoportid, " +
            " tulajdonsag.tulajdonsagid as tulajdonsagid, tulajdonsag.tnev as tnev, " +
            "IFNULL(tulajdonsag.alaptul, 0) as alaptul " +
            " FROM tulajdonsagcsoport " +
            " JOIN tulajdonsag ON tulajdonsag.tulajdonsagcsoport_id = tulajdonsagcsoport.tulajdonsagcsoportid AND tulajdonsag.tvalid = 1 " +
            " WHERE tulajdonsagcsoport.tcsvalid = 1" +
            " ORDER BY tulajdonsagcsoport.tcsnev, tulajdonsagcsoport.tulajdonsagcsoportid, tulajdonsag.tnev"
    // The ORDER BY keeps each group's rows together, so a change of group id means a new group
    // starts. x counts the groups made so far, which puts the current group at index x - 1.
    var akttulajdonsagcsoportid: Long = -1L
    adatbazis.ExecuteReader(adatbazis.kapcsolat(), sqll).use { c ->
        var x: Int = 0
        while (c.moveToNext())
        {
            val cs = globals.ertekl(c,"tulajdonsagcsoportid")
            if (cs != akttulajdonsagcsoportid)
            {
                x++
                val ujtulcsoport2 = tulajdonsagcsoporttype()
                ujtulcsoport2.tcsnev = App.ekezetconvert(adatbazis.mezo(c, "tcsnev"))
                // tcstipus is read as text and parsed through Double, so "2.0" gives 2. A
                // non-numeric value falls back to type 1, the checkbox type.
                ujtulcsoport2.tcstipus = adatbazis.mezo(c, "tcstipus").toDoubleOrNull()?.toInt() ?: 1
                ujtulcsoport2.tcsvalid = 1
                ujtulcsoport2.tulajdonsagcsoportid = globals.ertekl(c, "tulajdonsagcsoportid")
                ujtulcsoport2.idx = x
                tulajdonsagok.add(ujtulcsoport2)
                akttulajdonsagcsoportid = ujtulcsoport2.tulajdonsagcsoportid
            }
            var ujtul = tulajdonsagtype()
            ujtul.tvalid = 1
            ujtul.tulajdonsagid = globals.ertekl(c, "tulajdonsagid")
            ujtul.alaptul = adatbazis.mezo(c, "alaptul").toDoubleOrNull()?.toInt() ?: 0
            ujtul.csekk = (ujtul.alaptul == 1)
            ujtul.tnev = App.ekezetconvert(adatbazis.mezo(c, "tnev"))
            // Safe to index here: the first row always has an id different from -1, so x is at
            // least 1 before any property is added.
            tulajdonsagok[x - 1].tulajdonsaglista.add(ujtul)
        }
    }
    return tulajdonsagok
}

/**
 * Makes an independent copy of a template group for guest i. Checks are set by alapcsekk rather
 * than copied, so edits to the copy never touch the template.
 */
fun vendegcsoport(minta: tulajdonsagcsoporttype, i: Int, j: Int, x: Int, alapcsekk: (tulajdonsagtype) -> Boolean): tulajdonsagcsoporttype
{
    val ujtulcsoport2 = tulajdonsagcsoporttype()
    ujtulcsoport2.tcsnev = minta.tcsnev
    ujtulcsoport2.tcstipus = minta.tcstipus
    ujtulcsoport2.tcsvalid = 1
    ujtulcsoport2.tulajdonsagcsoportid = minta.tulajdonsagcsoportid
    ujtulcsoport2.idx = x
    ujtulcsoport2.vendeg_id = i
    // Only the guest's first group (j == 0) gets a label, so tulajdonsagvalaszt prints the guest
    // name once above that guest's groups. "Vendég i" is used for i > 0 and "Minden vendég" for
    // guest 0.
    if (i > 0 && j == 0)
    {
        ujtulcsoport2.vendeg_nev = App.szava("Vendég") + " " + i.toString()
    } else if (i == 0 && j == 0)
    {
        ujtulcsoport2.vendeg_nev = App.szava("Minden vendég")
    }
    for (t in minta.tulajdonsaglista)
    {
        var ujtul = tulajdonsagtype()
        ujtul.tvalid = 1
        ujtul.tulajdonsagid = t.tulajdonsagid
        ujtul.alaptul = t.alaptul
        ujtul.csekk = alapcsekk(ujtul)
        ujtul.tnev = t.tnev
        ujtulcsoport2.tulajdonsaglista.add(ujtul)
    }
    return ujtulcsoport2
}

/**
 * Applies a click on aktcheck inside cs. A change in a guest-0 group is copied by property id to
 * every group in fulllista except the one at index 0.
 */
fun check3change(cs: tulajdonsagcsoporttype, aktcheck: tulajdonsagtype, fulllista: List<tulajdonsagcsoporttype>)
{
    try
    {
        // Type 1 toggles one checkbox. Every other type acts like a radio group: the clicked item
        // becomes checked, the others are cleared, and clicking the selected item leaves it
        // selected.
        if (cs.tcstipus == 1)
        {
            aktcheck.csekk = !aktcheck.csekk
            if (cs.vendeg_id == 0)
            {
                for (j in 1 until fulllista.count())
                    fulllista[j].tulajdonsaglista.forEach {
                        if (it.tulajdonsagid == aktcheck.tulajdonsagid) it.csekk = aktcheck.csekk
                    }
            }
        } else
        {
            cs.tulajdonsaglista.forEach {
                if (it.csekk && it !== aktcheck) it.csekk = false
                else if (it === aktcheck) it.csekk = true
            }
            if (cs.vendeg_id == 0)
            {
                // In the radio case every property of the guest-0 group is copied, so the items
                // that were cleared are cleared for the other guests too.
                cs.tulajdonsaglista.forEach { x ->
                    for (j in 1 until fulllista.count())
                        fulllista[j].tulajdonsaglista.forEach {
                            if (it.tulajdonsagid == x.tulajdonsagid) it.csekk = x.csekk
                        }
                }
            }
        }
    }
    catch(ex: Exception)
    {
        globals.hiba(ex.message+globals.stacktrace(ex))
    }
}

@Composable
fun checkbox3(t: tulajdonsagtype, tipus: Int, modifier: Modifier, katt: () -> Unit)
{
    // The whole row, not only the icon, takes the click, and it is at least as tall as the 45 dp
    // icon.
    val modifier = modifier
        .heightIn(min = 45.dp)
        .background(Color.White)
        .nemvillanokatt {katt()}

    Box(modifier = modifier, contentAlignment = Alignment.CenterStart)
    {
        // Type 2 groups use the option images and all other types use the checkbox images,
        // matching the radio and toggle behaviour in check3change.
        val kep = if (tipus == 2)
        {
            if (t.csekk) R.drawable.opcio else R.drawable.opcio2
        } else
        {
            if (t.csekk) R.drawable.check else R.drawable.check2
        }
        val painter = kepfesto(kep)
        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier.size(45.dp),
            contentScale = ContentScale.Fit
        )
        // The 45 dp start padding places the text just right of the 45 dp icon inside the same
        // Box.
        Text(
            t.tnev,
            modifier = Modifier.padding(start = 45.dp),
            color = Color(0xFF333333),
            fontSize = 16.sp
        )
    }
}

@Composable
fun tulajdonsagvalaszt(cs: tulajdonsagcsoporttype, fulllista: List<tulajdonsagcsoporttype>, sorperdarab: Int)
{
    Column(
        modifier = Modifier
            .fillMaxWidth()
    ) {
        // Opcionális vendég címke
        if (cs.vendeg_nev != "") {
            // The guest label is drawn only where vendeg_nev is non-empty, which is only the first
            // group of each guest.
            Box(modifier = Modifier
                .fillMaxWidth()
                .height(45.dp),
                contentAlignment = Alignment.CenterStart)
            {
                Text(
                    cs.vendeg_nev,
                    color = Color(0xFF333333),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // Fő sor: bal oldal (típus neve) + jobb oldal (elemek rácsban)
        Row(modifier = Modifier.fillMaxWidth()) {

            // Bal oldalt fix szélességű címkeoszlop
            Box(
                modifier = Modifier
                    .width(100.dp)
                    .heightIn(min = 45.dp),
                contentAlignment = Alignment.CenterStart
            )
            {
                Text(
                    (cs.tcsnev + ":"),
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // Jobb oldal nyúljon ki és ossza el a helyet
            Column(
                modifier = Modifier
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp) //itt adhatsz meg nagyobb távolságot is
            ) {
                // chunked needs a size of at least 1 and throws on 0 or less, so a narrow screen
                // still gets one item per row.
                val oszlopok = max(1, sorperdarab)
                // Each chunk is one visual row. With 7 properties and 5 columns this gives a row
                // of 5 and a row of 2. The short row is padded with 3 weighted spacers so its
                // cells keep the same width as the full row.
                cs.tulajdonsaglista.chunked(oszlopok).forEach { sor ->
                    Row(modifier = Modifier.fillMaxWidth()) {
                        sor.forEach { t ->
                            checkbox3(
                                t, cs.tcstipus,
                                Modifier.weight(1f)
                                    .padding(start = 10.dp)
                            )
                            { check3change(cs, t, fulllista) }
                        }
                        // Ha kevesebb elem van a sorban, töltsük fel súlyozott üres helyekkel
                        repeat(oszlopok - sor.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}
