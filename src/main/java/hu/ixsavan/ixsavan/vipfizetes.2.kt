package hu.ixsavan.ixsavan

import androidx.compose.runtime.snapshots.SnapshotStateList
import hu.ixsavan.ixsavan.tableload.afabonttype
import hu.ixsavan.ixsavan.tableload.fizetestype
import hu.ixsavan.ixsavan.tableload.modositokgridtype
import org.json.JSONException
import org.json.JSONObject

class vipfizetes(private val ablak: FruitForm, private val ugyfelid: Long, private val penzgombok: SnapshotStateList<fizetes.penznemtype?>, private val fizeteslist: SnapshotStateList<fizetestype>, private val nyelvek: szamlanyelvek) {
  @Throws(JSONException::class)
  private fun feldolgoz(content: String, t: vipfizetestetel): viptransdatavisszatype
  {
    // Missing or JSON-null keys read as "", so the numeric readers below fall back to 0.
    fun JSONObject.s(k: String): String = if (has(k) && !isNull(k)) optString(k, "") else ""
    // Decimal commas are accepted: "12,5" becomes 12.5.
    fun JSONObject.d(k: String): Double = s(k).trim().replace(',', '.').toDoubleOrNull() ?: 0.0
    // Values are read through Double so "42.0" gives 42. Fractions are truncated, so "3.9" gives
    // 3.
    fun JSONObject.l(k: String): Long = s(k).trim().toDoubleOrNull()?.toLong() ?: 0L
    fun JSONObject.i(k: String): Int = s(k).trim().toDoubleOrNull()?.toInt() ?: 0

    val j = JSONObject(content)
    val v = viptransdatavisszatype()
    v.kedvezmeny_nev = j.s("kedvezmeny_nev")
    // The transaction and table-order ids fall back to the request item only when the key is
    // absent. A present but empty value gives 0.
    v.tranzakcioid = if (j.has("tranzakcioid")) j.l("tranzakcioid") else t.tranzakcioid
    v.asztalrendelesid = if (j.has("asztalrendelesid")) j.l("asztalrendelesid") else t.asztalrendeles_id
    v.szervizdij = j.d("szervizdij")
    v.szamla_vegosszeg = j.d("szamla_vegosszeg")
    v.datum = j.s("datum")
    v.etterem_id = t.etterem_id
    val termekek = j.optJSONObject("termekgrid")?.optJSONArray("termekek")
    if (termekek != null) {
      for (x in 0 until termekek.length()) {
        // Non-object entries are skipped rather than failing the whole response.
        val o = termekek.optJSONObject(x) ?: continue
        val u = termekgridtyp()
        u.rendelesid = o.l("rendelesid")
        u.afa_ertek = o.d("afa_ertek")
        u.termekar = o.d("termekar")
        u.teljesar = o.d("teljesar")
        u.kiszerelesnev = o.s("kiszerelesnev")
        u.termekid = o.l("termekid")
        u.repohar = o.i("repohar")
        u.drs = o.i("drs")
        u.termekszerviz = o.i("termekszerviz")
        u.termekkiszerelesid = o.l("termekkiszerelesid")
        u.termeknev = o.s("termeknev")
        u.termeknev_teljes = o.s("termeknev_teljes")
        u.termekdarab = o.d("termekdarab")
        u.afaid = o.l("afaid")
        val modositok = o.optJSONArray("modositok")
        if (modositok != null) {
          for (y in 0 until modositok.length()) {
            val mo = modositok.optJSONObject(y) ?: continue
            val m = modositokgridtype()
            m.modosito_nev = mo.s("modosito_nev")
            m.modosito_teljesar = mo.d("modosito_teljesar")
            m.modosito_darab = mo.i("modosito_darab")
            m.modosito_tipus = mo.i("modosito_tipus")
            m.modosito_mennyiseg = mo.d("modosito_mennyiseg")
            u.modositok.add(m)
          }
        }
        v.termekek.add(u)
      }
    }
    val afak = j.optJSONArray("afabontas")
    if (afak != null) {
      for (x in 0 until afak.length()) {
        val o = afak.optJSONObject(x) ?: continue
        val a = afabonttype(getB().ertek("szernev"))
        a.afaid = o.l("afaid")
        a.afanev = o.s("afanev")
        a.brutto = o.d("brutto")
        a.afa = o.d("afa")
        a.netto = o.d("netto")
        a.afa_ertek = o.d("afa_ertek")
        a.szervizdije = o.i("szervizdije")
        v.afabontas.add(a)
      }
    }
    return v
  }

  // 6-11 nem tamogatott, 12-13 csak akkor, ha nem alappenznem
  private fun tamogatott(id: Long, alappenznem: Int): Boolean
  {
    // Payment methods 6 to 11 are never supported; 12 and 13 are supported only when the currency
    // is not the base currency (alappenznem != 1).
    if (id == 6L || id == 7L || id == 8L || id == 9L || id == 10L || id == 11L) return false
    return (id != 12L && id != 13L) || alappenznem != 1
  }

