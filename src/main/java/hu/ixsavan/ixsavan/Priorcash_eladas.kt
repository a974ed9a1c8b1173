/*
 * Drives a cash register through a local driver: sales, voids, day opening and closing, and
 * non-fiscal printing of bills and kitchen tickets. Each operation builds a command of
 * newline-separated lines with tab-separated fields and hands it to kuld. kuld URL-encodes the
 * command, sends it, parses the reply and, on failure, asks the operator whether to retry,
 * blocking the calling thread until the answer comes. Failed sales the operator does not retry are
 * logged as PenztarGepHiba rows. maradekkiutes later gathers those unclosed orders of the workday
 * into one collective sale and writes the transaction number back onto their bills. The shared
 * hibalista map caches driver error texts, persisted in prlogs/hibalista.txt.
 */
package hu.ixsavan.ixsavan

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.core.database.sqlite.transaction
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.MidpointRounding
import hu.ixsavan.ixsavan.tableload.afabonttype
import hu.ixsavan.ixsavan.tableload.fizetestype
import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap
import hu.ixsavan.ixsavan.tableload.termekgridtype_alap
import hu.ixsavan.ixsavan.tableload.vivovalasz
import java.net.URLEncoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * A pénztárgép (Prior Cash) a helyi driveren át: eladás, stornó, napnyitás/napzárás és nem adóügyi
 * nyomtatás. Egy parancs soronként tabulátorral tagolt mezőkből áll, az első mező a sor fajtája;
 * a parancs "Command=" mezőben megy a driver címére (vonalkodpenztarport), a válasz a <Response> XML.
 */
object priorcash {
    /**
     * Handed to priorcashkozos.kuldes as the time limit of every command that kuld sends.
     */
    private const val idokorlat = 30000
    private const val vegpont = ""

    /**
     * Maps an error code to the status text last reported for it. initialize fills it from disk,
     * and hibamentes updates it and rewrites the whole file on each change.
     */
    val hibalista: MutableMap<String, String> = mutableMapOf()

