package hu.ixsavan.ixsavan

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.ixsavan.App.Companion.ekezetconvert
import hu.ixsavan.ixsavan.App.Companion.szava
import kotlin.math.max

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
    var akttulajdonsagcsoportid: Long = -1L
    adatbazis.ExecuteReader(adatbazis.kapcsolat(), sqll).use { c ->
        var x: Int = 0
        while (c.moveToNext())
        {
            val cs = globals.ertekl(c,"tulajdonsagcsoportid")
            // The -1 start value makes the first row always open a group; a group whose name sorts
            // between two rows of another group with the same name would still stay contiguous
            // because the group id is the second sort key.
            if (cs != akttulajdonsagcsoportid)
            {
                x++
                val ujtulcsoport2 = tulajdonsagcsoporttype()
                ujtulcsoport2.tcsnev = adatbazis.mezo(c, "tcsnev").ekezetconvert()
                // A missing or non-numeric type falls back to 1, the multi-select behaviour in
                // check3change; any other value acts as single choice.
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
            // Properties marked as default start out checked.
            ujtul.csekk = (ujtul.alaptul == 1)
            ujtul.tnev = adatbazis.mezo(c, "tnev").ekezetconvert()
            // Rows arrive ordered by group name then group id, so all rows of one group are
            // adjacent. A new group is opened only when the id changes, and x - 1 is always the
            // index of the group just added.
            tulajdonsagok[x - 1].tulajdonsaglista.add(ujtul)
        }
    }
    return tulajdonsagok
}

private fun vendegcsoport(minta: tulajdonsagcsoporttype, i: Int, j: Int, x: Int, alapcsekk: (tulajdonsagtype) -> Boolean): tulajdonsagcsoporttype
{
    val ujtulcsoport2 = tulajdonsagcsoporttype()
    ujtulcsoport2.tcsnev = minta.tcsnev
    ujtulcsoport2.tcstipus = minta.tcstipus
    ujtulcsoport2.tcsvalid = 1
    ujtulcsoport2.tulajdonsagcsoportid = minta.tulajdonsagcsoportid
    ujtulcsoport2.idx = x
    ujtulcsoport2.vendeg_id = i
    // Guest 0 with j == 0 is labelled as all guests, guest i > 0 with j == 0 gets a numbered
    // label; when j is not 0 vendeg_nev is left as set by tulajdonsagcsoporttype, so
    // tulajdonsagvalaszt shows no label if that is empty.
    if (i > 0 && j == 0)
    {
        ujtulcsoport2.vendeg_nev = "Vendég".szava() + " " + i.toString()
    } else if (i == 0 && j == 0)
    {
        ujtulcsoport2.vendeg_nev = "Minden vendég".szava()
    }
    for (t in minta.tulajdonsaglista)
    {
        var ujtul = tulajdonsagtype()
        ujtul.tvalid = 1
        ujtul.tulajdonsagid = t.tulajdonsagid
        ujtul.alaptul = t.alaptul
        // alapcsekk receives the new copy, so it can read alaptul, tulajdonsagid and tnev only if
        // they were set before this call; tnev is assigned after it.
        ujtul.csekk = alapcsekk(ujtul)
        ujtul.tnev = t.tnev
        ujtulcsoport2.tulajdonsaglista.add(ujtul)
    }
    return ujtulcsoport2
}

fun check3change(cs: tulajdonsagcsoporttype, aktcheck: tulajdonsagtype, fulllista: List<tulajdonsagcsoporttype>)
{
    try
    {
        if (cs.tcstipus == 1)
        {
            aktcheck.csekk = !aktcheck.csekk
            // A change in the all-guests group (vendeg_id 0) is copied to every other group in
            // fulllista by property id; index 0 is skipped, so the list must hold the all-guests
            // group first.
            if (cs.vendeg_id == 0)
            {
                for (j in 1 until fulllista.count())
                    fulllista[j].tulajdonsaglista.forEach {
                        if (it.tulajdonsagid == aktcheck.tulajdonsagid) it.csekk = aktcheck.csekk
                    }
            }
        } else
        {
            // Single-choice groups behave like radio buttons: the clicked item is always set,
            // never toggled off, and every other item is cleared.
            cs.tulajdonsaglista.forEach {
                if (it.csekk && it !== aktcheck) it.csekk = false
                else if (it === aktcheck) it.csekk = true
            }
            if (cs.vendeg_id == 0)
            {
                // Every item's state is copied, not only the clicked one, so cleared items are
                // also cleared in each guest group.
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
        // Errors are logged, not rethrown, so a failed click leaves the states as far as they got.
        globals.hiba(ex.message+globals.stacktrace(ex))
    }
}

@Composable
fun checkbox3(t: tulajdonsagtype, tipus: Int, modifier: Modifier, katt: () -> Unit)
{
    val modifier = modifier
        .heightIn(min = 45.dp)
        .background(Color.White)
        .nemvillanokatt {katt()}

    Box(modifier = modifier, contentAlignment = Alignment.CenterStart)
    {
        // Type 2 groups show option icons, all others show checkbox icons.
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
                // At least one column, so a zero or negative sorperdarab does not break chunked.
                val oszlopok = max(1, sorperdarab)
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
