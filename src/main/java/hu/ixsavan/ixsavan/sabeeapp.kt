/*
 * Sends restaurant bills to the SabeeApp hotel API as services charged to a reservation, and
 * cancels them again. terheles first gets a conversion divisor from arfolyam, then builds one
 * service line for each bill item and each service-charge VAT group, and posts them in a single
 * request. storno undoes a submission with one cancel request for each item and each
 * service-charge group. Every request goes through kapcsolat and is logged by sabeelog, and both
 * public calls return null on success or an error text.
 */
package hu.ixsavan.ixsavan

import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

//SABEEAPP FUNKCIOK
object sabeeapp {

    // SabeeApp kommunikacio naplozasa app-privat belső tárolóba (fájlkezelőből nem látszik).
    fun sabeelog(uzenet: String) {
        // Writes to one file per day (yyyyMMdd.txt). A failure to log is reported through
        // globals.hiba and is not thrown on, so logging never interrupts a transaction.
        try {
            val logdir = File(App.context.filesDir, "sabeelogs")
            if (!logdir.exists()) logdir.mkdirs()
            val datum = SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(Date())
            val logfile = File(logdir, "$datum.txt")
            logfile.appendText("${globals.curtime()} $uzenet\r\n")
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    // A SabeeApp API címe; a "sabeecim" beállítás felülírja
    fun cim(b: FruitBeallitas): String = b.ertek("sabeecim").ifEmpty { "https://api.sabeeapp.com" }

    /**
     * Only configures the connection; nothing is sent until the caller touches the output or
     * response streams. Both timeouts are 15 seconds.
     */
    private fun kapcsolat(cim: String, b: FruitBeallitas): HttpURLConnection {
        val kapcs = URL(cim).openConnection() as HttpURLConnection
        kapcs.setRequestProperty("api_key", b.ertek("sabeekey"))
        kapcs.setRequestProperty("api_version", "1")
        kapcs.connectTimeout = 15000
        kapcs.readTimeout = 15000
        return kapcs
    }

    //Euro arfolyam lekerdezese. null esetén nem lehet SabeeApp tranzakciot inditani
    fun arfolyam(b: FruitBeallitas): Double? {
        // A network or JSON failure is not caught here, so it propagates to the caller.
        val kapcs = kapcsolat(cim(b) + "/connect/hotel/inventory?hotel_id=" + URLEncoder.encode(b.ertek("sabeehotel"), "UTF-8"), b)
        try {
            kapcs.requestMethod = "GET"
            val valasz = kapcs.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            // With no data.hotels array the divisor is 1.0, so prices are sent in their own
            // currency.
            val hotelek = JSONObject(valasz).optJSONObject("data")?.optJSONArray("hotels") ?: return 1.0
            var arf: Double? = 1.0
            for (i in 0 until hotelek.length()) {
                val h = hotelek.optJSONObject(i) ?: continue
                // Only when the configured hotel reports EUR is the divisor replaced by
                // App.euroar. Any other currency keeps 1.0.
                if (h.optString("hotel_id") == b.ertek("sabeehotel") && h.optString("currency") == "EUR") arf = App.euroar
            }
            return arf
        }
        finally { kapcs.disconnect() }
    }

    //Fizetes kszamolt tetelekbol SabeeApp tranzakcio inditasa. null = siker, kulonben hibaszoveg
    fun terheles(b: FruitBeallitas, reservation_code: String, asztalrendelesid: Long, fizetgrid: List<termekgridtyp_alap>, aktszerviz: Double, szervizdij_total: Double): String? {
        // Each price below is divided by this value and rounded to 2 decimals, for example 1000 /
        // 400 = 2.5.
        val euroforint = arfolyam(b) ?: return "Nincs euro árfolyam, nem lehet SabeeApp tranzakciót indítani!"

        val most = globals.curtime() //tetel beerkezes ideje: most

        val services = JSONArray()
        var totalosszeg = 0.0


        //menu aranyok szamolasa
        val menuarany = globals.getmenuarany(fizetgrid)

        // Items are processed in ascending index order. Menu share bookkeeping depends on this,
        // because the last part of a menu must come after its other parts.
        fizetgrid.forEachIndexed { index, item ->
            if (item.menu_id == null)
            {
                // Plain items: the line total added to the sum is quantity times the already
                // rounded unit price, so total_price matches the lines sent.
                val ar = hu.ixsavan.ixsavan.tableload.Math.Round(item.termekarmod / euroforint, 2)
                totalosszeg += item.termekdarab * ar
                addService(most, services, globals.ekezetcsere(item.termeknev_teljes), item.termekdarab, ar, item.termekkiszerelesid, item.afa_ertek.toInt())
                return@forEachIndexed
            }

            // a fo menutetel kimarad, csak az altetelei kerulnek be
            if (item.menu_id == item.rendelesid)
                // The main menu line is skipped, and its price is spread over its parts below.
                return@forEachIndexed

            //MENU
            val aktmenuar = if (item.termekarmod == 0.0) 0.000001 else item.termekarmod
            // Menu parts take the menu's quantity (fomenudarab), not their own.
            var osszeg = item.termekdarab
            var ar_eur = hu.ixsavan.ixsavan.tableload.Math.Round(item.termekarmod / euroforint, 2)
            menuarany.forEach{ c ->
                if (c.menuid == item.menu_id)
                {
                    osszeg = c.fomenudarab
                    if (index == c.utolsoelem)
                    {
                        // The last part gets whatever is left of the menu price after the shares
                        // already spent, so rounding leftovers land on it and the parts add up to
                        // fomenuar.
                        ar_eur = hu.ixsavan.ixsavan.tableload.Math.Round((c.fomenuar - c.menuarelkoltve) / euroforint, 2)
                    }
                    else {
                        // Proportional share, for example a menu price of 3000, part prices
                        // summing to 4000 and a part worth 1000 give 750, which is then added to
                        // menuarelkoltve. A zero-priced part uses 0.000001 here instead.
                        val aktmenutetelar = hu.ixsavan.ixsavan.tableload.Math.Round(c.fomenuar * aktmenuar / c.menuteljesar, App.alappenzkerek)
                        c.menuarelkoltve += aktmenutetelar
                        ar_eur = hu.ixsavan.ixsavan.tableload.Math.Round(aktmenutetelar / euroforint, 2)
                    }
                }
            }
            totalosszeg += ar_eur * osszeg
            addService(most, services, globals.ekezetcsere(item.termeknev_teljes), osszeg, ar_eur, item.termekkiszerelesid, item.afa_ertek.toInt())
        }

        //szerviz tetelek afakulcsonkent
        val szerviz = (hu.ixsavan.ixsavan.tableload.globals.afabontas(fizetgrid, aktszerviz, szervizdij_total, 0, App.alappenzkerek, b.ertek("szernev"), b.ertek("szervizafa"), b.ertek("elvitelszerviz")))?: mutableListOf()
        // Only groups flagged szervizdije == 1 become lines, each with quantity 1.
        szerviz.forEach {
            if (it.szervizdije == 1)
            {
                val ar = hu.ixsavan.ixsavan.tableload.Math.Round(it.brutto / euroforint, 2)
                totalosszeg += ar
                // Encodes the VAT rate into a negative id, for example 27 gives -2800000. storno
                // rebuilds the same id to cancel it.
                addService(most, services, globals.ekezetcsere(b.ertek("szernev")) + " " + it.afa_ertek.toInt(), 1.0, ar, -100000L - (it.afa_ertek.toLong() * 100000L), it.afa_ertek.toInt())
            }
        }


        //JSON elkuldese
        val kuld = JSONObject()
        with (kuld){
            put("hotel_id", b.ertek("sabeehotel"))
            put("reservation_code", reservation_code)
            put("reference_id", asztalrendelesid.toString())
            put("services", services)
            put("total_price", totalosszeg)
            put("user", globals.ekezetcsere(globals.username))
            // An empty sabeemegjegy setting falls back to the group name "Etterem".
            put("group_name", if (b.ertek("sabeemegjegy") != "") b.ertek("sabeemegjegy") else "Etterem")
            put("group_id", asztalrendelesid.toString())
        }

        val elkuld = kuld.toString()
        val kapcs = kapcsolat(cim(b) + "/connect/pos/service/submit", b)
        try {
            kapcs.requestMethod = "POST"
            kapcs.doOutput = true
            kapcs.setRequestProperty("Content-Type", "application/json")
            sabeelog("==> ${kapcs.url} $elkuld")
            kapcs.outputStream.use { it.write(elkuld.toByteArray(Charsets.UTF_8)) }

            val kod = kapcs.responseCode
            // For non-2xx codes the error stream is read, falling back to the input stream when
            // none exists. A body that is not JSON makes JSONObject throw out of terheles.
            val valasz = (if (kod in 200..299) kapcs.inputStream else (kapcs.errorStream ?: kapcs.inputStream)).use { it.readBytes().toString(Charsets.UTF_8) }
            sabeelog("<== $valasz")
            // success is compared as text, so a JSON boolean true or the string "true" in any case
            // both count.
            return if (JSONObject(valasz).optString("success").lowercase() == "true") null else {
                var szoveg = "SabeeApp kapcsolat sikertelen! "
                val hibak = JSONObject(valasz).optJSONArray("errors")
                if (hibak != null)
                {
                    // Every ret_msg is appended on its own line, and a missing one adds an empty
                    // line.
                    for (i in 0 until hibak.length())
                    {
                        val object8 = hibak.optJSONObject(i)
                        val ret_msg = object8?.optString("ret_msg")?: ""
                        szoveg += "\n$ret_msg"
                    }
                }
                szoveg
            }
        }
        finally { kapcs.disconnect() }
    }

    private fun addService(most: String, services: JSONArray, nev: String, darab: Double, ar: Double, azon: Long, afa: Int) {
        val service = JSONObject()
        service.put("service_id", JSONObject.NULL)
        service.put("name", nev)
        service.put("quantity", darab)
        service.put("price", ar)
        service.put("client_service_id", azon)
        service.put("vat", afa)
        service.put("submit_time", most)
        services.put(service)
    }

    //Storno: a leadott tetelek visszavonasa (client_service_id, mennyiseg) parok szerint,
    //majd a szervizdij tetelek visszavonasa afakulcsonkent. null = siker, kulonben hibaszoveg
    fun storno(b: FruitBeallitas, reservation_code: String, tetelek: List<Pair<Long, Double>>, szervizafak: List<Double>): String? {
        // Every cancellation in one call carries today's date as its quantity date.
        val ma = SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(Date())
        tetelek.forEach { tetel ->
            val azon = tetel.first
            val darab = tetel.second

            val hiba = cancel(b, reservation_code, ma, azon, darab)
            // Stops at the first failure. Cancellations already sent before it stay in effect.
            if (hiba != null) return hiba
        }
        // szervizdij tetelek visszavonasa ez alapjan: client_service_id = -100000 - afa * 100000
        for (i in szervizafak) {
            val erteke = i.toLong()
            val hiba = cancel(b, reservation_code, ma, -100000L - (erteke * 100000L), 1.0)
            if (hiba != null) return hiba
        }
        return null
    }

    /**
     * Returns null on success, the first error's ret_msg otherwise, or an empty string when there
     * is none. Because that empty string is not null, storno still treats it as a failure.
     */
    private fun cancel(b: FruitBeallitas, reservation_code: String, ma: String, azon: Long, darab: Double): String? {
        try {
            val kuld = JSONObject()
            with (kuld) {
                put("hotel_id", b.ertek("sabeehotel"))
                put("reservation_code", reservation_code)
                put("client_service_id", azon)
                val quantities = JSONArray()
                val q = JSONObject()
                q.put("value", darab)
                q.put("date", ma)
                quantities.put(q)
                put("quantities", quantities)
            }
            val elkuld = kuld.toString()
            val kapcs = kapcsolat(cim(b) + "/connect/pos/service/cancel", b)
            try {
                kapcs.requestMethod = "POST"
                kapcs.doOutput = true
                kapcs.setRequestProperty("Content-Type", "application/json")
                sabeelog("==> ${kapcs.url} $elkuld")
                kapcs.outputStream.use { it.write(elkuld.toByteArray(Charsets.UTF_8)) }
                val kod = kapcs.responseCode
                val valasz = (if (kod in 200..299) kapcs.inputStream else (kapcs.errorStream ?: kapcs.inputStream)).use { it.readBytes().toString(Charsets.UTF_8) }
                sabeelog("<== $valasz")
                val j = JSONObject(valasz)
                // Unlike terheles, only a real JSON boolean true (or the string "true") counts as
                // success here, and anything else counts as failure.
                if (j.optBoolean("success", false)) {
                    return null
                } else {
                    return j.optJSONArray("errors")?.optJSONObject(0)?.optString("ret_msg") ?: ""
                }
            } finally { kapcs.disconnect() }
        }
        catch (ex: Exception)
        {
            // Any exception, including an unparsable response, is logged and turned into a generic
            // connection error text.
            globals.hiba(ex.message + globals.stacktrace(ex))
            return "Kapcsolódási hiba"
        }
    }

}