  private fun feltolt()
  {
    fizetosszeg=""
    fizeteslist.clear()
    kijeloltsor=-1
    vipegyenlegszoveg=""
    viplimitszoveg=""

    val DB2 = adatbazis.kapcsolat()
    val gyorsgomb = getB().ertek("gyorsgomb").split(',').toTypedArray() //gyorsgomb idk string (fizetoeszkozid,fizetoeszkozid, ...), vesszovel elvalasztva
    // Clear all 11 slots first, so buttons removed from the quick-button setting do not keep stale
    // currencies.
    for(x in 0..10)penzgombok[x]=null
    adatbazis.ExecuteReader(DB2,
      "SELECT fizetoeszkozid, hosszunev, rovidnev, rnev, arfolyam, IFNULL(alappenznem, 0) as alappenznem " +
          "FROM fizetoeszkoz  LEFT JOIN munkanap_arfolyam ON munkanap_arfolyam.fizetoeszkoz_id = fizetoeszkoz.fizetoeszkozid "+
          "AND munkanap_id = ? WHERE fizetoeszkozid != 2", App.aktmunkanap).use { rs ->
      while (rs.moveToNext()) {
        val fizetoeszkozid = adatbazis.mezo(rs, "fizetoeszkozid").toDoubleOrNull()?.toLong() ?: continue
        val alappenznem = adatbazis.mezo(rs, "alappenznem").toDoubleOrNull()?.toInt() ?: 0
        val arfolyamOszlop = rs.getColumnIndex("arfolyam")
        val isMissingOrNull = (arfolyamOszlop < 0 || rs.isNull(arfolyamOszlop))
        // Without an exchange rate for the current work day, only methods 0, 1, 5, 6, 7, 8, 10 and
        // the base currency are kept; every other row is skipped, so no button is created for it.
        if (isMissingOrNull && (fizetoeszkozid != 0L && fizetoeszkozid != 1L && fizetoeszkozid != 5L && fizetoeszkozid != 6L && fizetoeszkozid != 7L && fizetoeszkozid != 8L && fizetoeszkozid != 10L) && alappenznem != 1)continue
        // A missing or unparsable rate falls back to 1.0, so "0,5" becomes 0.5 and "abc" becomes
        // 1.0.
        val arfolyam = if (isMissingOrNull) 1.0 else rs.getString(arfolyamOszlop).replace(',', '.').toDoubleOrNull() ?: 1.0
        val penznem = fizetes.penznemtype(fizetoeszkozid,
          App.ekezetconvert(adatbazis.mezo(rs,"hosszunev")),
          App.ekezetconvert(adatbazis.mezo(rs,"rovidnev")),
          App.ekezetconvert(adatbazis.mezo(rs,"rnev")),
          arfolyam, alappenznem,
          tamogatott(fizetoeszkozid, alappenznem))
        // Only the first 11 quick-button slots are filled, matching the size of penzgombok. A
        // method listed twice fills every matching slot.
        for(x in 0..gyorsgomb.size-1) if(x<11 && gyorsgomb[x].trim() == fizetoeszkozid.toString())penzgombok[x]=penznem
      }
    }
    // Method 0 is preferred as the active button. Otherwise the first supported one is used, and
    // -1 remains when no button qualifies.
    var megvan=penzgombok.indexOfFirst { it?.fizetoeszkozid == 0L }
    if(megvan==-1) megvan=penzgombok.indexOfFirst { it?.tamogatott==true }
    aktivgomb=megvan

    borravalogomblathato= getB().ertek("csakborravalo")=="2"

    if (borravalogomblathato) {
      borravalogomg_Click(getB().ertek("visszajaro")=="1", false)
    } else {
      borravalogomg_Click(getB().ertek("csakborravalo")!="0", false)
    }

    egyenlegbetolt()
    nyelvek.feltolt()
    szamlalistafeltolt(false)
  }

  //kezelo esemenyek:
  fun nyelv_Click(nyelv: Int)
  {
    // Choosing the already active language does not reload the invoice list.
    if (nyelv== nyelvek.aktivnyelv) return
    nyelvek.aktivnyelv=nyelv

    szamlalistafeltolt(true)
  }
  private fun egyenlegbetolt() { //vip kartya egyenleg lekerdezese, thread-del
    Thread({
      var v:vipvalasztype?= null
      try { v= App.vipegyenleg(ugyfelid) } catch (ex:Exception){globals.hiba(ex.message +globals.stacktrace(ex)) }
      // The state updates run on the UI thread because the query runs on its own thread.
      ablak.runOnUiThread {
        // The balance is shown only if the answer belongs to this customer. A failed call leaves v
        // null and clears both texts.
        if(v==null || v.vipid != ugyfelid)
        {
          vipegyenlegszoveg=""
          viplimitszoveg=""
        }
        else
        {
          vipegyenlegszoveg=globals.szamformaz(v.egyenleg)+App.alappenznem
          // The limit text stays empty unless the limit is positive.
          viplimitszoveg = if(v.leemeet>0) globals.szamformaz(v.leemeet)+App.alappenznem else ""
        }
      }
    },"vipegyenleg").start()
  }
}
