/*
 * Prints an invoice from its stored print image to the receipt printer assigned to this machine.
 * szamlanyomtatass reads the saved image, VAT breakdown, totals, payment text and date for one
 * invoice. It then passes them to szamlakepnyomtatas. That function loads this machine's printer
 * settings and the venue's four texts, and puts the texts through globals.szamlakepcsere. It then
 * builds one string of control codes and padded text, and hands it to konyhanyomtato for sending.
 * Column positions are fractions of the printer's karakterszam, and alignment and enlarging come
 * from the multi-line "szamlarendez" setting, read through the private helpers at the end.
 */
package hu.ixsavan.ixsavan

import android.app.Activity
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.MidpointRounding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

//szamla (masolat) nyomtatasa a gephez rendelt szamlanyomtatora
fun Activity.szamlanyomtatass(asztalnev: String, szamlakid: Long, asztalrendelesid: Long, szamlamasolat: Int, nyomtatasiadatok: String?)
{
    // Every failure, including one from the printing call, is reported through globals.hiba rather
    // than thrown, so the caller gets no result.
    try
    {
        // Stays null when the stored date cannot be parsed, and is passed on as null in that case.
        var datee: Date? = null
        val af = adatforras.megnyitforgalmi()
        var nyomtatkep = ""
        var afabontas = ""
        var vegossz = ""
        var rsz_fizetoeszkozok = ""
        try
        {
            //jelenlegi szamla nyomtatasi adatok
            val sorok1 = af.query("SELECT rendeles_szamlak.gep_id as szamlagepid, rendeles_szamlak.nyomtatkep as nyomtatkep, rendeles_szamlak.afabontas as afabontas, rendeles_szamlak.vegossz as vegossz, IFNULL(rendeles_szamlak.fizetoeszkozok, '') as fizetoeszkozok, rendeles_szamlak.datum as datum FROM rendeles_szamlak WHERE rendeles_szamlak.szamlakid = '${szamlakid}'")
            // An unknown szamlakid ends the function without printing or reporting anything.
            if (sorok1.isEmpty())
            {
                return
            }

            val sz = sorok1[0]
            nyomtatkep = sz["nyomtatkep"] ?: ""
            afabontas = sz["afabontas"] ?: ""
            vegossz = sz["vegossz"] ?: ""
            // Only the payment text is passed through App.ekezetconvert here, while the other
            // three texts are passed on as stored.
            rsz_fizetoeszkozok = App.ekezetconvert(sz["fizetoeszkozok"] ?: "")

            try
            {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                // Dots are turned into hyphens first, so a stored "2020.01.02 10:00:00" parses
                // with the hyphen pattern, and a date in either form yields the same Date.
                datee = sdf.parse((sz["datum"] ?: "").replace(".", "-"))
            }
            catch (e: Exception)
            {
            }

            // An invoice with an empty print image is skipped silently, like a missing one.
            if (nyomtatkep == "")
            {
                return
            }
        }
        finally
        {
            // The data source is closed before printing starts, so it is not held open during the
            // network send.
            af.close()
        }
        // Both the due amount and the vipfizet amount are passed as null, and the title is empty,
        // so no title line is printed.
        szamlakepnyomtatas(this, asztalnev, datee, szamlakid, asztalrendelesid, null, null, App.aktnyelv, "", nyomtatkep, afabontas, vegossz, rsz_fizetoeszkozok, nyomtatasiadatok, szamlamasolat)
    }
    catch (e: Exception)
    {
        globals.hiba(e.message + globals.stacktrace(e))
    }
}

