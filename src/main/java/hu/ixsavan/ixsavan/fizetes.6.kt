package hu.ixsavan.ixsavan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.fizetestype

class fizetes(private val f: termekfelutes) {

    private var fizetendoosszeg = 0.0
    private var kerekitesvissza = 0.0
    private var maxosszegkedv = 0.0
    private var sikeresfizetes = 0

    private val fizeteslist = mutableStateListOf<fizetestype>()
    private val fizetendolist = mutableStateListOf<fizetendotype>()

    var elonyugtafut by mutableStateOf(false)

    fun szamla_Click(){
        try{
            // Opens nothing while either invoice window is already open.
            if (prioszamlaablak != null || szamlazzablak != null) return
            if (nagyfizetenabled == false) return
            szamlaadatoktorles()
            var atutalas : Boolean = szamlazz.atutalase(fizeteslist.map{ it.penznem })
            var priori = false
            // The prior invoice dialog is used when the invoicing setting is empty, or when no
            // payment needs a transfer and the prior invoice check agrees.
            if(b.ertek("szamlazzhu") == "" || (!atutalas && priorszamla())) priori = true
            if (!priori) {
                szamlazzablak = szamlazzhuszamla(f, atutalas)
                { w ->
                    szamlazzablak = null
                    if (w == null){
                        return@szamlazzhuszamla
                    }
                    else {
                        w.adatokba()
                        nagyfizet_Click(true)
                    }
                }
            }
            else {
                prioszamlaablak = prioszamla(f)
                { w ->
                    prioszamlaablak = null
                    if (w == null){
                        return@prioszamla
                    }
                    else {
                        priorszamlaadatok.adoszam = w.adoszam.trim()
                        priorszamlaadatok.nev = w.nev.trim()
                        priorszamlaadatok.varos = w.varos.trim()
                        priorszamlaadatok.utca = w.utca.trim()
                        priorszamlaadatok.hazszam = w.hazszam.trim()
                        priorszamlaadatok.ira = w.ira.trim()
                        nagyfizet_Click(true)
                    }
                }
            }
        } catch (ex:Exception){globals.hiba(ex.message + globals.stacktrace(ex))}
    }

    fun nagyfizet_Click(szamla : Boolean = false){
        try
        {
            // Az összegszerű kedvezmény nem lehet több a megengedett maximumnál
            if (!szamla) szamlaadatoktorles()
            var osszegszeru = 0.0
            // Rows with this currency id are counted as the amount-based discount.
            for(element in fizeteslist.filter{it.penznem == -1000000L}) osszegszeru += element.osszeg
            if (osszegszeru > 0.0){
                if (osszegszeru > maxosszegkedv)
                { App.uzenet(f, App.szava("Az összegszerű kedvezmény nem lehet több mint") + " " +  Math.ToString(maxosszegkedv) + App.alappenznem, null);  return; }
                var maxosszegkedvuser = 0.0;
                adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT IFNULL(jog_szintek.maxosszegkedv, 0) as maxosszegkedv FROM user JOIN jog_szintek ON user.jog_szint_id = jog_szintek.jogszintekid  WHERE user.userid = ?", globals.userid).use{
                        c-> while (c.moveToNext())
                {
                    // The value is read with either a comma or a dot as decimal separator; an
                    // unparsable value counts as zero, and the last row wins.
                    maxosszegkedvuser = adatbazis.mezo(c, "maxosszegkedv").replace(',', '.').toDoubleOrNull() ?: 0.0

                }
                }
                // A user limit of zero or less means no per-user limit applies.
                if (maxosszegkedvuser > 0.0 && osszegszeru > maxosszegkedvuser)
                { App.uzenet(f, App.szava("Az összegszerű kedvezmény maximális összege") + " " +  Math.ToString(maxosszegkedvuser) + App.alappenznem + " " + App.szava("lehet!"), null);  return; }
            }

            val maxfiz = globals.maxfiz
            if (maxfiz != null && fizetendoosszeg > maxfiz)
            {
                App.uzenet(f, App.szava("Nincs jogosultsága ekkora összeghez!"), null);
                return;
            }
            
            
            val borravaloosszeg = fizetesosszeg - fizetendoosszeg
            val adomany: Boolean = b.ertek("vevoadomany") == "1"
            
            // The 400% check runs before the 20% one, so an excessive tip is refused outright
            // instead of only asking. Both checks are skipped when change is given back or the
            // donation setting is "1".
            if (fizetendoosszeg > 0.0 && borravaloosszeg > fizetendoosszeg * 4 && !visszajaroaktiv && !adomany)
            {
                App.uzenet(f, App.szava("A borravaló több mint 400%!"), null);
                return;
            }
            if (fizetendoosszeg > 0.0 && borravaloosszeg > fizetendoosszeg * 0.2 && !visszajaroaktiv && !adomany)
            {
                // Only answer 1 on the yes/no prompt continues the payment; any other answer
                // leaves it unfinished.
                App.uzenet(f, App.szava("A borravaló több mint 20%!"), msgtipus.IgenNem)
                { e->
                    if (e == 1) nagyfizet_vege()
                }
                return
            }

            nagyfizet_vege()
        } catch (e:Exception) { globals.hiba(e.message + globals.stacktrace(e)) }
    }

    private fun nagyfizet_vege(){
        // Takes the amount of the first payable row flagged as rounding, or zero when there is
        // none.
        kerekitesvissza = fizetendolist.firstOrNull{ it.kerekites == 1 }?.fizetendoosszege ?: 0.0

        // A negative amount with no payment line is turned into one line in the current currency,
        // converted by its exchange rate. For example, -1000 at rate 1 gives -1000, at rate 4
        // gives -250. Returns quietly when there is no current currency.
        if (fizetendoosszeg < 0 && fizeteslist.isEmpty())
        { val akt = aktpenznem() ?: return; val fiz = fizetestype() ;
            with(fiz) {
                osszeg = fizetendoosszeg / akt.arfolyam; hosszunev = akt.hosszunev + ":";  rovidnev = akt.rovidnev; penznem = akt.fizetoeszkozid
                alappenznem = akt.alappenznem; arfolyam = akt.arfolyam }
            fizeteslist.add(fiz); kerekitesvissza = 0.0; fizetesosszeg = fizetendoosszeg;
        }
        sikeresfizetes = 1
        f.simafizet_vege(this)
    }

}