    /** A driver korábban kapott hibaszövegei (prlogs/hibalista.txt: kód TAB szöveg). */
    fun initialize() {
        // A missing file leaves the map empty. Lines that do not split into exactly two
        // tab-separated parts, such as lines with no tab or a tab inside the text, are skipped.
        // Call this before any failure is recorded, because hibamentes rewrites the file from the
        // map alone and would drop entries that exist only on disk.
        try {
            val f = java.io.File(java.io.File(App.context.filesDir, "prlogs"), "hibalista.txt")
            if (!f.exists()) return
            for (sor in f.readLines()) {
                val m = sor.split(priorcashkozos.tab)
                if (m.size == 2) hibalista[m[0]] = m[1]
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Writes only when the text for this code is new or has changed, so a repeated identical error
     * costs no disk write. The file uses the same code TAB text lines that initialize reads. Write
     * errors are not caught here: they reach kuld's catch and replace that result's error text.
     */
    private fun hibamentes(kod: String, szoveg: String) {
        if (hibalista[kod] == szoveg) return
        hibalista[kod] = szoveg
        val mappa = java.io.File(App.context.filesDir, "prlogs")
        mappa.mkdirs()
        java.io.File(mappa, "hibalista.txt").writeText(hibalista.entries.joinToString("\n") { it.key + priorcashkozos.tab + it.value })
    }

    /**
     * Picks the same window as prior_aktablak, or null when none qualifies.
     */
    fun getcurrentwindow(): Activity? = prior_aktablak()

    fun ablakuzenet(szoveg: String) {
        App.uzenet(getcurrentwindow(), szoveg, null)
    }

    fun UrlEncode(str: String): String? {
        // Form-encodes as UTF-8: spaces become + and tabs and newlines become percent escapes, so
        // the line and field structure of a command survives inside the Command= field. Returns
        // null after logging when encoding fails.
        return try {
            URLEncoder.encode(str, "UTF-8")
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex)); null
        }
    }

    /**
     * Public entry for a sale. It logs into prlogs and sends no valtozat field. maradekkiutes also
     * sends its collective sale through here.
     */
    fun eladas(fizetgrid: termekgridtype_alap, fizetoeszkozok: List<fizetestype>, afalist: List<afabonttype>, szamlaosszeg: Double,
               rendelesszam: String?, kerekites: Double, futardij: Double, asztal: String, maradekkiutes: Int,
               borravalo: List<fizetestype>?, pont: Double, tranz: vivovalasz?, visszajaro: Int, szamlakid: Long?,
               egyebinfo: Any?): prioreladasvalasztype =
        eladas("prlogs", fizetgrid, fizetoeszkozok, afalist, szamlaosszeg, rendelesszam, kerekites, futardij, asztal,
            maradekkiutes, borravalo, tranz, szamlakid, null)

    /** Az eladás parancsa: fejsor, vevő (számlához), tételek, szervizdíj áfakulcsonként, kerekítés, fizetések. */
    internal fun eladas(mappa: String, fizetgrid: termekgridtype_alap, fizetoeszkozok: List<fizetestype>, afalist: List<afabonttype>,
                        szamlaosszeg: Double, rendelesszam: String?, kerekites: Double, futardij: Double, asztal: String,
                        maradekkiutes: Int, borravalo: List<fizetestype>?, tranz: vivovalasz?, szamlakid: Long?,
                        valtozat: Int?): prioreladasvalasztype {
        val b = App.beallitasok
        val t = priorcashkozos.tab
        // Header line fields: eladas, the total, the order number (empty when null), the table
        // name without accents and the maradekkiutes value. valtozat follows only when it is
        // given.
        val p = StringBuilder("eladas" + t + prior_sz(szamlaosszeg) + t + (rendelesszam ?: "") + t + prior_ekezettorles(asztal) + t + maradekkiutes)
        if (valtozat != null) p.append(t).append(valtozat)
        // The vevo line is sent only when a tax number is set. maradekkiutes clears
        // priorszamlaadatok first, so a collective sale carries no customer.
        if (priorszamlaadatok.adoszam != "") {
            p.append("\nvevo").append(t).append(listOf(priorszamlaadatok.adoszam, priorszamlaadatok.nev, priorszamlaadatok.ira,
                priorszamlaadatok.varos, priorszamlaadatok.utca, priorszamlaadatok.hazszam).joinToString(t) { prior_ekezettorles(it) })
        }
        // Per-menu split data. fomenuar is the amount to distribute, menuteljesar is the divisor,
        // utolsoelem is the index of the last item and menuarelkoltve is the running total already
        // assigned. The loop below advances menuarelkoltve.
        val menuarany = globals.getmenuarany(fizetgrid.termekek)
        for ((i, tt) in fizetgrid.termekek.withIndex()) {
            // a menü fejsorának ára a menü tételei között oszlik el
            if (tt.menu_id != null && tt.menu_id == tt.rendelesid) continue
            var ar = tt.termekarmod
            var darab = tt.termekdarab
            if (tt.menu_id != null) {
                val m = menuarany.find { it.menuid == tt.menu_id }
                if (m != null) {
                    // Each item gets fomenuar × its own price / menuteljesar, rounded, and the
                    // last item gets the remainder, so the shares add up to fomenuar exactly.
                    // Example: fomenuar 2000, menuteljesar 2500, items priced 1500 and 1000: the
                    // first gets 1200 and the last gets 2000 − 1200 = 800. The quantity is
                    // replaced by the menu's fomenudarab.
                    ar = if (i == m.utolsoelem) m.fomenuar - m.menuarelkoltve
                    else Math.Round(m.fomenuar * (if (tt.termekarmod == 0.0) 0.000001 else tt.termekarmod) / m.menuteljesar, App.alappenzkerek)
                    if (i != m.utolsoelem) m.menuarelkoltve += ar
                    darab = m.fomenudarab
                }
            }
            // Zero-priced items are dropped unless the nullaforintos setting is "1". This check
            // runs after menu splitting, so a menu item whose share rounds to 0 is dropped as
            // well.
            if (ar == 0.0 && b?.ertek("nullaforintos") != "1") continue
            p.append("\ntetel").append(t).append(prior_ekezettorles(tt.termeknev_teljes)).append(t).append(prior_sz(darab))
                .append(t).append(prior_sz(ar)).append(t).append(prior_sz(tt.afa_ertek))
        }
        // The service fee goes on as one quantity-1 item per VAT entry with szervizdije 1. It is
        // named by the szernev setting and carries that entry's gross and rate. Entries with a
        // zero gross are skipped.
        for (a in afalist) if (a.szervizdije == 1 && a.brutto != 0.0) {
            p.append("\ntetel").append(t).append(prior_ekezettorles(b?.ertek("szernev") ?: "")).append(t).append("1")
                .append(t).append(prior_sz(a.brutto)).append(t).append(prior_sz(a.afa_ertek))
        }
        // The courier fee is booked at the rate of the first non-service VAT entry, or at 0 when
        // there is none.
        if (futardij != 0.0) {
            p.append("\ntetel").append(t).append(prior_ekezettorles(b?.ertek("futardijmegnevezes") ?: "")).append(t).append("1")
                .append(t).append(prior_sz(futardij)).append(t).append(prior_sz(afalist.firstOrNull { it.szervizdije == 0 }?.afa_ertek ?: 0.0))
        }
        if (kerekites != 0.0) p.append("\nkerekites").append(t).append(prior_sz(kerekites))
        // Payments are merged per payment means first, with tips added when szamla_bor is "1", so
        // each means yields one fizetes line: code, amount, rate. Only the letter code from
        // prior_fizetoeszkozkod is sent. The defaults 0 and P apply when the means is not found.
        for (f in prior_fizetesosszegzes(fizetoeszkozok, borravalo, b?.ertek("szamla_bor") == "1")) {
            val (_, kod5) = prior_fizetoeszkozkod(f.penznem, 0, "P")
            p.append("\nfizetes").append(t).append(kod5).append(t).append(prior_sz(f.osszeg)).append(t).append(prior_sz(f.arfolyam))
        }
        // Terminal print data, when present, is appended line by line as szoveg lines after the
        // payments.
        tranz?.nyomtatasiadatok?.let { if (it != "") for (s in it.lines()) p.append("\nszoveg").append(t).append(prior_ekezettorles(s)) }
        // The result comes straight from kuld. szamlakid only reaches the failure log.
        return kuld(mappa, "eladas", p.toString(), szamlakid)
    }

    /**
     * A void by transaction number, date and item count. A caller must treat siker 2 from kuld
     * separately from siker 1.
     */
    fun storno(tran: String, datum: String, tranz: vivovalasz?, tetelszam: Int): prioreladasvalasztype =
        storno("prlogs", tran, datum, tetelszam)

    internal fun storno(mappa: String, tran: String, datum: String, tetelszam: Int): prioreladasvalasztype {
        val t = priorcashkozos.tab
        return kuld(mappa, "storno", "storno" + t + tran + t + datum + t + tetelszam, null)
    }

    /**
     * Opens the day with the opening cash and the euro rate. maradekkiutes passes 0 cash, and a 0
     * rate when App.euroar is null.
     */
    fun napnyitas(keszpenz: Double, euroarfolyam: Double): prioreladasvalasztype {
        val t = priorcashkozos.tab
        return kuld("prlogs", "napnyitas", "napnyitas" + t + prior_sz(keszpenz) + t + prior_sz(euroarfolyam), null)
    }

    /**
     * Closes the day. The command has no fields.
     */
    fun napzaras(): prioreladasvalasztype = kuld("prlogs", "napzaras", "napzaras", null)

    /** A számla nem adóügyi bizonylatként a pénztárgép nyomtatóján; a helyszín HTML-blokkjai szövegként. */
    fun szamlanyomtato(p: printparameters): prioreladasvalasztype {
        // Each line is paired with an alignment code for nemadougyi. The header, info and footer
        // blocks keep the code chosen from the location layout. Item and total lines use 0.
        val sorok = ArrayList<Pair<Int, String>>()
        // HTML blocks are turned into text by htmlszoveg.szovegbe before being split into lines.
        // Null or empty blocks add nothing. fizetoeszkozok is already plain text, so it is split
        // as it is.
        fun blokk(szoveg: String?, rendez: Int, html: Boolean = true) {
            if (!szoveg.isNullOrEmpty()) for (s in (if (html) htmlszoveg.szovegbe(szoveg).first else szoveg).lines()) sorok.add(Pair(rendez, s))
        }
        blokk(p.fejlec, p.fejlecrendez)
        blokk(p.fejlec2, p.fejlec2rendez)
        for (tt in p.fizetgrid?.termekek ?: listOf()) {
            // Menu items are skipped, so only ordinary items and menu header rows print. Each
            // prints as quantity x name and the line total, rounded away from zero.
            if (tt.menu_id != null && tt.menu_id != tt.rendelesid) continue
            sorok.add(Pair(0, prior_sz(tt.termekdarab) + " x " + tt.termeknev_teljes + " " +
                    globals.szamformaz(Math.Round(tt.termekarmod * tt.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero))))
        }
        val szerviz = p.szervizdij_ertek ?: 0.0
        // The service line shows the name, the percentage and the amount. It is printed only when
        // the fee is non-zero.
        if (szerviz != 0.0) sorok.add(Pair(0, (App.beallitasok?.ertek("szernev") ?: "") + " " + prior_sz(p.szervizszazalek) + "%: " + globals.szamformaz(szerviz)))
        // One line is printed per non-service VAT entry, using afanev, or the formatted rate when
        // the name is null.
        for (a in p.afalist ?: mutableListOf()) if (a.szervizdije == 0) sorok.add(Pair(0, (a.afanev ?: prior_sz(a.afa_ertek)) + ": " + globals.szamformaz(a.brutto)))
        if (p.kerekiteszosszeg != 0.0) sorok.add(Pair(0, App.szava("Kerekítés:") + " " + globals.szamformaz(p.kerekiteszosszeg)))
        sorok.add(Pair(0, App.szava("Fizetendő:") + " " + globals.szamformaz(p.szamlaosszeg) + App.alappenznem))
        blokk(p.fizetoeszkozok, 0, false)
        blokk(p.szamlainfo, p.szamlainforendez)
        blokk(p.lablec, p.lablecrendez)
        return nemadougyi("prlogs", sorok, null)
    }

    /** Nem adóügyi bizonylat; a 2-es rendezésű sorok középre kerülnek. */
    internal fun nemadougyi(mappa: String, sorok: List<Pair<Int, String>>, cim: String?): prioreladasvalasztype {
        val t = priorcashkozos.tab
        val p = StringBuilder("nyomtatas")
        // Each sor line holds an alignment field, then the text without accents. The field holds
        // prior_kozeprerendez for code 2 and is empty otherwise, so codes 0 and 3 print alike
        // here.
        for ((rendez, s) in sorok) p.append("\nsor").append(t).append(if (rendez == 2) prior_kozeprerendez.toString() else "").append(t).append(prior_ekezettorles(s))
        var v: prioreladasvalasztype
        // Resends the whole command while it fails and the operator chooses retry (ujra 1). A
        // declined question, or one that cannot be asked, ends the loop with the failed result.
        do v = kuld(mappa, "nyomtatas", p.toString(), null, cim) while (v.siker != 1 && v.ujra == 1)
        return v
    }

    /**
     * Elküldi a parancsot; hibánál "Újra/Mégsem" kérdés (ujra = a válasz), eladásnál PenztarGepHiba napló
     * (field2 = a válasz). A stornó siker=2-t ad, ha a nyugta nincs a gépen vagy már sztornózták (F081, F082).
     */
    private fun kuld(mappa: String, parancs: String, szoveg: String, szamlakid: Long?, cim: String? = null): prioreladasvalasztype {
        val v = prioreladasvalasztype()
        try {
            // The driver exchange is logged into the mappa folder through priorcashkozos.naplo.
            // cim, when given, is passed on to kuldes together with the encoded command.
            val valasz = priorvalasz.feldolgoz(priorcashkozos.kuldes(vegpont, "Command=" + prior_urlencode(szoveg), idokorlat, cim) { priorcashkozos.naplo(mappa, it) })
            val kod = valasz.errorCode?.trim() ?: ""
            // Only error code "0" counts as success, and a missing code is treated as an error.
            // The receipt number is read for this command kind and trimmed, and is empty when
            // absent.
            if (kod == "0") {
                v.siker = 1
                v.transzam = valasz.receiptno(parancs)?.trim() ?: ""
                return v
            }
            val allapot = valasz.status?.trim() ?: ""
            // Texts are cached only when both the code and the status are present.
            if (kod != "" && allapot != "") hibamentes(kod, allapot)
            // This returns before the retry question and before any logging, so the caller gets
            // siker 2 and the error text without ujra being set here.
            if (parancs == "storno" && (kod == "F081" || kod == "F082")) {
                v.siker = 2
                v.hiba = priorcashkozos.hibaszoveg(valasz)
                return v
            }
            v.hiba = priorcashkozos.hibaszoveg(valasz)
        } catch (ex: Exception) {
            v.hiba = priorcashkozos.kivetelszoveg(ex)
        }
        // Every other failure reaches this point, including exceptions from sending or parsing. It
        // is logged, then the operator is asked, which blocks this thread until an answer arrives.
        globals.hiba("priorcash $parancs: ${v.hiba}")
        v.ujra = prior_ujramegsem(App.szava("Pénztárgép hiba") + ":\n" + v.hiba)
        // Only sales get a PenztarGepHiba row, with the error text cut to 250 characters. field2
        // holds the operator's answer. maradekkiutes later picks up rows whose field2 is "0",
        // which also covers cases where no window was open or the call came from the UI thread.
        if (parancs == "eladas") {
            try {
                val log = fruitlogtype()
                log.tipus = "PenztarGepHiba"
                log.hivatkozas_id = szamlakid
                log.field1 = v.hiba.prior_subs(250)
                log.field2 = v.ujra.toString()
                App.fruigloginsert(log, adatbazis.kapcsolat())
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
        }
        return v
    }
}

/**
 * Marker written into the alignment field of a sor line for centred text.
 */
private val prior_kozeprerendez = 'B'

/**
 * Every number in a command goes through this one formatter, so amounts, quantities and rates
 * share one format.
 */
private fun prior_sz(x: Double): String
{
	return hu.ixsavan.ixsavan.tableload.Math.ToString(x)
}

/**
 * Returns at most the first hossz characters. Shorter strings come back unchanged.
 */
private fun String.prior_subs(hossz: Int): String
{
	return if (this.length >= hossz) this.substring(0, hossz) else this
}

/**
 * Maps the Hungarian accented vowels to plain letters, so "Kávé ő" becomes "Kave o". All other
 * characters pass through, so any other non-ASCII text is sent as it is.
 */
private fun prior_ekezettorles(str0: String): String
{
    var str = str0
	try
	{
    str = str.replace('á', 'a')
    str = str.replace('é', 'e')
    str = str.replace('ó', 'o')
    str = str.replace('ö', 'o')
    str = str.replace('ő', 'o')
    str = str.replace('í', 'i')
    str = str.replace('ű', 'u')
    str = str.replace('ú', 'u')
    str = str.replace('ü', 'u')
    str = str.replace('Á', 'A')
    str = str.replace('É', 'E')
    str = str.replace('Ó', 'O')
    str = str.replace('Ö', 'O')
    str = str.replace('Ő', 'O')
    str = str.replace('Í', 'I')
    str = str.replace('Ű', 'U')
    str = str.replace('Ú', 'U')
    str = str.replace('Ü', 'U')
	}
	catch(ex: java.lang.Exception)
	{
		globals.hiba(ex.message + globals.stacktrace(ex))
	}
    return str
}

/**
 * An encoding failure yields an empty string, so the command would go out as an empty Command=
 * field.
 */
private fun prior_urlencode(str: String): String
{
	return priorcash.UrlEncode(str) ?: ""
}

/**
 * Merges payments by penznem, summing the amounts. The first entry for a means supplies its rate
 * and names. Example: cash 1000, card 2000, cash 500 gives cash 1500, card 2000. Only newly built
 * objects are changed, so the input lists stay intact. On an exception the part merged so far is
 * returned.
 */
private fun prior_fizetesosszegzes(fizetoeszkozok: List<fizetestype>, borravalo: List<fizetestype>?, kellborravalo: Boolean): List<fizetestype>
{
    var fizetesosszegzes = mutableListOf<fizetestype>()
	try
	{
    //megnezem, hogy mely valutanemek merulnek fel
    val size = fizetoeszkozok.size
    for (i in 0 until size)
    {
        // megnezem, hogy a penznem mar hozza van e adva a fizetesosszegzes tombhöz
        var megvan = 0
        val size1 = fizetesosszegzes.size
        for (j in 0 until size1)
        {
            if (fizetoeszkozok[i].penznem == fizetesosszegzes[j].penznem)
            {
                megvan = 1
                fizetesosszegzes[j].osszeg = fizetesosszegzes[j].osszeg + fizetoeszkozok[i].osszeg
            }
        }
        if (megvan == 0)
        {
            // ha nincs, akkor hozza kell adni
            val ujfizetes = fizetestype()
			ujfizetes.osszeg = fizetoeszkozok[i].osszeg
            ujfizetes.penznem = fizetoeszkozok[i].penznem
            ujfizetes.arfolyam = fizetoeszkozok[i].arfolyam
            ujfizetes.hosszunev = fizetoeszkozok[i].hosszunev
            ujfizetes.rovidnev = fizetoeszkozok[i].rovidnev
            fizetesosszegzes.add(ujfizetes)
        }
    }
	// Tips are merged the same way, but only when kellborravalo is true. A tip in a means not yet
	// present adds a new entry.
	if (kellborravalo && borravalo != null && !borravalo.isEmpty())
    {
        // ha kell borravalót feltüntetni a nyugtán, akkor hozzá kell adni a fizetésekhez
        val size1 = borravalo.size
        for (i in 0 until size1)
        {
            // megnezem, hogy valamelyik fizetto eszkoz egyenlo e a borravalo fizetesevel
            var megvan = 0
            val size2 = fizetesosszegzes.size
            for (j in 0 until size2)
            {
                if (borravalo[i].penznem == fizetesosszegzes[j].penznem)
                {
                    megvan = 1
                    fizetesosszegzes[j].osszeg = fizetesosszegzes[j].osszeg + borravalo[i].osszeg
                }
            }
            if (megvan == 0)
            {
                // ha nincs, akkor hozza kell adni a fizetesosszegzes tombhöz
                val ujfizetes = fizetestype()
                ujfizetes.osszeg = borravalo[i].osszeg
                ujfizetes.penznem = borravalo[i].penznem
                ujfizetes.arfolyam = borravalo[i].arfolyam
                ujfizetes.hosszunev = borravalo[i].hosszunev
                ujfizetes.rovidnev = borravalo[i].rovidnev
                fizetesosszegzes.add(ujfizetes)
            }
        }
    }
	}
	catch(ex: java.lang.Exception)
	{
		globals.hiba(ex.message + globals.stacktrace(ex))
	}
    return fizetesosszegzes
}

/**
 * Looks up the means by id. leadoba 1 gives (0, P) and 0 gives (1, N); any other value, or no row,
 * keeps the passed defaults. A two-character adoparos1 starting with u, o or f in either case then
 * replaces the letter code with itself. If several rows match, the last one decides.
 */
private fun prior_fizetoeszkozkod(penznem: Long, alappenznem: Int, alappenznem5: String): Pair<Int, String>
{
    var kod = alappenznem
    var kod5 = alappenznem5
    val DB2 = adatbazis.kapcsolat()
    val sqll = "SELECT IFNULL(leadoba, 0) as leadoba, IFNULL(adoparos1, '') as adoparos1 FROM fizetoeszkoz WHERE fizetoeszkozid = '$penznem'"
    adatbazis.ExecuteReader(DB2, sqll).use { sqlr ->

        // a fizetoeszkoz leadoba es adoparos1 mezoje alapjan allitom be a kodokat
        while (sqlr.moveToNext())
        {
            val leadoba = adatbazis.mezo(sqlr, "leadoba")
            if (leadoba == "1" || leadoba == "0")
            {
				if (leadoba == "1")
				{
					kod = 0
					kod5 = "P"
				}
				else
				{
					kod = 1
					kod5 = "N"
				}

                val adoparos1 = adatbazis.mezo(sqlr, "adoparos1")
                if (adoparos1 != "" && adoparos1.length == 2 && adoparos1.prior_subs(1).lowercase() == "u")
                {
                    kod5 = adoparos1
                }
                if (adoparos1 != "" && adoparos1.length == 2 && adoparos1.prior_subs(1).lowercase() == "o")
                {
                    kod5 = adoparos1
                }
                if (adoparos1 != "" && adoparos1.length == 2 && adoparos1.prior_subs(1).lowercase() == "f")
                {
                    kod5 = adoparos1
                }
            }
        }
    }
    return Pair(kod, kod5)
}

/**
 * Prefers the front FruitForm while it is neither finishing nor destroyed. Otherwise it takes the
 * first of App.termekform, hazhozform, asztalform and adminform that is not finishing. Returns
 * null when none qualifies.
 */
private fun prior_aktablak(): Activity?
{
    val form = FruitForm.elol
    if (form != null && !form.isFinishing && !form.isDestroyed)
        return form
    val lista: List<Activity?> = listOf(App.termekform, App.hazhozform, App.asztalform, App.adminform)
    for (a in lista)
    {
        if (a != null && !a.isFinishing)
            return a
    }
    return null
}

/**
 * Returns the operator's answer to the retry/cancel dialog. It returns 0 when there is no window,
 * when called on the main thread (blocking the UI thread would stop the dialog being handled),
 * when the window starts finishing during the wait, or on an exception.
 */
private fun prior_ujramegsem(szoveg: String): Int
{
	try
	{
    val ablak = prior_aktablak() ?: run {
        globals.hiba("uzenet (nincs ablak): $szoveg"); return 0
    }
    if (Looper.myLooper() == Looper.getMainLooper())
    {
        globals.hiba("priorcash: a kérdés a felület szálán nem várható meg: $szoveg")
        return 0
    }
    // The callback stores the answer and releases the latch. Polling every 500 ms lets the wait
    // end when the window closes instead of hanging forever.
    val latch = CountDownLatch(1)
    var v = 0
	App.uzenet(ablak, szoveg, msgtipus.UjraMegsem) {
    	valasz ->
			v = valasz; latch.countDown()
		}
    while (!latch.await(500, TimeUnit.MILLISECONDS))
    {
        if (ablak.isFinishing) return 0    // ha az ablak bezarul, nem varok tovabb a valaszra
    }
    return v
	}
	catch (ex: java.lang.Exception)
	{
		globals.hiba(ex.message + globals.stacktrace(ex))
	}
    return 0
}

private val prior_repoharvisszapriortranszam: String
    get() = ""

private val prior_repoharvisszapriordatum: String
    get() = ""

/**
 * Copies the guest fields and the item references into a new termekgridtype. The items themselves
 * are shared, so later changes to them, such as to szervizdijment, show through the original grid.
 */
private fun prior_termekgridmasol(alap: termekgridtype_alap): termekgridtype
{
    val uj = termekgridtype()
	uj.vendeg_idx = alap.vendeg_idx
	uj.vendegar = alap.vendegar
	uj.vendegkedvezmeny = alap.vendegkedvezmeny
	uj.vendegszervizdij = alap.vendegszervizdij
    uj.termekek.clear()
	for (item in alap.termekek)
    {
        uj.termekek.add(item)
    }
    return uj
}

/**
 * Prints a bill as a non-fiscal slip. It computes the service fee per item, loads the location's
 * texts and layout, builds the payment and tip text, fills printparameters and passes them to
 * szamlanyomtato. egyebinfo must be a kaszinovendegtipus; otherwise the cast throws and the catch
 * returns a result without success. Only the success flag of the returned object is set here.
 */
fun priorcash.eladasbol_szamlanyomtatas(fizetgrid_alap: termekgridtype_alap, fizetoeszkozok: List<fizetestype>?,
                                        afalist: List<afabonttype>, szamlaosszeg: Double, rendelesszam: String?,
                                        kerekites: Double, futardijbrutto: Double, asztal: String, maradekkiutes: Int,
                                        borravalo: List<fizetestype>?, van_ugyfel_fizetes_pont: Double = 0.0,
                                        tranzakcioadatok: vivovalasz?, visszajaro: Int, szamlakid : Long?, egyebinfo: Any?): prioreladasvalasztype {
    var valasz = prioreladasvalasztype()
    try {
        // A grid that already is a termekgridtype is used directly, otherwise it is copied. Either
        // way the items are the caller's own objects, and their szervizdijment is overwritten
        // below.
        var fizetgrid = fizetgrid_alap as? termekgridtype ?: prior_termekgridmasol(fizetgrid_alap)
        var szervizdij_total = 0.0
        var osszeg_total = 0.0
        var egyebinfo_rat = (egyebinfo as kaszinovendegtipus)
        val aktszerviz = egyebinfo_rat.aktszerviz
        val beall = App.beallitasok

        val menuarany = globals.getmenuarany(fizetgrid.termekek)
        var hazhozszallitas = 0

        for (j in fizetgrid.termekek.indices) {
            var tj = fizetgrid.termekek[j] as termekgridtyp_alap
            if (tj.menu_id == null) {
                // An item bears service fee when its price is above 0, its termekszerviz is 0, and
                // either elvitelszerviz is not "1" or the item is not elviteles. forditottszerviz
                // 0, or 2 with aktivelvitel 1, takes the percentage of the rounded line total; any
                // other case takes the rounded gross with the fee minus the rounded line total.
                // Example with alappenzkerek 0, an item of 333 at 10%: the first way gives 33.3,
                // the second 366 − 333 = 33.
                if (tj.termekarmod > 0 && tj.termekszerviz == 0 && ((beall?.ertek("elvitelszerviz") ?: "") != "1" || ((beall?.ertek("elvitelszerviz") ?: "") == "1" && tj.elviteles == 0))) {
                    if (aktszerviz != 0.0) {
                        if ((beall?.forditottszerviz ?: 0) == 0) {
                            szervizdij_total += (Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero) * aktszerviz) / 100
                            tj.szervizdijment = (Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero) * aktszerviz) / 100
                        } else if ((beall?.forditottszerviz ?: 0) == 2 && egyebinfo_rat.aktivelvitel == 1) {
                            szervizdij_total += (Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero) * aktszerviz) / 100
                            tj.szervizdijment = (Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero) * aktszerviz) / 100
                        } else {
                            var teljesar_eredeti = Math.Round(tj.termekarmod * tj.termekdarab * (1 + aktszerviz / 100), App.alappenzkerek, MidpointRounding.AwayFromZero)
                            var jelenlegi = Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero)
                            szervizdij_total += teljesar_eredeti - jelenlegi
                            tj.szervizdijment = teljesar_eredeti - jelenlegi
                        }
                    }
                }