//szamlakep (tetelek, afabontas, vegosszeg sorok) nyomtatasa a gep szamlanyomtatojara, a helyszin fejleceivel
internal fun szamlakepnyomtatas(ablak: Activity?, asztalnev: String, datee: Date?, szamlakid: Long, asztalrendelesid: Long, fizetendo: Double?, vipfizet: Double?, nyelv: Int,
                                cim: String, nyomtatkep: String, afabontas: String, vegossz: String, rsz_fizetoeszkozok: String, nyomtatasiadatok: String?, szamlamasolat: Int): Boolean
{
    try
    {
        // The printer object is filled in from the database row below and later given to
        // konyhanyomtato.nyomtatas.
        val printer = konyhanyomtato.printertype()
        var fejlec = ""
        var fejlec2 = ""
        var szamlainfo = ""
        var lablec = ""

        val af = adatforras.megnyitforgalmi()
        try
        {
            //az otthoni gep beallitasai
            val gepid = App.gepid
            // Only the first printer row linked to App.gepid is used, and a machine with no linked
            // printer returns false without printing.
            val sorok2 = af.query("SELECT * FROM printer_gep_szamla JOIN printer ON printer_gep_szamla.printer_id = printer.printerid WHERE printer_gep_szamla.gep_id = '${gepid}'")
            if (sorok2.isEmpty())
            {
                return false
            }

            val p = sorok2[0]
            // Numbers are parsed as Double and then truncated, so a stored "42.0" is accepted, and
            // a missing or unparsable width falls back to 42 characters.
            printer.karakterszam = (p["karakterszam"]?.toDoubleOrNull() ?: 42.0).toInt()
            printer.eleje_sor_szam = (p["eleje_sor_szam"]?.toDoubleOrNull() ?: 0.0).toInt()
            printer.vege_sor_szam = (p["vege_sor_szam"]?.toDoubleOrNull() ?: 0.0).toInt()
            printer.tipus = (p["tipus"]?.toDoubleOrNull() ?: 0.0).toInt()
            printer.margo = (p["margo"]?.toDoubleOrNull() ?: 0.0).toInt()

            printer.printernev = p["printernev"] ?: ""
            // The address may carry a port after a colon; with no colon, or with a non-numeric
            // port part, the port becomes 9100.
            val ip = (p["ip"] ?: "").split(':')
            printer.ip = ip[0].trim()
            printer.port = if(ip.size == 1) 9100 else (ip[1].trim().toIntOrNull() ?: 9100)

            //az uzlet fejlec info
            val sorok3 = af.query("SELECT IFNULL(helyszin.fejlec, '') as fejlec, IFNULL(helyszin.fejlec2, '') as fejlec2, IFNULL(helyszin.lablec, '') as lablec, IFNULL(helyszin.szamlainfo, '') as szamlainfo FROM helyszin WHERE helyszin.helyszinid = ${App.helyszin}")
            // A missing venue row leaves all four texts empty, so their blocks are skipped further
            // down.
            if (sorok3.isNotEmpty())
            {
                fejlec = sorok3[0]["fejlec"] ?: ""
                fejlec2 = sorok3[0]["fejlec2"] ?: ""
                szamlainfo = sorok3[0]["szamlainfo"] ?: ""
                lablec = sorok3[0]["lablec"] ?: ""
            }
        }
        finally
        {
            af.close()
        }

        // The same connection is used for all four placeholder substitutions, each given the same
        // invoice data.
        val DB2 = adatbazis.kapcsolat()
        fejlec = globals.szamlakepcsere(fejlec, asztalnev, datee, szamlakid, asztalrendelesid, fizetendo, vipfizet, nyelv, 0.0, DB2)
        fejlec2 = globals.szamlakepcsere(fejlec2, asztalnev, datee, szamlakid, asztalrendelesid, fizetendo, vipfizet, nyelv, 0.0, DB2)
        szamlainfo = globals.szamlakepcsere(szamlainfo, asztalnev, datee, szamlakid, asztalrendelesid, fizetendo, vipfizet, nyelv, 0.0, DB2)
        lablec = globals.szamlakepcsere(lablec, asztalnev, datee, szamlakid, asztalrendelesid, fizetendo, vipfizet, nyelv, 0.0, DB2)

        // Only printer types 2 and 4 are printed from here; any other type is reported with the
        // printer name and returns false.
        if (printer.tipus != 2 && printer.tipus != 4)
        {
            globals.hiba("szamlanyomtatass: a(z) ${App.ekezetconvert(printer.printernev)} (tipus ${printer.tipus}) nyomtató Androidról nem nyomtatható")
            return false
        }

        var rendezek0 = (App.beallitasok?.ertek("szamlarendez") ?: "").split('\n')

        val kodlap = szamlanyomtatasKod(27, 116, 18)

        var logo = szamlanyomtatasKod(28, 112, 1, 0)

        var kiemelt = szamlanyomtatasKod(27, 33, 8)
        var dolt = szamlanyomtatasKod(27, 33, 64)
        var sima = szamlanyomtatasKod(27, 33, 0)
        var leftalign = szamlanyomtatasKod(27, 97, 0)
        var centeralign = szamlanyomtatasKod(27, 97, 1)
        var rightalign = szamlanyomtatasKod(27, 97, 2)

        var vag = szamlanyomtatasKod(29, 86, 1)

        var betu1 = szamlanyomtatasKod(29, 33, 0)
        var betu2 = szamlanyomtatasKod(29, 33, 17)

        // With karakterszam 42, the quantity column starts at 9, the price at 19 (arkezd + 1 = 20
        // when used), the net value at 13 and the next VAT column at 24.
        val kar = printer.karakterszam
        val vonal = "-".repeat(kar) + "\n"
        val menykezd = (kar * 0.22).toInt()                //mennyiseg igazitas
        val arkezd = (kar * 0.453).toInt()                 //ar igazitas
        val afakezd = (kar * 0.58).toInt()
        val nettokezd = (kar * 0.31).toInt()

        // Everything is collected into one buffer that starts with the kodlap sequence and ends
        // with the vag sequence.
        val parama = StringBuilder(kodlap)

        for (i in 0 until printer.eleje_sor_szam)
            parama.append('\n')

        var sor: String


        //fejlec
        if (fejlec != "")
        {
            parama.append(szamlanyomtatassIgazitas(centeralign, rightalign, leftalign, rendezek0, "fejlec"))
            parama.append(htmlszoveg.htmlfeldolgoz(fejlec, kar))
        }

        parama.append(centeralign + logo + leftalign)

        //fejlec @helyszin
        if (fejlec2 != "")
        {
            parama.append(szamlanyomtatassIgazitas(centeralign, rightalign, leftalign, rendezek0, "fejlec2"))
            parama.append(htmlszoveg.htmlfeldolgoz(fejlec2, kar))
        }

        if (cim != "")
            parama.append(centeralign + kiemelt + cim + "\n")

        parama.append(sima + leftalign)
        //cim sor
        var sor0 = szamlanyomtatassIgazit(App.szava("Tétel"), menykezd)
        sor0 += App.szava("Menny.")
        sor0 = szamlanyomtatassIgazit(sor0, arkezd + 1)
        sor0 += App.szava("")
        sor0 = szamlanyomtatassIgazit(sor0, kar - App.szava("Összeg").length)
        sor0 += App.szava("Összeg")

        parama.append("$kiemelt$sor0$sima\n$vonal")


        var ny: MutableList<String>
        var aktmenu = ""
        // Each image line has five '~'-separated fields: field 0 groups lines, field 1 is the
        // quantity, field 3 is the unit price and field 4 is the name. Lines with any other field
        // count are dropped.
        for (sorx in nyomtatkep.split('\n'))
        {
            ny = sorx.replace("\r", "").split('~').toMutableList()

            if (ny.size == 5)
            {
                // An empty field 0 also resets aktmenu, so a following grouped line always starts
                // a new group.
                if ((ny[0] == "" || ny[0] != aktmenu) && ny[3] != "")   //uj menupont vagy onallo tetel
                {
                    aktmenu= ny[0]
                    for (s in konyhanyomtato.darabolas(App.ekezetconvert(ny[4]), kar))
                        parama.append("$s\n")

                    if (ny[1] == "")
                        ny[1] = ""

                    sor = szamlanyomtatassIgazit(" ".repeat(menykezd) + ny[1], arkezd + 1)
                    val termekar = szamlanyomtatassSzam(ny[3])
                    // A price that does not parse is printed as the raw text, without the
                    // currency.
                    sor += if (termekar != null) Math.ToString(Math.Round(termekar, App.alappenzkerek)) + App.alappenznem else ny[3]

                    var vegar = ""
                    // The line total is printed only when both price and quantity parse and the
                    // price is not zero. For example, price "1200" and quantity "2x" give 2400,
                    // because the x is stripped; a total of 2.5 rounds to 3 away from zero.
                    if (termekar != null && termekar != 0.0)
                    {
                        val darab = szamlanyomtatassSzam(ny[1])
                        if (darab != null)
                            vegar = Math.ToString(Math.Round(termekar * darab, App.alappenzkerek, MidpointRounding.AwayFromZero)) + App.alappenznem
                    }
                    parama.append(szamlanyomtatassIgazit(sor, kar - vegar.length) + vegar +"\n")
                }
                else if (ny[0] == aktmenu && ny[0] != "" && ny[3] != "")   //az aktualis menupont resze
                {
                    // Lines of the same group are indented by three spaces and wrapped three
                    // characters narrower, with no price or total.
                    for (s in konyhanyomtato.darabolas(App.ekezetconvert(ny[4]), kar - 3))
                        parama.append("   $s\n")

                    parama.append(" ".repeat(menykezd) + ny[1] + "\n")
                }
                else if (ny[3] == "")   //ar nelkuli sor
                {
                    // Lines with an empty price field, from any group, go here and print in the
                    // dolt style together with their quantity.
                    parama.append(dolt + "   " + ny[1] + " " + App.ekezetconvert(ny[4]).trim() + "\n" + sima)
                }
            }
        }

        ////afonkent
        if (App.beallitasok?.ertek("afabontasnyom") == "1")
        {
            parama.append(vonal + kiemelt)

            sor = " ".repeat(nettokezd) + App.szava("Nettó")
            sor = szamlanyomtatassIgazit(sor, afakezd)
            sor += App.szava("")
            sor = szamlanyomtatassIgazit(sor, kar - App.szava("Bruttó").length)
            sor += App.szava("Bruttó")

            parama.append("$kiemelt$sor$sima\n$vonal")

            // Each breakdown line needs five fields: name, rate, and three amounts placed at
            // nettokezd, at afakezd and flush right. An empty rate omits the "(x%)" part.
            for (sorx in afabontas.split('\n'))
            {
                val a = sorx.replace("\r", "").split('~')
                if (a.size == 5)
                {
                    val af = if (a[1] != "") App.ekezetconvert(a[0]) + " (" + a[1] + "%)" else App.ekezetconvert(a[0])

                    sor = szamlanyomtatassIgazit(af, nettokezd)
                    sor += a[2]
                    sor = szamlanyomtatassIgazit(sor, afakezd)
                    sor += a[3]
                    sor = szamlanyomtatassIgazit(sor, kar - a[4].length)
                    sor += a[4]

                    parama.append("$sor\n")
                }
            }
        }
        ////end afonkent
        parama.append("$sima$vonal")

        var forintkiemel = szamlanyomtatassSzamlarendez(rendezek0, "forintkiemeles")
        var eurokiemel = szamlanyomtatassSzamlarendez(rendezek0, "eurokiemeles")

        var eurosor = -1
        var forintsor: Int
        var oszto: Int
        // Each total line is "amount|label". The last line with an empty label is taken as
        // eurosor, and forintsor is the line before it. With no such line, or when it is the first
        // line, forintsor is the last line.
        val vegosszsorok = vegossz.split('\n')
        for (i in vegosszsorok.indices)
        {
            val v = vegosszsorok[i].replace("\r", "").split('|')
            if (v.size == 2 && v[1] == "")
                eurosor = i
        }
        forintsor = if (eurosor > 0) eurosor - 1 else vegosszsorok.size - 1

        var v: List<String>
        for (i in vegosszsorok.indices)   //vegosszeg sorok (forint, euro)
        {
            v = vegosszsorok[i].replace("\r", "").split('|')

            if (v.size == 2)
            {
                // On an enlarged line each character counts twice. With kar 42, amount length 8
                // and label length 5, j starts at 26 and 8 spaces are added, giving a 21-character
                // line that fills the width.
                oszto = 1
                // Kotlin's && binds tighter than ||, so a line is enlarged if it is the euro line
                // with eurokiemel set or the forint line with forintkiemel set.
                if ((i == eurosor) && (eurokiemel == 1) || ((i == forintsor) && (forintkiemel == 1)))
                    oszto = 2

                sor = App.ekezetconvert(v[1])
                var j = v[0].length * oszto + sor.length * oszto
                while (j < kar)
                {
                    sor += " "
                    j += oszto
                }
                sor += v[0]

                if (i == eurosor)
                    parama.append(kiemelt + (if(eurokiemel == 1) betu2 else "") + sor + "\n" + betu1 + sima)
                else if (i == forintsor)
                    parama.append(kiemelt + (if(forintkiemel == 1) betu2 else "") + sor + "\n" + betu1 + sima)
                else
                    parama.append("$sor\n")
            }
        }

        // Resets to the betu1 size before the footer, so the text after it prints at that size.
        parama.append(betu1)

        //lablec:szamlainfo-lablec
        if (szamlainfo != "")
        {
        parama.append(szamlanyomtatassIgazitas(centeralign, rightalign, leftalign, rendezek0, "szamlainfo"))
        parama.append(htmlszoveg.htmlfeldolgoz(szamlainfo, kar))
        parama.append('\n')
        }

        if (lablec != "")
        {
            parama.append(szamlanyomtatassIgazitas(centeralign, rightalign, leftalign, rendezek0, "lablec"))
            parama.append(htmlszoveg.htmlfeldolgoz(lablec, kar))
            parama.append('\n')
        }

        if (rsz_fizetoeszkozok != "")
            // The payment text is printed as given, with no wrapping and no trailing newline
            // added.
            parama.append(leftalign + rsz_fizetoeszkozok)

        //nyomtatasi adatok
        if (!nyomtatasiadatok.isNullOrEmpty())
            parama.append("$sima$betu1" + "\n" + vonal + "\n" + nyomtatasiadatok + "\n" + vonal + "\n")

        if (szamlamasolat == 1) //ha masolat
        {
            parama.append("\n$kiemelt$centeralign" + "")
        }

        // Feeds blank lines before the vag sequence, as many as vege_sor_szam says; a value of
        // zero or less feeds none.
        for (i in 0 until printer.vege_sor_szam)
            parama.append('\n')

        parama.append(vag)

        val bs = konyhanyomtato.stringtoprinterformat(parama.toString())
        // Returns the result of konyhanyomtato.nyomtatas for the converted bytes, passing 1 as the
        // last argument.
        return konyhanyomtato.nyomtatas(ablak, bs, printer, 1)
    }
    catch (e: Exception)
    {
        // Any exception while building or sending is reported and turned into false.
        globals.hiba(e.message + globals.stacktrace(e))
        return false
    }
}


