package hu.ixsavan.ixsavan

import android.app.Activity
import android.os.Looper
import hu.ixsavan.ixsavan.tableload.fizetestype
import hu.ixsavan.ixsavan.tableload.termekgridtype_alap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

private val prior_kozeprerendez = 'B'

private fun prior_sz(x: Double): String
{
	return hu.ixsavan.ixsavan.tableload.Math.ToString(x)
}

/**
 * Returns the string itself when it is shorter than hossz, so it never throws for short input.
 */
private fun String.prior_subs(hossz: Int): String
{
	return if (this.length >= hossz) this.substring(0, hossz) else this
}

/**
 * Only Hungarian accented vowels are mapped to plain ASCII; other characters pass through
 * unchanged.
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

private fun prior_urlencode(str: String): String
{
	return priorcash.UrlEncode(str) ?: ""
}

/**
 * Sums payments per currency (penznem), copying rate and names from the first payment of each
 * currency; with kellborravalo, tips are folded into the same totals. Example: 1000 HUF + 500 HUF
 * + 10 EUR gives two rows, 1500 HUF and 10 EUR.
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
 * Returns the fallback codes unchanged when no row matches or leadoba is neither "1" nor "0"; with
 * several rows, the last valid row wins.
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
                // A two-character adoparos1 starting with u, o or f (any case) overrides the P/N
                // code set from leadoba.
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
 * The front form is preferred only if it is neither finishing nor destroyed; the fallback windows
 * are checked in this fixed order and only for isFinishing.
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
 * Asks a retry/cancel question and blocks the calling thread until the user answers; returns 0
 * when there is no window, when called on the UI thread, when the window closes, or on error.
 */
private fun prior_ujramegsem(szoveg: String): Int
{
	try
	{
    val ablak = prior_aktablak() ?: run {
        globals.hiba("uzenet (nincs ablak): $szoveg"); return 0
    }
    // Waiting here on the main thread would deadlock, because the dialog callback that releases
    // the latch needs that same thread.
    if (Looper.myLooper() == Looper.getMainLooper())
    {
        globals.hiba("priorcash: a kérdés a felület szálán nem várható meg: $szoveg")
        return 0
    }
    val latch = CountDownLatch(1)
    var v = 0
	App.uzenet(ablak, szoveg, msgtipus.UjraMegsem) {
    	valasz ->
			v = valasz; latch.countDown()
		}
    // The wait is polled in 500 ms steps so a window closed without answering cannot leave this
    // thread blocked forever.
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
 * Copies guest fields and the product list into a fresh termekgridtype; the list items themselves
 * are shared with the source, not duplicated.
 */
private fun prior_termekgridmasol(alap: termekgridtype_alap): termekgridtype
{
    val uj = termekgridtype()
	uj.vendeg_idx = alap.vendeg_idx
	uj.vendegar = alap.vendegar
	uj.vendegkedvezmeny = alap.vendegkedvezmeny
	uj.vendegszervizdij = alap.vendegszervizdij
    // Clearing first keeps the copy limited to the source's products even if a new grid starts
    // with entries.
    uj.termekek.clear()
	for (item in alap.termekek)
    {
        uj.termekek.add(item)
    }
    return uj
}