                if (tj.termekarmod > 0 && tj.kapkedvez == 1) {
                    osszeg_total += Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero)
                }
            }
            else if (tj.menu_id == tj.rendelesid) {
                var menuszervizdij = 0.0
                // The header's own fee is zeroed and spread over its menu items instead, so the
                // balancing pass below does not count it twice.
                tj.szervizdijment = 0.0
                if (tj.termekarmod > 0 && tj.termekszerviz == 0 && ((beall?.ertek("elvitelszerviz")
                        ?: "") != "1" || ((beall?.ertek("elvitelszerviz")
                        ?: "") == "1" && tj.elviteles == 0))
                ) {
                    if (aktszerviz != 0.0) {
                        if ((beall?.forditottszerviz ?: 0) == 0) {
                            szervizdij_total += (Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero) * aktszerviz) / 100
                            menuszervizdij = (Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero) * aktszerviz) / 100
                        } else if ((beall?.forditottszerviz ?: 0) == 2 && egyebinfo_rat.aktivelvitel == 1) {
                            szervizdij_total += (Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero) * aktszerviz) / 100
                            menuszervizdij = (Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero) * aktszerviz) / 100
                        } else {
                            var teljesar_eredeti = Math.Round(tj.termekarmod * tj.termekdarab * (1 + aktszerviz / 100), App.alappenzkerek, MidpointRounding.AwayFromZero)
                            var jelenlegi = Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero)
                            szervizdij_total += teljesar_eredeti - jelenlegi
                            menuszervizdij = teljesar_eredeti - jelenlegi
                        }
                    }
                }
                if (tj.termekarmod > 0 && tj.kapkedvez == 1) {
                    osszeg_total += Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero)
                }

                //A menü szervizdíját szétosztja a menü tételei között
                for (l in menuarany.indices) {
                    if (menuarany[l].menuid == tj.menu_id) {
                        for (k in fizetgrid.termekek.indices) {
                            if (k != j) {
                                var tk = fizetgrid.termekek[k] as termekgridtyp_alap
                                if (tk.menu_id != null && tk.menu_id == tj.menu_id) {
                                    if (k == menuarany[l].utolsoelem) {
                                        tk.szervizdijment = Math.Round((menuszervizdij - menuarany[l].menuarelkoltve), 2)
                                    } else {
                                        val aktmenutetelar = if (tk.termekarmod == 0.0) 0.000001 else tk.termekarmod
                                        val aktmenuszervizdij = Math.Round((menuszervizdij * aktmenutetelar) / menuarany[l].menuteljesar, App.alappenzkerek)
                                        menuarany[l].menuarelkoltve += aktmenuszervizdij
                                        tk.szervizdijment = aktmenuszervizdij
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }

        //A kerekítési eltérést az utolsó szervizdíjas tételre teszi
        if (szervizdij_total > 0) {
            szervizdij_total = Math.Round(szervizdij_total, App.alappenzkerek, MidpointRounding.AwayFromZero)
            var szervizdijkiosztva = 0.0
            var utolsoszerviz = -1
            for (i in fizetgrid.termekek.indices) {
                if ((fizetgrid.termekek[i] as termekgridtyp_alap).szervizdijment != 0.0) {
                    utolsoszerviz = i
                    szervizdijkiosztva += (fizetgrid.termekek[i] as termekgridtyp_alap).szervizdijment
                }
            }
            //Ha eltérnek a számolt adatok
            if (szervizdijkiosztva != szervizdij_total) {
                if (abs(szervizdij_total - szervizdijkiosztva) < 5.0) {
                    (fizetgrid.termekek[utolsoszerviz] as termekgridtyp_alap).szervizdijment += szervizdij_total - szervizdijkiosztva
                }
            }
        }

        var fejlec = ""
        var fejlec2 = ""
        var szamlainfo = ""
        var lablec = ""
        // Default layout used when the location row or its layout field is missing: first line holds one alignment
        // digit per header block, third line holds currency highlight flags.
        var szamlarendez = listOf<String>("2222", "16,16,16,16")
        var szamlalogo = ""
        val DB = adatbazis.kapcsolat()

        // VAT entries without a name take it from the afa table, which changes the caller's
        // afalist objects. An entry with afaid 0 keeps a null name, so szamlanyomtato prints its
        // rate instead.
        for (i in afalist.indices) {
            if (afalist[i].afanev == null && afalist[i].afaid != 0L) {
                var sqll = "SELECT afa_nev FROM afa WHERE afaid =  ${afalist[i].afaid}"
                adatbazis.ExecuteReader(DB, sqll).use {
                    while (it.moveToNext()) {
                        afalist[i].afanev = App.ekezetconvert(adatbazis.mezo(it, "afa_nev"))
                    }
                }
            }
        }
        // Reads the texts for the current App.helyszin. With no row, all four blocks stay empty
        // and the default layout applies. A failure reading the logo is ignored.
        var sqll = "SELECT logo,  IFNULL(fejlec, '') as fejlec,  IFNULL(fejlec2, '') as fejlec2,  IFNULL(lablec, '') as lablec,  IFNULL(szamlainfo, '') as szamlainfo,  IFNULL(szamlarendez, '') as szamlarendez  FROM helyszin WHERE helyszinid = " + App.helyszin
        adatbazis.ExecuteReader(DB, sqll).use {
            if (it.moveToFirst()) {
                try {
                    szamlalogo = adatbazis.mezo(it, "logo")
                } catch(ex: Exception) {
                }

                // A non-empty szamlarendez replaces the default layout with its newline-separated
                // lines.
                val fejlec1 = adatbazis.mezo(it, "fejlec")
                val fejlec21 = adatbazis.mezo(it, "fejlec2")
                val szamlainfo1 = adatbazis.mezo(it, "szamlainfo")
                val lablec1 = adatbazis.mezo(it, "lablec")
                (adatbazis.mezo(it, "szamlarendez")).let { r -> if (r != "") szamlarendez = r.split('\n') }

                //Szoveg kicserelese
                if (fizetoeszkozok == null) {
                    // With no payment list, szamlakepcsere gets null amounts; otherwise it gets
                    // the bill total.
                    fejlec = globals.szamlakepcsere(fejlec1, egyebinfo_rat.asztalnev, null, szamlakid, egyebinfo_rat.asztalrendelesid, null, null, 0, 0.0, DB)
                    fejlec2 = globals.szamlakepcsere(fejlec21, egyebinfo_rat.asztalnev, null, szamlakid, egyebinfo_rat.asztalrendelesid, null, null, 0, 0.0, DB)
                    szamlainfo = globals.szamlakepcsere(szamlainfo1, egyebinfo_rat.asztalnev, null, szamlakid, egyebinfo_rat.asztalrendelesid, null, null, 0, 0.0, DB)
                    lablec = globals.szamlakepcsere(lablec1, egyebinfo_rat.asztalnev, null, szamlakid, egyebinfo_rat.asztalrendelesid, null, null, 0, 0.0, DB)
                } else {
                    fejlec = globals.szamlakepcsere(fejlec1, egyebinfo_rat.asztalnev, null, szamlakid, egyebinfo_rat.asztalrendelesid, szamlaosszeg, 0.0, 0, 0.0, DB)
                    fejlec2 = globals.szamlakepcsere(fejlec21, egyebinfo_rat.asztalnev, null, szamlakid, egyebinfo_rat.asztalrendelesid, szamlaosszeg, 0.0, 0, 0.0, DB)
                    szamlainfo = globals.szamlakepcsere(szamlainfo1, egyebinfo_rat.asztalnev, null, szamlakid, egyebinfo_rat.asztalrendelesid, szamlaosszeg, 0.0, 0, 0.0, DB)
                    lablec = globals.szamlakepcsere(lablec1, egyebinfo_rat.asztalnev, null, szamlakid, egyebinfo_rat.asztalrendelesid, szamlaosszeg, 0.0, 0, 0.0, DB)
                }
            }
        }
        val eladaspenznem = beall?.ertek("szamla_penznem") ?: ""
        var rsz_fizetoeszkozok: String = ""
        var sorveg = "\n"

        // The payment text is built only when szamla_penznem is "1" and payments exist. It has a
        // heading, then one indented line per payment with the long name, amount and short name.
        // Payments whose means is not found are left out.
        if (eladaspenznem == "1" && (fizetoeszkozok?.any() ?: false)) {
            rsz_fizetoeszkozok = App.szava("Fizetve:") + "\n"
            for (i in fizetoeszkozok!!.indices) {
                val sqll = "SELECT hosszunev, rovidnev FROM fizetoeszkoz WHERE fizetoeszkozid = '" + fizetoeszkozok[i].penznem + "'"
                adatbazis.ExecuteReader(DB, sqll).use {
                    if (it.moveToFirst()) {
                        val hosszunev = App.ekezetconvert(adatbazis.mezo(it, "hosszunev"))
                        val penzuj = globals.szamformaz(fizetoeszkozok[i].osszeg)
                        val rovid = App.ekezetconvert(adatbazis.mezo(it, "rovidnev"))
                        rsz_fizetoeszkozok += "   " + hosszunev + ": " + penzuj + " " + rovid + sorveg
                    }
                }
            }
        }

        val eladasbor = beall?.ertek("szamla_bor") ?: ""
        // Tips are listed only when szamla_bor is "1". The heading is Borravaló when visszajaro is
        // 0 and Visszajáró otherwise. A tip in means 3 is shown under means 0, converted by its
        // rate and rounded half-to-even to a whole number. Other tips show their own amount.
        if (eladasbor == "1" && (borravalo?.any() ?: false)) {
            if (visszajaro == 0) {
                val busszs = "Borravaló:"
                rsz_fizetoeszkozok += App.szava(busszs) + "\n"
            } else {
                val busszs = "Visszajáró:"
                rsz_fizetoeszkozok += App.szava(busszs) + "\n"
            }

            for (i in borravalo!!.indices) {
                if (borravalo[i].penznem == 3L) {
                    val sqll = "SELECT hosszunev, rovidnev FROM fizetoeszkoz WHERE fizetoeszkozid = '0'"
                    adatbazis.ExecuteReader(DB, sqll).use {
                        if (it.moveToFirst()) {

                            val hosszunev = App.ekezetconvert(adatbazis.mezo(it, "hosszunev"))
                            val penzuj = globals.szamformaz(Math.Round(borravalo[i].osszeg * borravalo[i].arfolyam, 0, MidpointRounding.ToEven))
                            val rovid = App.ekezetconvert(adatbazis.mezo(it, "rovidnev"))
                            rsz_fizetoeszkozok += "   " + hosszunev + ": " + penzuj + " " + rovid + sorveg
                        }
                    }
                } else {
                    val sqll = "SELECT hosszunev, rovidnev FROM fizetoeszkoz WHERE fizetoeszkozid = '" + borravalo[i].penznem + "'"
                    adatbazis.ExecuteReader(DB, sqll).use {
                        if (it.moveToFirst()) {
                            val hosszunev = App.ekezetconvert(adatbazis.mezo(it, "hosszunev"))
                            val penzuj = globals.szamformaz(borravalo[i].osszeg)
                            val rovid = App.ekezetconvert(adatbazis.mezo(it, "rovidnev"))
                            rsz_fizetoeszkozok += "   " + hosszunev + ": " + penzuj + " " + rovid + sorveg
                        }
                    }
                }
            }
        }

        // Total of the tips in rate-converted value, summed whether or not they are listed.
        var borraosszeg = 0.0
        borravalo?.forEach {
            borraosszeg += (it.osszeg * it.arfolyam)
        }

        var ujparam = printparameters()
        ujparam.szervizdij_ertek = szervizdij_total
        ujparam.visszajaro = visszajaro
        ujparam.szamlaosszeg = szamlaosszeg
        ujparam.asztalrendelesid = egyebinfo_rat.asztalrendelesid
        ujparam.asztal_id = egyebinfo_rat.asztalid
        ujparam.fejlec = fejlec
        ujparam.repoharqrkod = ""
        ujparam.fejlec2 = fejlec2
        ujparam.lablec = lablec
        ujparam.logo = szamlalogo
        ujparam.vanhotel = 0
        ujparam.hazhozszallitas = hazhozszallitas
        ujparam.borravalo = borraosszeg
        ujparam.fizetoeszkozok = rsz_fizetoeszkozok
        ujparam.szamlainfo = szamlainfo
        ujparam.kerekiteszosszeg = kerekites
        // Block alignment comes from the characters of the layout's first line: position 0 is the
        // header, 1 the second header, 2 the info and 3 the footer. A '2' or '3' sets that code;
        // any other character keeps the printparameters value. A position is read only for a
        // non-empty block, and a line too short for it throws into the catch.
        if (fejlec != "") {
            if (szamlarendez[0][0] == '2') {
                ujparam.fejlecrendez = 2
            } else if (szamlarendez[0][0] == '3') {
                ujparam.fejlecrendez = 3
            }
        }
        if (fejlec2 != "") {
            if (szamlarendez[0][1] == '2') {
                ujparam.fejlec2rendez = 2
            } else if (szamlarendez[0][1] == '3') {
                ujparam.fejlec2rendez = 3
            }
        }
        if (szamlainfo != "") {
            if (szamlarendez[0][2] == '2') {
                ujparam.szamlainforendez = 2
            } else if (szamlarendez[0][2] == '3') {
                ujparam.szamlainforendez = 3
            }
        }
        if (lablec != "") {
            if (szamlarendez[0][3] == '2') {
                ujparam.lablecrendez = 2
            } else if (szamlarendez[0][3] == '3') {
                ujparam.lablecrendez = 3
            }
        }
        ujparam.jalvelia = ""
        ujparam.foodora_rsz_dij = 0.0
        ujparam.foodora_kedvezmeny = 0.0
        ujparam.margo = 0
        ujparam.eleje_sor_szam = 0
        ujparam.vege_sor_szam = 0
        ujparam.aktnyelv = 0
        ujparam.fizetgrid = fizetgrid
        ujparam.afalist = afalist.toMutableList()
        ujparam.extraszoveg = ""
        ujparam.szervizszazalek = egyebinfo_rat.aktszerviz
        // The third layout line, when present, is a comma list of flags. A first flag of "1" sets
        // forintkiemel to 2, and a second flag of "1" sets eurokiemel to 2.
        if (szamlarendez.count() >= 3) {
            val penznemkiemel = szamlarendez[2].split(',')
            if (penznemkiemel.isNotEmpty() && penznemkiemel[0] == "1") {
                ujparam.forintkiemel = 2
            }

            if (penznemkiemel.count() > 1 && penznemkiemel[1] == "1") {
                ujparam.eurokiemel = 2
            }
        }
        val nyomtatas = priorcash.szamlanyomtato(ujparam)
        // Success is set only when the print call reports success; any failure is logged
        // and the empty response is returned.
        if (nyomtatas.siker == 1) valasz.siker = 1
    } catch (ex: Exception) {
        globals.hiba(ex.message + globals.stacktrace(ex))
    }
    return valasz
}

// Closes the orders left open after a cash-register failure: gathers them, builds the
// payment and VAT lists, balances the rounding and records the sale on the register.
fun priorcash.maradekkiutes(): prioreladasvalasztype? {
    // Clearing the customer data keeps the collective sale free of a vevo line, because eladas
    // adds one whenever a tax number is set.
    priorszamlaadatok.adoszam = ""
    priorszamlaadatok.nev = ""
    priorszamlaadatok.varos = ""
    priorszamlaadatok.utca = ""
    priorszamlaadatok.hazszam = ""
    priorszamlaadatok.ira = ""
    priorszamlaadatok.megjegyzes = ""
    var prvalasz: prioreladasvalasztype? = null
    try {
        val db: SQLiteDatabase = adatbazis.kapcsolat()
        try {
            val lezarandoak = ArrayList<Long>()
            var oszeslezar: String = ""
            val beall = App.beallitasok

            // Candidates are orders of the current workday whose sale failed with a PenztarGepHiba
            // row answered 0. They must have no transaction number yet and no void. The ids are
            // parsed through Double, so both "12" and "12.0" are accepted, and are joined into a
            // comma list for the IN clauses below.
            val sqll = "SELECT distinct sz_asztal_rendeles_id FROM fruitlog  JOIN rendeles_szamlak ON sz_asztal_rendeles_id = asztal_rendeles_id  WHERE fruitlog.munkanap_id = '" + App.aktmunkanap + "' AND tipus = 'PenztarGepHiba' AND FIELD2 = '0' AND rendeles_szamlak.prior_tranzakcioszam IS NULL AND sstorno_id IS null "
            adatbazis.ExecuteReader(db, sqll).use { sqlr ->
                while (sqlr.moveToNext()) {
                    val id = adatbazis.mezo(sqlr, "sz_asztal_rendeles_id")
                    lezarandoak.add(id.toDouble().toLong())
                    if (oszeslezar.equals("")) {
                        oszeslezar = id
                    } else {
                        oszeslezar += "," + id
                    }
                }
            }

            val afalist: ArrayList<afabonttype> = ArrayList()
            val fizetoeszkozok: ArrayList<fizetestype> = ArrayList()
            val fizetoeszkozok2: ArrayList<fizetestype> = ArrayList()
            val fizetgrid = termekgridtype()
            var szamlaosszeg = 0.0

            // The day is opened first, and its result is not checked.
            if (!oszeslezar.equals("")) {
                val euroar = App.euroar
                if (euroar != null) {
                    napnyitas(0.0, euroar)
                } else {
                    napnyitas(0.0, 0.0)
                }
                // Payments of those orders are summed per means and rate, with a missing rate
                // counted as 1. Amounts at rate 1 are rounded like the base currency; other rates
                // round to 2 decimals.
                var sqll2 = "SELECT SUM(rendeles_kifizetes.rendkifiz_osszeg) AS osszeg, IFNULL(arfolyam, 1) AS arfolyam, penznem FROM rendeles_kifizetes  JOIN asztal_rendeles ON asztalrendelesid = asztal_rendeles_id  LEFT JOIN munkanap_arfolyam ON munkanap_arfolyam.fizetoeszkoz_id = penznem  AND munkanap_arfolyam.munkanap_id = asztal_rendeles.munkanap_id  WHERE asztal_rendeles.munkanap_id = '" + App.aktmunkanap + "' AND astorno_id IS NULL AND asztalrendelesid IN (" + oszeslezar + ")  GROUP BY penznem, arfolyam"
                adatbazis.ExecuteReader(db, sqll2).use { sqlr2 ->
                    while (sqlr2.moveToNext()) {
                        val ujfizetes = fizetestype()
                        ujfizetes.arfolyam = adatbazis.mezo(sqlr2, "arfolyam").toDouble()
                        if (ujfizetes.arfolyam == 1.0) {
                            ujfizetes.osszeg = Math.Round(adatbazis.mezo(sqlr2, "osszeg").toDouble(), App.alappenzkerek)
                        } else {
                            ujfizetes.osszeg = Math.Round(adatbazis.mezo(sqlr2, "osszeg").toDouble(), 2)
                        }
                        ujfizetes.penznem = adatbazis.mezo(sqlr2, "penznem").toDouble().toLong()
                        fizetoeszkozok.add(ujfizetes)
                    }
                }

                // Per VAT rate, sums the rounded product totals and the fees at each order's
                // service percentage. Each positive total becomes a GYÜJTŐ item and a non-service
                // VAT entry, and each positive fee a service VAT entry. szamlaosszeg adds both,
                // including non-positive sums.
                sqll2 = "SELECT SUM(szerviz) as szerviz, SUM(osszeg) as osszeg, rafaertek  FROM  (SELECT ROUND(IFNULL((rendeles.fizetett_ar * termek_db * IFNULL(asztal_rendeles.szervizdij,0 ) / 100 ), 0), " + App.alappenzkerek + ") as szerviz,  ROUND(IFNULL((rendeles.fizetett_ar * termek_db), 0), " + App.alappenzkerek + ") AS osszeg, rendeles.rafaertek FROM rendeles  JOIN asztal_rendeles ON asztalrendelesid = asztal_rendeles_id  WHERE munkanap_id = '" + App.aktmunkanap + "' AND storno_id IS NULL AND fizetve IS NOT NULL AND astorno_id IS NULL AND asztalrendelesid IN (" + oszeslezar + ")) t   GROUP BY rafaertek"
                adatbazis.ExecuteReader(db, sqll2).use { sqlr2 ->
                    while (sqlr2.moveToNext()) {
                        val osszeg = adatbazis.mezo(sqlr2, "osszeg").toDouble()
                        val szerviz = adatbazis.mezo(sqlr2, "szerviz").toDouble()
                        val afaertek = adatbazis.mezo(sqlr2, "rafaertek").toDouble()
                        szamlaosszeg += Math.Round(osszeg, App.alappenzkerek)
                        szamlaosszeg += Math.Round(szerviz, App.alappenzkerek)
                        if (osszeg > 0) {
                            val ujafa = afabonttype(beall?.ertek("szernev") ?: "")
                            ujafa.szervizdije = 0
                            ujafa.afa_ertek = afaertek
                            ujafa.brutto = Math.Round(osszeg, App.alappenzkerek)
                            afalist.add(ujafa)
                            val ujtermek = termekgridtyp()
                            ujtermek.afa_ertek = afaertek
                            ujtermek.termeknev_teljes = "GYÜJTŐ " + prior_sz(afaertek)
                            ujtermek.termekdarab = 1.0
                            ujtermek.teljesar = Math.Round(osszeg, App.alappenzkerek)
                            ujtermek.termekar = Math.Round(osszeg, App.alappenzkerek)
                            fizetgrid.termekek.add(ujtermek)
                        }
                        if (szerviz > 0) {
                            val ujafa = afabonttype(beall?.ertek("szernev") ?: "")
                            ujafa.szervizdije = 1
                            ujafa.afa_ertek = afaertek
                            ujafa.brutto = Math.Round(szerviz, App.alappenzkerek)
                            afalist.add(ujafa)
                        }
                    }
                }
            }

            // Nothing is sent unless there are VAT entries, payments and items. With no candidates
            // all three are empty and the method returns null.
            var kilep = 0

            if (afalist.size == 0) kilep = 1
            if (fizetoeszkozok.size == 0) kilep = 1
            if (fizetgrid.termekek.size == 0) kilep = 1

            // Each pass balances the payments against the items and tries the sale. It repeats
            // only while the sale fails and the operator asks to retry.
            while (kilep == 0) {
                for (i in 0 until fizetoeszkozok.size) {
                    if (fizetoeszkozok.get(i).penznem == 0L) {
                        fizetoeszkozok.get(i).osszeg = fizetoeszkozok.get(i).osszeg
                        if (fizetoeszkozok.get(i).penznem == 0L) {
                            // Amounts of means 0 are rounded to a multiple of 5: a remainder below
                            // 3 rounds down, otherwise up. Example: 1232 becomes 1230 and 1233
                            // becomes 1235. Once the amount is a multiple of 5, later passes leave
                            // it unchanged.
                            val kerekitesosszeg = if (Math.Round(fizetoeszkozok.get(i).osszeg, App.alappenzkerek) % 5 < 3) -1 * fizetoeszkozok.get(i).osszeg % 5 else 5 - fizetoeszkozok.get(i).osszeg % 5
                            if (fizetoeszkozok.get(i).osszeg % 5 != 0.0) fizetoeszkozok.get(i).osszeg += kerekitesosszeg
                        }
                    }
                }

                // The target is the sum of item prices plus the positive service entries. The paid
                // value is the sum of amount × rate over all payments.
                var totalosszeg = 0.0
                for (i in 0 until fizetgrid.termekek.size) {
                    totalosszeg += fizetgrid.termekek.get(i).termekarmod
                }
                for (i in 0 until afalist.size) {
                    if (afalist.get(i).szervizdije == 1 && afalist.get(i).brutto > 0.0) {
                        totalosszeg += afalist.get(i).brutto
                    }
                }
                var totalosszegek = 0.0
                var csakforint = 1
                for (i in 0 until fizetoeszkozok.size) {
                    totalosszegek += fizetoeszkozok.get(i).osszeg * fizetoeszkozok.get(i).arfolyam
                    if (fizetoeszkozok.get(i).penznem != 0L) {
                        csakforint = 0
                    }
                }
                // When the paid value falls short, the first item priced above the shortfall is
                // lowered by 0.01 per step, for at most 1000 steps. Example: items 10000, paid
                // 9995: 500 steps take termekar down by 5.00. If no item is priced above the
                // shortfall, index 0 is used.
                if (totalosszegek < totalosszeg) {
                    var akttermek = 0
                    var megvan = 0
                    var i = 0
                    while (i < fizetgrid.termekek.size && megvan == 0) {
                        if (fizetgrid.termekek.get(i).termekarmod > totalosszeg - totalosszegek) {
                            megvan = 1
                            akttermek = i
                        }
                        i++
                    }
                    var proba = 0
                    while (totalosszegek < totalosszeg && proba < 1000) {
                        if (fizetgrid.termekek.get(akttermek).termekarmod > 0) {
                            fizetgrid.termekek.get(akttermek).termekar -= 0.01
                            totalosszeg -= 0.01
                        } else break
                        proba++
                    }
                } else if (csakforint == 0 && totalosszegek > totalosszeg) {
                    // When a means other than 0 is present and the paid value exceeds the target,
                    // the first such payment worth more than the excess is reduced by it. For a
                    // foreign rate the excess is converted and the result rounded to 2 decimals,
                    // so an excess of 3 on 25.00 at rate 400 gives 24.99. A payment worth exactly
                    // the excess is removed. Means 0 is not reduced here.
                    var kulonbseg = totalosszegek - totalosszeg
                    var i = 0
                    while (i < fizetoeszkozok.size && kulonbseg > 0.0) {
                        if (fizetoeszkozok.get(i).penznem != 0L && fizetoeszkozok.get(i).osszeg * fizetoeszkozok.get(i).arfolyam > kulonbseg) {
                            if (fizetoeszkozok.get(i).arfolyam == 1.0) {
                                fizetoeszkozok.get(i).osszeg = fizetoeszkozok.get(i).osszeg - kulonbseg
                            } else {
                                fizetoeszkozok.get(i).osszeg = Math.Round(fizetoeszkozok.get(i).osszeg - kulonbseg / fizetoeszkozok.get(i).arfolyam, 2)
                            }
                            kulonbseg = 0.0
                            if (fizetoeszkozok.get(i).osszeg <= 0.0) {
                                fizetoeszkozok.removeAt(i)
                            }
                        } else if (fizetoeszkozok.get(i).penznem != 0L && fizetoeszkozok.get(i).osszeg * fizetoeszkozok.get(i).arfolyam == kulonbseg) {
                            kulonbseg = 0.0
                            fizetoeszkozok.removeAt(i)
                        }
                        i++
                    }
                }
                for (i in 0 until fizetoeszkozok.size) {
                    if (fizetoeszkozok.get(i).penznem != 0L) {
                        fizetoeszkozok2.add(fizetoeszkozok.get(i))
                    }
                }
                for (i in 0 until fizetoeszkozok.size) {
                    if (fizetoeszkozok.get(i).penznem == 0L) {
                        fizetoeszkozok2.add(fizetoeszkozok.get(i))
                    }
                }
                // Sent as a collective sale with maradekkiutes 1 and no order number, rounding,
                // courier fee or tips. szamlakid is null, so a failure here logs a PenztarGepHiba
                // row without a reference.
                prvalasz = eladas(fizetgrid, fizetoeszkozok, afalist, szamlaosszeg, "", 0.0, 0.0, "", 1, ArrayList(), 0.0, null, 0, null, null)
                if (prvalasz.siker == 1) {
                    kilep = 1
                } else if (prvalasz.ujra == 0) {
                    kilep = 1
                }
            }
            // The day is closed whenever there were candidates, whether or not the sale succeeded.
            if (!oszeslezar.equals("")) {
                napzaras()
            }

            if (prvalasz != null && prvalasz.siker == 1 && !oszeslezar.equals("")) {
                // On success every gathered bill gets the transaction number, so these orders no
                // longer match the candidate query. syncfel moves 1 to 2 and 3 to 4 and keeps 2, 4
                // and null. Any other value becomes NULL, since the CASE has no ELSE.
                val sqll3 = "UPDATE rendeles_szamlak SET syncfel =  CASE WHEN syncfel = 2 THEN 2 WHEN syncfel is null  THEN  null WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END, prior_tranzakcioszam = ? WHERE sz_asztal_rendeles_id IN (" + oszeslezar + ")"
                db.transaction {
                    adatbazis.ExecuteNonQuery(db, sqll3, prvalasz.transzam)
                }
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    } catch (ex: Exception) {
        globals.hiba(ex.message + globals.stacktrace(ex))
    }
    // Null when no sale was attempted; otherwise the result of the last attempt.
    return prvalasz;
}

/**
 * The setting's value, or empty when there are no settings or ertek gives null.
 */
private fun settingOrEmpty(beall: FruitBeallitas?, kulcs: String): String = beall?.ertek(kulcs) ?: ""

/** Konyhai blokk a pénztárgép nyomtatóján, nem adóügyi bizonylatként; cim üresen a beállított pénztárgép. */
fun konyhanyomtato.adougyinyomtatas(b: FruitBeallitas, p: printparameters2, cim: String): priorcashblokknyomvisszatype {
    val vissza = priorcashblokknyomvisszatype()
    val sorok = ArrayList<Pair<Int, String>>()
    // The p.margo spaces go before every text line. The blank padding lines added by repeat get no
    // margin.
    val margo = " ".repeat(p.margo)
    // Null or empty fields add no line, and a multi-line field adds one line per text line.
    fun sor(rendez: Int, s: String?) { if (!s.isNullOrEmpty()) for (x in s.lines()) sorok.add(Pair(rendez, margo + x)) }
    repeat(p.eleje_sor_szam) { sorok.add(Pair(0, "")) }
    // The void title and the header are centred with code 2. The delivery fields, items, modifiers
    // and notes are left-aligned.
    if (p.stornoblokk) sor(2, App.szava("Stornó"))
    sor(2, p.fejlec)
    if (p.hazhozszallitas) for (s in listOf(p.woltid, p.hazhoznev, p.hazhozcim, p.hazhoztel, p.hazhozfutar)) sor(0, s)
    // Each item prints as quantity x name packaging, followed by its modifiers and extra modifiers
    // on their own lines.
    for (t in p.termeklista) {
        sor(0, t.darab + " x " + t.nev + " " + t.kiszerelesnev)
        sor(0, t.modositok)
        sor(0, t.extra_modos)
    }
    for (s in listOf(p.hazhozmegj, p.hazhozmegj2, p.hazhozmegj3)) sor(0, s)
    repeat(p.vege_sor_szam) { sorok.add(Pair(0, "")) }
    // An empty cim sends the ticket to the address in the vonalkodpenztarport setting. nemadougyi
    // already retries while the operator asks for it, so a failure here means retry was declined
    // or could not be asked. The full text is then kept in sikertelennyomtatas for the caller.
    if (priorcash.nemadougyi("prlogs", sorok, if (cim == "") b.ertek("vonalkodpenztarport") else cim).siker != 1) {
        vissza.volthiba = 1
        vissza.sikertelennyomtatas = sorok.joinToString("\n") { it.second }
    }
    return vissza
}