private fun szamlanyomtatassSzamlarendez(rendezek: List<String>, mit: String): Int
{
    try
    {
        when (mit)
        {
            "fejlec" -> return rendezek[0].substring(0, 1).toInt()
            "lablec" -> return rendezek[0].substring(3, 4).toInt()
            "fejlec2" -> return rendezek[0].substring(1, 2).toInt()
            "forintkiemeles" -> return if (rendezek.size < 3) 0 else rendezek[2].split(',')[0].trim().toInt()
            "eurokiemeles" -> return if (rendezek.size < 3) 0 else rendezek[2].split(',')[1].trim().toInt()
            "szamlainfo" -> return rendezek[0].substring(2, 3).toInt()
        }
    }
    catch (e: Exception)
    {
    }

    return 0
}


/**
 * Maps a block's layout digit to an alignment code: 2 gives centre, 3 gives right, and 0, 1 or any
 * other value gives left.
 */
private fun szamlanyomtatassIgazitas(centeralign: String, rightalign: String, leftalign: String, rendezek: List<String>, mit: String): String
{
    return when (szamlanyomtatassSzamlarendez(rendezek, mit))
    {
        2 -> centeralign
        3 -> rightalign
        else -> leftalign
    }
}


/**
 * Pads with spaces up to hossz and never shortens, so text that is already longer is returned as
 * is and the next column follows it directly.
 */
private fun szamlanyomtatassIgazit(ss: String, hossz: Int): String
{
    return if(ss.length >= hossz) ss else ss + " ".repeat(hossz - ss.length)
}


/**
 * Accepts a decimal comma and strips every "x", so "1,5" gives 1.5 and "3x" gives 3.0; anything
 * else that does not parse gives null.
 */
private fun szamlanyomtatassSzam(ss: String): Double?
{
    return ss.replace(",", ".").replace("x", "").trim().toDoubleOrNull()
}
