package hu.ixsavan.ixsavan

import android.database.sqlite.SQLiteDatabase

import kotlin.io.use
import kotlin.math.max
import kotlin.text.toIntOrNull
import kotlin.text.toLongOrNull

class kds : FruitForm() {

    private val kodlap: String
    private val kiemelt: String
    private val sima: String
    private val leftalign: String
    private val centeralign: String
    private val vag: String
    private val betu1: String
    private val betu2: String
    private val betu3: String

    // Builds the kitchen ticket for the given order rows and prints it on the given printer.
    fun KDSUZENET(asztalrendelesid: Long, rendelesidk: String, asztnev: String, uzenet: String, akt_rendeles_szam: String, printerid: Long) {
        var b: FruitBeallitas? = null
        var aktnyelv = 1
        var af: adatforras? = null
        var egesz = 0
        var db2: SQLiteDatabase? = null
        var blokkfejlec1 = ""
        var blokkfejlec2 = ""
        var sqll = ""
        var parama = ""
        var fejlecbetu = 0
        val printerlista = ArrayList<konyhanyomtato.printertype>()
        var i = 0
        var termeklista = ArrayList<konyhanyomtato.termeknyomtatastype>()
        var ujtermek: konyhanyomtato.termeknyomtatastype
        b = App.beallitasok
        if (b == null) return
        aktnyelv = b.ertek("").trim().toIntOrNull() ?: 1
        if (aktnyelv == 0) aktnyelv = App.aktnyelv
        try {
            db2 = adatbazis.kapcsolat()
            sqll = "SELECT DISTINCT printernev, printerid, tipus, karakterszam, IFNULL(vege_sor_szam, 0) AS vege_sor_szam, IFNULL(eleje_sor_szam, 0) AS eleje_sor_szam,  ip, IFNULL(margo, 0) AS margo FROM printer" + " WHERE printerid = ?" + " AND invalid IS NULL"
            adatbazis.ExecuteReader(db2, sqll, printerid).use { c ->
                while (c.moveToNext()) {
                    val ujprinter = konyhanyomtato.printertype()
                    // address and optional port; 9100 when no port is given
                    val ip = adatbazis.mezo(c, "").split(*charArrayOf()).toTypedArray()
                    if (ip.size == 1) egesz = 9100
                    else egesz = ip[1].trim().toIntOrNull() ?: 9100
                    ujprinter.port = egesz
                    ujprinter.ip = ip[0]
                    ujprinter.printernev = adatbazis.mezo(c, "printernev")
                    ujprinter.printerid = kdsuzenetSzam(c, "printerid").toLong()
                    ujprinter.tipus = kdsuzenetSzam(c, "tipus").toInt()
                    ujprinter.karakterszam = kdsuzenetSzam(c, "karakterszam").toInt()
                    ujprinter.vege_sor_szam = kdsuzenetSzam(c, "").toInt()
                    ujprinter.eleje_sor_szam = kdsuzenetSzam(c, "").toInt()
                    ujprinter.margo = kdsuzenetSzam(c, "margo").toInt()
                    printerlista.add(ujprinter)
                }
            }
            if (printerlista.isEmpty()) return
            if (!kdsolvashato()) return
            af = kdsforras()
            sqll = (" FROM rendeles " + " JOIN termek ON rendeles.termek_id = termek.termekid " + " JOIN termek_kiszereles ON rendeles.ter_ki_id = termek_kiszereles.termekkiszerelesid " +
                    " JOIN kiszereles ON termek_kiszereles.kiszereles_id = kiszereles.kiszerelesid ")
            val tetelfrom = sqll
            sqll = " WHERE rendeles.rendelesid IN (" + rendelesidLista(rendelesidk) + ")" + " AND rendeles.asztal_rendeles_id = '" + asztalrendelesid + "'"
            val tetelwhere = sqll
            sqll = "SELECT 1 AS van" + tetelfrom + tetelwhere
            val n = af.query(sqll)
            if (n.isEmpty()) return

            if (printerlista[0].tipus != 1) blokkfejlec1 = (centeralign + kiemelt + betu2 + uzenet + "\n" + betu1 + sima + leftalign)
            if (akt_rendeles_szam != "") blokkfejlec1 = blokkfejlec1 + App.szava("Rendelés szám:",aktnyelv) + " " + akt_rendeles_szam + "\n"
            blokkfejlec2 = blokkfejlec1 + (globals.curtime() + "\n")
            blokkfejlec2 = blokkfejlec2 + (App.szava("Pincér:",aktnyelv) + " " + globals.username + "\n")
            if (szamlarendez(b, "blokkpult") == 1) blokkfejlec2 = blokkfejlec2 + (App.szava("Pult:",aktnyelv) + " " + App.helyszinnev + "\n")
            blokkfejlec2 = blokkfejlec2 + (App.szava("",aktnyelv) + " " + asztnev + "\n")
            val blokkfejlec = blokkfejlec2
            sqll = (" LEFT JOIN szavak sz2 ON kiszereles.kiszerelesid = sz2.tablaid AND sz2.tablanev = 'kiszereles' AND sz2.nyelvid = " +
                    aktnyelv + " AND sz2.forditas != '' AND sz2.forditas IS NOT NULL " + " LEFT JOIN szavak sz1 ON termek.termekid = sz1.tablaid AND sz1.tablanev = 'termek' AND sz1.nyelvid = " +
                    aktnyelv + " AND sz1.forditas != '' AND sz1.forditas IS NOT NULL ")
            val nyelvjoin = sqll
            sqll = (" IFNULL(sz1.forditas, termek.nev) AS nev, IFNULL(sz2.forditas, kiszereles.kiszerelesnev) AS kiszerelesnev, " +
                    " IFNULL(rendeles.modositok, '') AS modositok, IFNULL(rendeles.extra_modos, '') AS extra_modos, IFNULL(rendeles.kor_szam, -1) AS kor_szam, " +
                    " rendeles.szek_id AS szek_id ")
            val tetelmezok = sqll
            var vege_i = printerlista.size - 1
            i = 0
            while (i <= vege_i) {
                termeklista = ArrayList<konyhanyomtato.termeknyomtatastype>()
                if (b.ertek("rendblokkossze") == "1") {
                    sqll = if (b.ertek("rendvendegbontas") == "1") {
                        "SELECT SUM(rendeles.termek_db) AS termek_db, " + tetelmezok + tetelfrom + nyelvjoin + tetelwhere + " GROUP BY rendeles.ter_ki_id, rendeles.kor_szam, rendeles.menu_id, rendeles.modositok, rendeles.extra_modos, rendeles.szek_id " + " ORDER BY kor_szam, szek_id, termek.csoport, rendeles.rendelesido, rendeles.rendelesid"
                    } else {
                        "SELECT SUM(rendeles.termek_db) AS termek_db, " + tetelmezok + tetelfrom + nyelvjoin + tetelwhere + " GROUP BY rendeles.ter_ki_id, rendeles.kor_szam, rendeles.menu_id, rendeles.modositok, rendeles.extra_modos " + " ORDER BY kor_szam, termek.csoport, rendeles.rendelesido, rendeles.rendelesid"
                    }
                } else sqll = "SELECT rendeles.termek_db AS termek_db, " + tetelmezok + tetelfrom + nyelvjoin + tetelwhere + " ORDER BY kor_szam, szek_id, termek.csoport, rendeles.rendelesido, rendeles.rendelesid"
                for (t in af.query(sqll)) {
                    ujtermek = konyhanyomtato.termeknyomtatastype()
                    ujtermek.nev = App.ekezetconvert(s(t,""))
                    ujtermek.kiszerelesnev = App.ekezetconvert(s(t,"kiszerelesnev"))
                    ujtermek.darab = kds_asztal.dbszoveg(d(t,"termek_db"))+""
                    ujtermek.modositok = s(t,"modositok")
                    ujtermek.extra_modos = s(t,"extra_modos")
                    ujtermek.vendeg = d(t,"").toInt()
                    ujtermek.kor_szam = d(t,"").toInt()
                    termeklista.add(ujtermek)
                }
                if (printerlista[i].tipus == 1) {
                    // Windows printers cannot be driven from Android; the printer is skipped
                    globals.hiba("KDSUZENET: a Windows nyomtató (tipus 1) Androidon nem támogatott: "+printerlista[i].printernev)
                } else {
                    val blokktorzs = szamlarendez(b, "")
                    var modosbehuzas: Int
                    var torzsbetumeret = betu1
                    var aktkarakterszam = printerlista[i].karakterszam
                    if (blokktorzs / 16 == 2) {
                        aktkarakterszam = printerlista[i].karakterszam / 2
                        modosbehuzas = 4
                        torzsbetumeret = betu2
                    } else if (blokktorzs / 16 == 3) {
                        aktkarakterszam = printerlista[i].karakterszam / 3
                        modosbehuzas = 2
                        torzsbetumeret = betu3
                    } else modosbehuzas = 8
                    var sorok = ""
                    var aktvendeg = 0
                    var aktkor = -1
                    for (t in termeklista) {
                        if (aktkor != t.kor_szam && t.kor_szam != -1) {
                            sorok = sorok + (betu1 + "\n")
                            sorok = sorok + (centeralign + kiemelt + betu2 + App.szava("Fogás") + " " + t.kor_szam + ":" + "\n")
                            sorok = sorok + (betu1 + "\n")
                            sorok = sorok + (sima + leftalign)
                            if (torzsbetumeret != betu1) sorok = sorok + torzsbetumeret
                            aktkor = t.kor_szam
                            aktvendeg = 0
                        }
                        if (aktvendeg != t.vendeg && b.ertek("rendvendegbontas") == "1") {
                            sorok = sorok + (centeralign + kiemelt + betu2 + App.szava("Vendég") + t.vendeg + ":" + "\n")
                            sorok = sorok + (sima + leftalign)
                            if (torzsbetumeret != betu2) sorok = sorok + torzsbetumeret
                            aktvendeg = t.vendeg
                        }
                        val termek = konyhanyomtato.darabolas(t.nev, aktkarakterszam - 6)
                        for (k in termek.indices) {
                            // the quantity stands in a 6 character wide column in front of the first line
                            var sor = if (k == 0) t.darab else "      "
                            while (sor.length < 6) sor = "$sor "
                            sor = sor + termek[k]
                            if (k == (termek.size - 1)) {
                                if (t.kiszerelesnev.trim() != "") {
                                    if ((sor.length + t.kiszerelesnev.length + 1) > aktkarakterszam) sorok = sorok + (sor + "\n" + "      " + kiemelt + torzsbetumeret + t.kiszerelesnev + sima + torzsbetumeret + "\n")
                                    else sorok = sorok + (sor + " " + kiemelt + torzsbetumeret + t.kiszerelesnev + sima + torzsbetumeret + "\n")
                                } else sorok = sorok + (sor + "\n")
                            } else sorok = sorok + (torzsbetumeret + sor + "\n")
                        }
                        if (t.modositok == "" && t.extra_modos == "") continue
                        val modosstring = ArrayList<String>()
                        if(t.modositok.trim() != "")
                        {
                            val modid = t.modositok.split(*charArrayOf())[0].split(',')
                            var sql777 = "SELECT -1 AS modosito_id "
                            for (dom in modid)
                            {
                                val id = dom.trim().toLongOrNull()
                                if (id != null) sql777 = "$sql777 UNION ALL SELECT $id"
                            }
                            sql777 = "SELECT modositok.modosito_nev || '(' || SUM(1) || ')' AS modnev FROM (${sql777}) t " +
                                    " JOIN modositok ON modositok.modositoid = t.modosito_id" +
                                    " GROUP BY modositok.modositoid"

                            adatbazis.ExecuteReader(db2, sql777).use { c ->
                                while (c.moveToNext()) modosstring.add(adatbazis.mezo(c, "modnev"))
                            }
                        }
                        if(t.extra_modos != "")
                        {
                            modosstring.add(t.extra_modos)
                        }
                        for(dom in modosstring)
                        {
                            val modreshossz = konyhanyomtato.darabolas(App.ekezetconvert(dom),aktkarakterszam-modosbehuzas)
                            for(sor in modreshossz)
                            {
                                sorok = sorok + (" ".repeat(modosbehuzas) + sor + "\n")
                            }
                        }
                    }
                    if (sorok != "") {
                        val vonal = betu1 + "-".repeat(max(0, printerlista[i].karakterszam)) + "\n"
                        parama = kodlap + leftalign
                        for (dom in 0 until printerlista[i].eleje_sor_szam) {
                            parama = parama + "\n"
                        }
                        fejlecbetu = szamlarendez(b, "")

                        when (fejlecbetu / 16) {
                            2 -> {
                                parama = parama + (betu2)
                            }
                            3 -> {
                                parama = parama + (betu3)
                            }
                            else -> {
                                parama = parama + (betu1)
                            }
                        }
                        parama = parama + (blokkfejlec + vonal)
                        parama = parama + (sima + torzsbetumeret)
                        parama = parama + sorok
                        for (dom in 0 until printerlista[i].vege_sor_szam) {
                            parama = parama + "\n"
                        }
                        parama = parama + vag
                        if (!termeklista.isEmpty()) {
                            konyhanyomtato.nyomtatas(this,konyhanyomtato.stringtoprinterformat(parama), printerlista[i], 1)
                        }
                    }
                }
                ++i
            }
        } catch (e0: Exception) {
            globals.hiba("printing " + e0.message + " " + globals.stacktrace(e0) + sqll)
        } finally {
            af?.close()
        }
    }

    // Rebuilds a comma separated id list from its numeric entries only.
    private fun rendelesidLista(idk: String): String {
        return idk.split(',')
            .mapNotNull { it.trim().trim('\'').trim().toLongOrNull() }
            .joinToString(",")
    }

}
