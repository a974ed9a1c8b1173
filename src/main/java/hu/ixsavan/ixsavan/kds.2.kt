package hu.ixsavan.ixsavan

import android.app.Activity
import android.content.Intent
import java.util.Date

class kds : FruitForm() {

    companion object {
        fun megnyit(ablak: Activity) {
            val k = App.kdsform
            if (k != null && !k.isFinishing && !k.isDestroyed) {
                ablak.startActivity(Intent(ablak, kds::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            } else {
                ablak.startActivity(Intent(ablak, kds::class.java))
            }
        }

        // oldalanként oszl * 2 kártya fér el
        fun maxoldalszamol(db: Int, oszl: Int): Int {
            if (oszl <= 0) return 1
            return if (db % (oszl * 2) == 0) db / (oszl * 2) else 1 + db / (oszl * 2)
        }
    }

    internal var oszlopok: Int = 0
    @Volatile
    private var popupnyitva = false
    @Volatile
    private var timerfut = false
    private lateinit var osszesitespanel: kds_osszegzes
    @Volatile
    internal var kds_asztalrendeles: List<kdsasztaltype> = emptyList()
    internal var maxoldal: Int = 0
    private var kertoldal: Int = 0
    @Volatile
    private var kdstermsablon: String = ""

    internal fun kdsasztalsor(sor: Map<String, String>): kdsasztaltype {
        val ujasztal = kdsasztaltype()
        val date = kds_asztal.datumolvas(s(sor, ""))
        ujasztal.nyitas_ido = date ?: Date()
        var rendelesszam = ""
        if (s(sor, "kiosk_adatok") != "") {
            val kiosk_adatok_sorok = s(sor, "kiosk_adatok").split(*charArrayOf())
            if (kiosk_adatok_sorok.size >= 4) {
                rendelesszam = kiosk_adatok_sorok[3]
            } else if (kiosk_adatok_sorok.size >= 3) {
                val kiosk_rendeles_szam_tomb = kiosk_adatok_sorok[0].split(*charArrayOf())
                if (kiosk_rendeles_szam_tomb.isNotEmpty())
                    rendelesszam = kiosk_rendeles_szam_tomb[kiosk_rendeles_szam_tomb.size - 1]
            } else {
                if (!nul(sor, "rendeles_szam"))
                    rendelesszam = s(sor, "rendeles_szam")
            }
        } else {
            if (!nul(sor, "rendeles_szam"))
                rendelesszam = s(sor, "rendeles_szam")
        }
        ujasztal.rendelesszam = rendelesszam
        ujasztal.kds_asztalrendelesid = d(sor, "asztalrendelesid").toLong()
        if (nul(sor, "")) {
            ujasztal.asztalnev = App.ekezetconvert(s(sor, ""))
            ujasztal.hazhoz_tipus = -1
        } else {
            val asztal_id = d(sor, "").toLong()
            if (asztal_id < -100L) {
                ujasztal.asztalnev = App.szava("")
                ujasztal.hazhoz_tipus = -1
            } else if (asztal_id < 0L) {
                ujasztal.asztalnev = App.szava("")
                ujasztal.hazhoz_tipus = d(sor, "").toInt()
                if (ujasztal.hazhoz_tipus == 10) {
                    ujasztal.asztalnev = App.ekezetconvert(s(sor, "kiosk_terminal"))
                }
                if (ujasztal.hazhoz_tipus == 11 || ujasztal.hazhoz_tipus == 10) {
                    val kiosk_adatok = s(sor, "kiosk_adatok").split(*charArrayOf())
                    if (kiosk_adatok.size >= 3) {
                        if (ujasztal.asztalnev != "") ujasztal.asztalnev += " "
                        ujasztal.asztalnev += App.ekezetconvert(kiosk_adatok[1])
                        if (!nul(sor, "")) {
                            ujasztal.asztalnev += " " + App.ekezetconvert(s(sor, ""))
                        }
                    } else {
                        if (ujasztal.asztalnev != "") ujasztal.asztalnev += " "
                        if (!nul(sor, "")) {
                            ujasztal.asztalnev = App.ekezetconvert(s(sor, ""))
                        }
                    }
                }
            } else {
                ujasztal.asztalnev = App.ekezetconvert(s(sor, ""))
                ujasztal.hazhoz_tipus = -1
            }
        }
        return ujasztal
    }

    internal fun kdsasztalsql(af: adatforras, sablon: String): String {
        val most = if (af.mysql) "NOW()" else "'" + globals.curtime() + "'"
        return ("SELECT DISTINCT "
                + "asztal_rendeles.asztalrendelesid AS ${"asztalrendelesid"}, " // Az asztal rendelés ID-je
                + " IFNULL(IFNULL((SELECT MIN(r2.rendelesido) FROM rendeles r2 " // Rendelés kezdőideje
                + "WHERE IFNULL(r2.kds_kiadva, 0) = 0 "
                + "AND r2.asztal_rendeles_id = asztal_rendeles.asztalrendelesid),  asztal_rendeles.kezdoido), $most) AS kezdoidoo, " // Start time
                + " asztal_rendeles.asztal_id AS asztal_id, " // Asztal ID
                + "IFNULL(asztal.nev, '') AS nev, " // Asztal neve
                + "asztal_rendeles.virt_nev AS virt_nev, " // Virtuális neve
                + "asztal_rendeles.rendeles_szam AS rendeles_szam, " //Rendelésszám
                + " IFNULL(asztal_rendeles.hazhoz_tipus, 0) AS hazhoz_tipus, "
                + "IFNULL(asztal_rendeles.kiosk_terminal, '') AS kiosk_terminal, "
                + " IFNULL(asztal_rendeles.kiosk_adatok, '') AS kiosk_adatok "
                + " FROM rendeles "
                + " JOIN user ON user.userid = rendeles.rend_user_id "
                + " JOIN asztal_rendeles ON asztal_rendeles.asztalrendelesid = rendeles.asztal_rendeles_id "
                + " LEFT JOIN asztal ON asztal.asztalid = asztal_rendeles.asztal_id "
                + " WHERE IFNULL(rendeles.kds_kiadva, 0) = 0 "
                + " AND IFNULL(rendeles.kds_megkapta, 0) < 4 "
                + " AND rendeles.storno_id IS NULL "
                + " AND asztal_rendeles.astorno_id IS NULL "
                + " AND rendeles.nyomt = 1 "
                + " AND rendeles.termek_id IN (" + sablon + "")
    }

    internal fun oldalfrissit() {
        try {
            balralathato = aktoldale != 1
            jobbralathato = aktoldale < maxoldal
            if (aktoldale > 1) balraszam = ((aktoldale - 1) * oszlopok * 2).toString()
            if (aktoldale < maxoldal) jobbraszam = (kds_asztalrendeles.size - aktoldale * oszlopok * 2).toString()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    // -------------------------------------------------------------------------------------
    // Háttérbe vitt adatbetöltés (csak a lekérdezés), + UI-apply a fő szálon.
    // -------------------------------------------------------------------------------------

    internal fun oldallekerdez(af: adatforras, lista: List<kdsasztaltype>, oldal: Int, oszl: Int, sablon: String): Map<Long, kdsasztaladat> {
        val idk = ArrayList<Long>()
        for (i in 0 until oszl * 2) {
            val j = (oldal - 1) * oszl * 2 + i
            if (j < lista.size) idk.add(lista[j].kds_asztalrendelesid)
        }
        return kds_asztal.lekerdez(af, idk, sablon)
    }

    internal fun oldalalkalmaz(adat: Map<Long, kdsasztaladat>) {
        val lista = kds_asztalrendeles
        val oszl = oszlopok
        val kartyak = asztallista
        val n = minOf(oszl * 2, kartyak.size)
        for (i in 0 until n) {
            val idx = (aktoldale - 1) * oszl * 2 + i
            val a = kartyak[i]
            if (idx < lista.size) {
                val sor = lista[idx]
                a.lathato = true
                a.nyitasido = sor.nyitas_ido
                if (i < oszl) a.sorspan = if (i + oszl + (aktoldale - 1) * oszl * 2 >= lista.size) 3 else 1
                a.feltolt(sor.kds_asztalrendelesid, adat[sor.kds_asztalrendelesid])
                a.asztalnev = sor.asztalnev
                a.hazhoz_tipus = sor.hazhoz_tipus
                a.rendelesszam = sor.rendelesszam
            } else {
                a.lathato = false
                a.asztalrendelesid = -1L
            }
        }
    }

    private fun aktoldalbeallit(oldal: Int) {
        try {
            aktoldale = oldal
            oldalfrissit()
            if (oszlopok == 0) return
            val lista = kds_asztalrendeles
            val oszl = oszlopok
            val sablon = kdstermsablon
            hatterben {
                if (!kdsolvashato()) return@hatterben
                val af = kdsforras()
                val adat = try {
                    oldallekerdez(af, lista, oldal, oszl, sablon)
                } finally {
                    af.close()
                }
                ui {
                    oldalalkalmaz(adat)
                    for (a in asztallista)
                        a.monospacekitolt()
                }
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    internal fun kartyakalkalmaz(adat: Map<Long, kdsasztaladat>?) {
        if (adat == null) return
        var ures = false
        for (a in asztallista) {
            if (a.asztalrendelesid == -1L) continue
            val x = adat[a.asztalrendelesid] ?: continue
            if (a.frissit(x) == 0) ures = true
        }
        if (ures) fullbetolt(aktoldale)
    }

    internal fun kdsasztalletrehoz(uj: Int) {
        try {
            if (uj == oszlopok) return
            oszlopok = uj
            asztallista = MutableList(oszlopok * 2) { kds_asztal(this) }
            fullbetolt(kertoldal)
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    fun fullbetolt(oldalszam: Int) {
        try {
            if (kdstermsablon == "") kdssablonbetolt()
            kertoldal = oldalszam
            if (oszlopok == 0) return
            val oszl = oszlopok
            val sablon = kdstermsablon
            val osszegzes = kdsosszegzesaktiv
            val tipus = osszesitespanel.osszegzestipus
            hatterben {
                var af: adatforras? = null
                try {
                    if (!kdsolvashato()) return@hatterben
                    af = kdsforras()
                    val lista = af.query(kdsasztalsql(af, sablon)).map { kdsasztalsor(it) }
                    val maxo = maxoldalszamol(lista.size, oszl)
                    val adat = oldallekerdez(af, lista, if (oldalszam <= maxo) oldalszam else maxo, oszl, sablon)
                    val osszeg = if (osszegzes) kdsosszegzeslekerdez(af, lista, sablon, tipus) else null
                    ui {
                        kds_asztalrendeles = lista
                        maxoldal = maxo
                        aktoldale = if (oldalszam <= maxo) oldalszam else maxo
                        oldalfrissit()
                        oldalalkalmaz(adat)
                        osszesitespanel.osszesites(osszeg)
                        for (a in asztallista)
                            a.monospacekitolt()
                    }
                } catch (ex: Exception) {
                    globals.hiba(ex.message + globals.stacktrace(ex))
                } finally {
                    af?.close()
                }
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    internal fun Asztal_timer_Tick() {
        try {
            if (popupnyitva || timerfut) return
            if (oszlopok == 0) return
            val regi = kds_asztalrendeles
            val akt = aktoldale
            val oszl = oszlopok
            val sablon = kdstermsablon
            val most = System.currentTimeMillis()
            val frissitendo = asztallista.filter { it.asztalrendelesid != -1L && most - it.utolsofrissit > 30000L }
                .map { it.asztalrendelesid }
            val osszegzes = kdsosszegzesaktiv
            val tipus = osszesitespanel.osszegzestipus
            timerfut = true
            hatterben {
                try {
                    if (!kdsolvashato()) return@hatterben
                    val af = kdsforras()
                    try {
                        val uj = try {
                            af.query(kdsasztalsql(af, sablon)).map { kdsasztalsor(it) }
                        } catch (ex: Exception) {
                            globals.hiba(ex.message + globals.stacktrace(ex)); return@hatterben
                        }
                        var nemjo = false
                        var aktoldalnemjo = false
                        for (i in 0 until maxOf(uj.size, regi.size)) {
                            if (i >= uj.size || i >= regi.size
                                || uj[i].kds_asztalrendelesid != regi[i].kds_asztalrendelesid
                            ) {
                                nemjo = true
                                if ((akt - 1) * oszl * 2 <= i && i <= akt * oszl * 2 - 1) aktoldalnemjo = true
                            }
                        }
                        if (aktoldalnemjo) { // az aktuális oldalon változott -> teljes újratöltés
                            ui { fullbetolt(aktoldale) }
                            return@hatterben
                        }
                        var adat: Map<Long, kdsasztaladat>? = null
                        var osszeg: List<kdstermektype>? = null
                        if (frissitendo.isNotEmpty()) {
                            adat = kds_asztal.lekerdez(af, frissitendo, sablon)
                            if (osszegzes) osszeg = kdsosszegzeslekerdez(af, uj, sablon, tipus)
                        }
                        ui {
                            if (nemjo && kds_asztalrendeles === regi) {
                                kds_asztalrendeles = uj
                                maxoldal = maxoldalszamol(uj.size, oszl)
                                oldalfrissit()
                            }
                            kartyakalkalmaz(adat)
                            osszeg?.let { osszesitespanel.osszesites(it) }
                        }
                    } finally {
                        af.close()
                    }
                } finally {
                    timerfut = false
                }
            }
        } catch (ex: Exception) {
            timerfut = false
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    internal fun kdsasztalfrissit(id: Long) {
        val sablon = kdstermsablon
        hatterben {
            if (!kdsolvashato()) return@hatterben
            val af = kdsforras()
            val adat = try {
                kds_asztal.lekerdez(af, listOf(id), sablon)
            } finally {
                af.close()
            }
            ui { kartyakalkalmaz(adat) }
        }
    }

}
