/*
 * Builds the daily closing report as an ordered list of adminlisttype rows, each appended through
 * the local ujsor helper. The method first drops and recreates a chain of temporary tables that
 * hold the period's paying invoice ids, staff invoice ids, all non-voided invoice ids and the
 * table-order ids behind them. Most later queries join against these tables instead of repeating
 * the period and filter conditions. Fixed blocks (closing header, revenue, other counts) come
 * first, then optional blocks, each switched on by a "1" at a given index of the first line of the
 * szum_nyomtat setting. Running totals live in local variables, and the temporary tables are
 * dropped again before the list is returned.
 */
package hu.ixsavan.ixsavan

/**
 * Keeps no report state of its own apart from the temporary-table name list; every total and row
 * lives in locals of napizarasfeltolt2, so each call starts from zero.
 */
object napizaras {
    /**
     * Names of every temporary table the report may create, including the five that only the
     * kell(7) block builds. The list is dropped both before the tables are created and at the very
     * end, so one name list governs cleanup for both cases.
     */
    private val temptablak = listOf(
            "fizszid", "fizszid2", "fizszid3", "fizszid4",
            "fizoszasz", "fizoszasz2", "fizoszasz3", "fizoszasz4",
            "nemfizszid", "nemfizoszasz", "nemfizoszasz2",
            "szid", "oszasz", "oszasz2",
            "helyszintotal",
            "osszfelut", "osszborra", "reszfelut",
            "fizetszerintarany", "fizetszerintaranyszerviz")

    /**
     * Returns the report rows in display order. param.idoszak is spliced raw into "munkanap_id IN
     * (...)", so it must be a comma-separated id list. szuro, szuro2 and szuro3 are inserted
     * straight after other conditions, so each must be empty or a complete fragment starting with
     * AND. viptranszuro follows a bare "AND", so it must be a full condition and cannot be empty.
     */
    fun napizarasfeltolt2(ds: adatforras, param: napizarasparam): List<adminlisttype> {
        val adminlista = ArrayList<adminlisttype>()
        // Falls back to a fresh FruitBeallitas when App.beallitasok is null, so the later b.ertek
        // lookups for szum_nyomtat and hazhozszallitas always have an object to read from.
        val b = App.beallitasok ?: FruitBeallitas()
        // Rounding precision for money. It is used both by the Kotlin-side helpers r and the many
        // SQL ROUND(..., kerek) fragments below, so both sides round to the same number of digits.
        val kerek = App.alappenzkerek
        // Currency suffix appended to every printed amount. It is compared with " Ft" (leading
        // space included) to decide whether the service charge is broken down by VAT rate.
        val penz = App.alappenznem
        val idoszak = param.idoszak
        val szuro = param.szuro
        val viptranszuro = param.viptranszuro

        // Rounds to the report precision kerek through tableload.Math.Round; totals are built from
        // these already-rounded values so that the printed lines add up to the printed totals.
        fun r(x: Double) = hu.ixsavan.ixsavan.tableload.Math.Round(x, kerek)
        // Same rounding with an explicit digit count, used where two decimals are wanted, such as
        // foreign-currency amounts, piece counts and courier figures.
        fun rk(x: Double, n: Int) = hu.ixsavan.ixsavan.tableload.Math.Round(x, n)
        fun sz(x: Double) = globals.szamformaz(x)
        fun ts(x: Double) = hu.ixsavan.ixsavan.tableload.Math.ToString(x)
        // Creates one row, lets the caller set its fields in the receiver lambda, and appends it
        // at once, so the order of ujsor calls is exactly the order of rows in the report.
        fun ujsor(beallit: adminlisttype.() -> Unit) {
            val uj = adminlisttype()
            uj.beallit()
            adminlista.add(uj)
        }
        // Appends an empty row, used as a spacer after every block.
        fun ures() = adminlista.add(adminlisttype())
        fun szava(s: String) = App.szava(s)
        // Builds, in SQL, a label of the form "name (rate%)" through ds.concat, so the
        // concatenation syntax matches the active dialect; for a name A and rate 5 the column
        // reads "A (5%)".
        fun afanev(afa: String, ertek: String) = ds.concat(afa, "' ('", ds.szam(ertek), "'%)'")

        // a k1..k3 kategória-kedvezmények, az időszakos ár, az összegszerű és a kupon kedvezmény oszlopai
        fun kkedv(alias: String, fizetve: String) = " (IFNULL(k1.kedvezmeny_szazalek,0)/100.0) * (" + alias + ".termek_ar + IFNULL(" + alias +
                ".modosito_osszeg, 0)) * " + alias + ".termek_db * " + fizetve +
                " / 1000.0 as k1kedv, k1.kedvezmeny_id as k1kedv_id,  (IFNULL(k2.kedvezmeny_szazalek,0)/100.0) * (" +
                alias + ".termek_ar + IFNULL(" + alias + ".modosito_osszeg, 0)) * " + alias + ".termek_db * " +
                fizetve +
                " / 1000.0 as k2kedv, k2.kedvezmeny_id as k2kedv_id,  (IFNULL(k3.kedvezmeny_szazalek,0)/100.0) * (" +
                alias + ".termek_ar + IFNULL(" + alias + ".modosito_osszeg, 0)) * " + alias + ".termek_db * " +
                fizetve + " / 1000.0 as k3kedv, k3.kedvezmeny_id as k3kedv_id,  (" + alias + ".termek_ar + IFNULL(" +
                alias + ".modosito_osszeg, 0) - IFNULL(" + alias + ".idoszakos_ar, " + alias + ".termek_ar) - IFNULL(" +
                alias + ".modosito_osszeg, 0)) * " + alias + ".termek_db as k4kedv,  (IFNULL(" + alias +
                ".kedvezmeny_osszeg,0)) AS k5kedv, (IFNULL(" + alias + ".kedvezmeny_kupon,0)) AS k6kedv"

        // a tételre eső legnagyobb kedvezmény azonosítója
        fun legnagyobb(alapeset: String, k4: String, k5: String, k6: String) =
                "SELECT CASE WHEN k1kedv = 0 AND k2kedv = 0 AND k3kedv = 0 AND k4kedv = 0 AND k5kedv = 0 AND k6kedv = 0 THEN " +
                        alapeset +
                        " ELSE  (SELECT CASE WHEN (k1kedv>=k2kedv AND k1kedv>=k3kedv AND k1kedv >= k4kedv AND k1kedv >= k5kedv AND k1kedv >= k6kedv) THEN k1kedv_id ELSE " +
                        " (SELECT CASE WHEN (k2kedv>=k1kedv AND k2kedv>=k3kedv AND k2kedv >= k4kedv AND k2kedv >= k5kedv AND k2kedv >= k6kedv) THEN k2kedv_id ELSE " +
                        " (SELECT CASE WHEN (k3kedv>=k1kedv AND k3kedv>=k2kedv AND k3kedv >= k4kedv AND k3kedv >= k5kedv AND k3kedv >= k6kedv) THEN k3kedv_id ELSE " +
                        " (SELECT CASE WHEN (k4kedv>=k1kedv AND k4kedv>=k2kedv AND k4kedv >= k3kedv AND k4kedv >= k5kedv AND k4kedv >= k6kedv) THEN " +
                        k4 +
                        " ELSE  (SELECT CASE WHEN (k5kedv>=k1kedv AND k5kedv>=k2kedv AND k5kedv >= k3kedv AND k5kedv >= k4kedv AND k5kedv >= k6kedv) THEN " +
                        k5 +
                        " ELSE  (SELECT CASE WHEN (k6kedv>=k1kedv AND k6kedv>=k2kedv AND k6kedv >= k3kedv AND k6kedv >= k4kedv AND k6kedv >= k5kedv) THEN " +
                        k6 +
                        " ELSE null end) end) end) end) end) end) end as kedvezmeny_id, kedvezmeny, afaid, afa_ertek, afa_nev "

        // Prints one discount section from rows sorted by kedv_nev and kedvezmeny_id: a heading,
        // then for each discount a name row followed by one row per VAT rate with the VAT part and
        // gross amount, then a per-discount total. The rows must arrive grouped, otherwise the
        // same discount is split into several groups. An empty result prints nothing at all, not
        // even the heading.
        fun kedvezmenyblokk(sorok: List<Map<String, String>>, cim: String) {
            if (sorok.isEmpty()) return
            ujsor {
                oszlop1 = szava(cim)
                vonal = true
            }
            // Group tracking state: the current discount id (0 when the row's id is null), its raw
            // name, and the gross and VAT totals of the current group.
            var aktkedvid = 0L
            var aktkedv = ""
            var osszeskedv = 0.0
            var osszeskedvafa = 0.0

            // Emits the bold, indented total row of the current group from the two running sums;
            // it is called when a group ends and once more after the loop.
            fun osszesen(szoveg: String) {
                val a = osszeskedvafa
                val o = osszeskedv
                ujsor {
                    oszlop3a = szoveg
                    oszlop3b = sz(a) + penz
                    oszlop3c = sz(o) + penz
                    felkover = true
                    margbal = 20
                }
            }

            for (sor in sorok) {
                // A null kedvezmenyid means the discount has no id, so a group change is detected
                // by name; otherwise the id alone decides, and two ids that share a name still
                // form separate groups.
                val ujkedvez = if (sor.nul("kedvezmenyid")) aktkedv != sor.s("kedv_nev")
                else aktkedvid != sor.d("kedvezmenyid").toLong()
                if (ujkedvez) {
                    // The previous group's total is printed only if its gross sum is positive, so
                    // a group whose discounts net to zero or less gets no total row.
                    if (osszeskedv > 0.0) osszesen("Összesen")
                    var nev = App.ekezetconvert(sor.s("kedv_nev"))
                    // Maps the raw fallback names produced by the SQL CASE (for example
                    // 'osszegszeru' for the synthetic amount discount id) to display labels; any
                    // other name, including those from the kedvezmeny table, is shown as converted
                    // by ekezetconvert.
                    when (nev) {
                        "osszegszeru" -> nev = "Összegszerű"
                        "VIP" -> nev = "Személyzet"
                        "idoszak" -> nev = "Időszakos"
                        "netpincer" -> nev = "Foodora"
                    }
                    ujsor { oszlop2a = nev }
                    // Stores 0 for null ids, matching the 0L start value, so name-based grouping
                    // keeps working for id-less discounts.
                    aktkedvid = if (!sor.nul("kedvezmenyid")) sor.d("kedvezmenyid").toLong() else 0L
                    aktkedv = sor.s("kedv_nev")
                    osszeskedv = 0.0
                    osszeskedvafa = 0.0
                }
                val kedv = sor.d("kedvezmeny")
                // Extracts the VAT contained in a gross amount: gross × (1 − 1/(1 + rate/100)).
                // For example, 1100 at rate 10 gives 1100 × (1 − 1/1.1) = 100, then rounded by r.
                val kedvafa = r((1.0 - 1.0 / (sor.d("afa_ertek") / 100 + 1.0)) * kedv)
                ujsor {
                    oszlop3a = App.ekezetconvert(sor.s("afa_nev"))
                    oszlop3b = sz(kedvafa) + penz
                    oszlop3c = sz(r(kedv)) + penz
                    margbal = 20
                }
                // Both sums take the already-rounded values, so each group total equals the sum of
                // its printed lines.
                osszeskedv += r(kedv)
                osszeskedvafa += kedvafa
            }
            // Closes the last group; the total label carries a colon only for the paying-customer
            // section titled "Kedvezmény:".
            if (osszeskedv > 0.0) osszesen(if (cim == "Kedvezmény:") "Összesen:" else "Összesen")
            ures()
        }

        // Drops any tables with these names left from an earlier call on the same connection, so
        // the CREATE statements below do not collide with them.
        for (t in temptablak) {
            ds.droptemp(t)
        }
        // Copies helyszin into a temporary table whose DDL differs per dialect. The MySQL form
        // declares the key and column types explicitly; the other form is a plain CREATE ... AS
        // SELECT.
        if (ds.mysql)
            ds.exec("CREATE TEMPORARY TABLE helyszintotal (helyszinid BIGINT(20) NOT NULL, helyszinnev VARCHAR(100), PRIMARY KEY (`helyszinid`)) (SELECT helyszinid, helyszinnev FROM helyszin)")
        else
            ds.exec("CREATE TEMP TABLE helyszintotal AS SELECT helyszinid, helyszinnev FROM helyszin")
        // Adds location id 16 with a fixed name. Later, the delivery block filters invoices by
        // helyszin_id = 16, and the kell(9) block joins machines against helyszintotal, so that
        // location gets a name there even when helyszin has no row for it.
        ds.exec("INSERT INTO helyszintotal (helyszinid, helyszinnev) VALUES (16, 'H\u00c3\u00a1zhozsz\u00c3\u00a1ll\u00c3\u00adt\u00c3\u00a1s')")

        // Paying invoices of the period: not voided at invoice level (sstorno_id) or table-order
        // level (astorno_id), and not tied to a customer with szemelyzet set. The LEFT JOINs keep
        // invoices with no order or no customer, and IFNULL turns their missing flag into 0 so
        // they count as paying.
        ds.temptabla("fizszid", "(`fizszid_szamlakid` bigint(20) NOT NULL,PRIMARY KEY (`fizszid_szamlakid`)) ENGINE=MEMORY",
                "SELECT DISTINCT szamlakid AS fizszid_szamlakid FROM rendeles_szamlak " +
                        " LEFT JOIN asztal_rendeles ar ON sz_asztal_rendeles_id = ar.asztalrendelesid " +
                        " LEFT JOIN vip_ugyfel ON ar.vip_id = ugyfelid " +
                        " WHERE (IFNULL(szemelyzet, 0) + 0) = 0 " + szuro + " AND rendeles_szamlak.munkanap_id IN (" + idoszak + ") AND sstorno_id IS NULL AND astorno_id IS NULL",
                "fizszid_szamlakid")
        // Three identical copies of fizszid. The combined queries of the kell(0) and kell(9)
        // blocks reference the id set several times within one statement, and MySQL cannot open
        // the same temporary table twice in one statement, so each subquery names a different
        // copy.
        for (n in 2..4)
            ds.temptabla("fizszid" + n, "(`fizszid" + n + "_szamlakid` bigint(20) NOT NULL,PRIMARY KEY (`fizszid" + n + "_szamlakid`)) ENGINE=MEMORY",
                    "SELECT fizszid_szamlakid as fizszid" + n + "_szamlakid FROM fizszid", "fizszid" + n + "_szamlakid")

        // Table-order ids behind the paying invoices, deduplicated because one order can have
        // several invoices. Invoices with no order are dropped by the IS NOT NULL test. This needs
        // fizszid to exist already, which fixes the creation order.
        ds.temptabla("fizoszasz", "(`fizoszasz_asztalrendelesid` bigint(20) NOT NULL,PRIMARY KEY (`fizoszasz_asztalrendelesid`))",
                "select DISTINCT sz_asztal_rendeles_id as fizoszasz_asztalrendelesid from rendeles_szamlak join fizszid on szamlakid = fizszid_szamlakid " +
                        "WHERE sz_asztal_rendeles_id IS NOT NULL", "fizoszasz_asztalrendelesid")
        // Copies of fizoszasz for the same one-reference-per-statement reason; fizoszasz2..4 are
        // each used in queries that already name fizoszasz or another copy.
        for (n in 2..4)
            ds.temptabla("fizoszasz" + n, "(`fizoszasz" + n + "_asztalrendelesid` bigint(20) NOT NULL,PRIMARY KEY (`fizoszasz" + n + "_asztalrendelesid`))",
                    "SELECT fizoszasz_asztalrendelesid as fizoszasz" + n + "_asztalrendelesid FROM fizoszasz", "fizoszasz" + n + "_asztalrendelesid")

        // Staff invoices: the same conditions as fizszid but with the customer's szemelyzet equal
        // to 1. A flag value other than 0 or 1 therefore lands in neither set.
        ds.temptabla("nemfizszid", "(`nemfizszid_szamlakid` bigint(20) NOT NULL,PRIMARY KEY (`nemfizszid_szamlakid`))",
                "SELECT DISTINCT szamlakid AS nemfizszid_szamlakid FROM rendeles_szamlak " +
                        " LEFT JOIN asztal_rendeles ar ON sz_asztal_rendeles_id = ar.asztalrendelesid " +
                        " LEFT JOIN vip_ugyfel ON ar.vip_id = ugyfelid " +
                        " WHERE (IFNULL(szemelyzet, 0) + 0) = 1 " + szuro + " AND rendeles_szamlak.munkanap_id IN (" + idoszak + ") AND sstorno_id IS NULL AND astorno_id IS NULL",
                "nemfizszid_szamlakid")
        // Order ids behind the staff invoices, built from nemfizszid, so it must follow it.
        ds.temptabla("nemfizoszasz",
                "(`nemfizoszasz_asztalrendelesid` bigint(20) NOT NULL,PRIMARY KEY (`nemfizoszasz_asztalrendelesid`))",
                "select DISTINCT sz_asztal_rendeles_id as nemfizoszasz_asztalrendelesid from rendeles_szamlak join nemfizszid on szamlakid = nemfizszid_szamlakid " +
                        "WHERE sz_asztal_rendeles_id IS NOT NULL", "nemfizoszasz_asztalrendelesid")
        // A second copy of the staff order ids, used by queries that reference the staff order set
        // twice.
        ds.temptabla("nemfizoszasz2",
                "(`nemfizoszasz2_asztalrendelesid` bigint(20) NOT NULL,PRIMARY KEY (`nemfizoszasz2_asztalrendelesid`))",
                "SELECT nemfizoszasz_asztalrendelesid as nemfizoszasz2_asztalrendelesid FROM nemfizoszasz", "nemfizoszasz2_asztalrendelesid")

        // Every invoice of the period not voided at invoice level, paying or staff alike and
        // without the astorno_id test. It feeds oszasz, which the kell(2), kell(5) and kell(6)
        // blocks use to report the whole turnover.
        ds.temptabla("szid", "(`szid_szamlakid` bigint(20) NOT NULL,PRIMARY KEY (`szid_szamlakid`))",
                "SELECT szamlakid AS szid_szamlakid FROM rendeles_szamlak WHERE rendeles_szamlak.munkanap_id IN (" + idoszak + ") " + szuro + " AND sstorno_id IS NULL",
                "szid_szamlakid")
        // Order ids of all those invoices, plus a copy for the kell(2) query, which refers to the
        // set in both halves of its UNION.
        ds.temptabla("oszasz", "(`oszasz_asztalrendelesid` bigint(20) NOT NULL,PRIMARY KEY (`oszasz_asztalrendelesid`))",
                "select DISTINCT sz_asztal_rendeles_id as oszasz_asztalrendelesid from rendeles_szamlak join szid on szamlakid = szid_szamlakid " +
                        "WHERE sz_asztal_rendeles_id IS NOT NULL", "oszasz_asztalrendelesid")
        ds.temptabla("oszasz2", "(`oszasz2_asztalrendelesid` bigint(20) NOT NULL,PRIMARY KEY (`oszasz2_asztalrendelesid`))",
                "SELECT oszasz_asztalrendelesid as oszasz2_asztalrendelesid FROM oszasz", "oszasz2_asztalrendelesid")

        // Revenue accumulators. They stay 0 when a query returns NULL (a SUM over no rows), so the
        // affected lines are either skipped by their > 0 tests or printed as zero.
        var bevFizSzamla = 0.0
        var szervizz = 0.0
        var vipfel = 0.0
        var bevFizSzamlaVip = 0.0
        var bevFizSzamlaBor = 0.0
        var bevFizSzamlaKedv = 0.0
        var bevNemfizSzamlaKedv = 0.0
        var bevNemfizSzamla = 0.0
        var kifizetesek = 0.0
        var bevFizSzamlaHotel = 0.0
        var bevFizKerek = 0.0

        // Gross total and rounding adjustment of the paying invoices; each value is rounded with r
        // before use.
        ds.query("SELECT sum(szamla_vegosszeg) as vegosszeg, SUM(IFNULL(szamla_kerekites, 0)) as szamla_kerekites FROM rendeles_szamlak JOIN fizszid ON fizszid_szamlakid = szamlakid").firstOrNull()?.let {
            if (!it.nul("vegosszeg")) bevFizSzamla = r(it.d("vegosszeg"))
            if (!it.nul("szamla_kerekites")) bevFizKerek = r(it.d("szamla_kerekites"))
        }

        // Payouts of the period, filtered with szuro2 rather than szuro.
        ds.query("SELECT SUM(osszeg) as kifosszeg FROM kifizetesek WHERE munkanap_id IN (" + idoszak + ") " + param.szuro2).firstOrNull()?.let {
            if (!it.nul("kifosszeg")) kifizetesek = r(it.d("kifosszeg"))
        }

        // Gross total of the staff invoices, used in the turnover block.
        ds.query("SELECT sum(szamla_vegosszeg) as vegosszeg FROM rendeles_szamlak JOIN nemfizszid ON nemfizszid_szamlakid = szamlakid").firstOrNull()?.let {
            if (!it.nul("vegosszeg")) bevNemfizSzamla = r(it.d("vegosszeg"))
        }

        // Service charge on paying orders: the rendeles_szamlak_afa rows of type 1, summed per
        // order id through fizoszasz.
        ds.query("SELECT IFNULL(SUM(szamla_afa_osszeg), 0) AS szervizz FROM rendeles_szamlak_afa" +
                " JOIN fizoszasz ON fizoszasz_asztalrendelesid = szamla_afaasztalrendelesid WHERE szamla_afa_tipus = 1").firstOrNull()?.let {
            if (!it.nul("szervizz")) szervizz = r(it.d("szervizz"))
        }

        // VIP top-ups (transaction type 2) grouped per currency and exchange rate; each group's
        // osszeg is rounded and added as stored, and the selected rate column is not multiplied in
        // here.
        for (sor in ds.query("SELECT IFNULL(arfolyam,1) as arfolyama, vt_penznem as penznem, SUM(osszeg) as osszeg FROM vip_tranzakcio " +
                " LEFT JOIN munkanap_arfolyam m ON m.munkanap_id = vt_munkanap_id AND fizetoeszkoz_id = vt_penznem " +
                " WHERE tranzakcio_tipus = 2 AND " + viptranszuro +
                " GROUP BY IFNULL(vt_penznem, 0), arfolyam ORDER BY penznem"))
            if (!sor.nul("osszeg")) vipfel += r(sor.d("osszeg"))

        // Payments made on paying invoices with penznem 2; this amount is printed as "VIP
        // fizetés:" and subtracted from the revenue total.
        ds.query("SELECT IFNULL(SUM(rendkifiz_osszeg), 0) as vip from rendeles_kifizetes" +
                " JOIN fizszid ON fizszid_szamlakid = szamlak_id AND penznem = 2").firstOrNull()?.let {
            if (!it.nul("vip")) bevFizSzamlaVip = r(it.d("vip"))
        }

        // Payments with penznem 7 on paying invoices, printed as "Szobára terhelés:" and also
        // subtracted from the revenue total.
        ds.query("SELECT IFNULL(SUM(rendkifiz_osszeg), 0) as hotel from rendeles_kifizetes" +
                " JOIN fizszid ON fizszid_szamlakid = szamlak_id AND penznem = 7").firstOrNull()?.let {
            if (!it.nul("hotel")) bevFizSzamlaHotel = r(it.d("hotel"))
        }

        // Tips on paying invoices, converted with the work day's rate for the tip currency (1 when
        // no rate row exists), excluding tips with penznem 2.
        ds.query("SELECT SUM(borravalo_osszeg * IFNULL(arfolyam, 1)) as bor FROM borravalo" +
                " JOIN rendeles_szamlak ON szamlak_id = szamlakid " +
                " JOIN fizszid ON fizszid_szamlakid = szamlakid " +
                " LEFT JOIN munkanap_arfolyam m ON m.munkanap_id = rendeles_szamlak.munkanap_id AND penznem = fizetoeszkoz_id" +
                " WHERE penznem != 2").firstOrNull()?.let {
            if (!it.nul("bor")) bevFizSzamlaBor = r(it.d("bor"))
        }

        var futardijtotal = 0.0
        // Courier fees of the paying orders; they are split out of the product line and shown on
        // their own line.
        ds.query("SELECT SUM(IFNULL(hazhoz_futardij, 0)) as futardijtotal FROM fizoszasz" +
                " JOIN asztal_rendeles ON asztalrendelesid = fizoszasz_asztalrendelesid").firstOrNull()?.let {
            if (!it.nul("futardijtotal")) futardijtotal = r(it.d("futardijtotal"))
        }

        // Closing time and the "not closed" warning appear only for a report tied to a work day; a
        // null zaras_ido prints an empty time plus the bold warning.
        if (param.vanmunkanap) {
            ujsor {
                oszlop2a = szava("Zárás ideje:")
                oszlop2bb = param.zaras_ido?.toString() ?: ""
            }
            if (param.zaras_ido == null) ujsor {
                oszlop2a = szava("A munkanap nincs lezárva!")
                felkover = true
            }
        }
        // An optional filter caption supplied by the caller, shown only when non-empty.
        if (param.szurofejlec != "") ujsor {
            oszlop2a = param.szurofejlec
        }
        ujsor {
            oszlop1 = szava("Napi zárás")
            felkover = true
            vonal = true
        }
        ures()
        ujsor {
            oszlop1 = szava("Bevétel:")
            vonal = true
        }
        ujsor {
            oszlop2a = szava("Termékek:")
            // Products line = invoice totals minus service, rounding and courier fees. For
            // example, 10000 − 1000 − 2 − 500 = 8498.
            oszlop2bb = sz(bevFizSzamla - szervizz - bevFizKerek - futardijtotal) + penz
        }
        if (futardijtotal != 0.0)
            ujsor {
                oszlop2a = szava("Futárdíj:")
                oszlop2bb = sz(futardijtotal) + penz
            }
        if (bevFizKerek != 0.0) ujsor {
            oszlop2a = szava("Kerekítés:")
            oszlop2bb = sz(bevFizKerek) + penz
        }

        // The per-rate service breakdown is queried only when the currency suffix is exactly "
        // Ft"; in any other currency, a single summed service line is printed instead.
        val szervizafak = if (penz == " Ft") ds.query("SELECT IFNULL(SUM(szamla_afa_osszeg), 0) AS szervizosszeg," +
                " szamla_afa_ertek as afaertek FROM rendeles_szamlak_afa" +
                " JOIN fizoszasz ON fizoszasz_asztalrendelesid = szamla_afaasztalrendelesid WHERE szamla_afa_tipus = 1" +
                " GROUP BY szamla_afa_ertek") else listOf()
        if (szervizz > 0.0) {
            if (penz == " Ft") {
                // One line per service VAT rate, each rounded separately, so the lines may differ
                // from szervizz by rounding.
                for (sor in szervizafak) {
                    ujsor {
                        oszlop2a = szava("Szervizdíj") + " " + ts(sor.d("afaertek")) + "%:"
                        oszlop2bb = sz(r(sor.d("szervizosszeg"))) + penz
                    }
                }
            } else ujsor {
                oszlop2a = szava("Szervizdíj:")
                oszlop2bb = sz(r(szervizz)) + penz
            }
        }
        if (bevFizSzamlaBor > 0.0) ujsor {
            oszlop2a = szava("Borravaló:")
            oszlop2bb = sz(bevFizSzamlaBor) + penz
        }
        if (kifizetesek > 0.0) ujsor {
            oszlop2a = szava("Kifizetések:")
            oszlop2bb = sz(kifizetesek) + penz
        }
        if (vipfel > 0.0) ujsor {
            oszlop2a = szava("VIP feltöltés:")
            oszlop2bb = sz(vipfel) + penz
        }
        if (bevFizSzamlaVip > 0.0) ujsor {
            oszlop2a = szava("VIP fizetés:")
            oszlop2bb = sz(bevFizSzamlaVip) + penz
        }
        if (bevFizSzamlaHotel > 0.0) ujsor {
            oszlop2a = szava("Szobára terhelés:")
            oszlop2bb = sz(bevFizSzamlaHotel) + penz
        }
        // Cash-flow total: invoices − penznem 2 payments + tips − payouts + VIP top-ups − penznem
        // 7 payments. For example, 10000 − 1000 + 300 − 200 + 500 − 0 = 9600.
        ujsor {
            oszlop2a = szava("Összesen:")
            oszlop2bb = sz(bevFizSzamla - bevFizSzamlaVip + bevFizSzamlaBor - kifizetesek + vipfel - bevFizSzamlaHotel) + penz
            felkover = true
            vonal = true
        }

        // Discount given on paying orders, item by item: list price (plus modifier) minus paid
        // price, each side rounded to kerek. The +0.000001 nudges values that should end in
        // exactly .5 over the boundary despite binary floating point. For items in g or dkg the
        // modifier is added once rather than multiplied by the quantity. Menu components are left
        // out; only stand-alone items and menu headers (menu_id equal to their own id) count.
        ds.query("SELECT IFNULL(SUM( CASE WHEN kiszerelesnev = 'g' OR kiszerelesnev = 'dkg'" +
                " THEN ROUND( r.termek_ar * r.termek_db + IFNULL(r.modosito_osszeg, 0) + 0.000001 , " + kerek + ")" +
                " - ROUND(r.fizetett_ar * r.termek_db + 0.000001 , " + kerek + ") " +
                " ELSE ROUND((r.termek_ar + IFNULL(r.modosito_osszeg, 0)) * r.termek_db + 0.000001, " + kerek + ")" +
                " - ROUND(r.fizetett_ar * r.termek_db + 0.000001, " + kerek + ") END) ,0) as kedvezmeny " +
                " FROM fizoszasz JOIN rendeles r ON asztal_rendeles_id = fizoszasz_asztalrendelesid " +
                " JOIN termek ON r.termek_id = termekid JOIN termek_kiszereles ON r.ter_ki_id = termekkiszerelesid JOIN kiszereles ON termek_kiszereles.kiszereles_id = kiszerelesid " +
                " WHERE (r.menu_id IS NULL OR r.menu_id = r.rendelesid) AND storno_id IS NULL").firstOrNull()?.let {
            if (!it.nul("kedvezmeny")) bevFizSzamlaKedv = r(it.d("kedvezmeny"))
        }

        // The same list-minus-paid discount for staff orders, summed without per-item rounding and
        // with an empty storno_id also treated as not voided.
        ds.query("SELECT SUM((r.termek_ar + IFNULL(r.modosito_osszeg, 0) - r.fizetett_ar) * termek_db) as kedvezmeny " +
                " FROM rendeles r JOIN nemfizoszasz ON nemfizoszasz_asztalrendelesid = asztal_rendeles_id " +
                " WHERE (r.menu_id IS NULL OR r.menu_id = r.rendelesid) AND (storno_id IS NULL or storno_id = '')").firstOrNull()?.let {
            if (!it.nul("kedvezmeny")) bevNemfizSzamlaKedv = r(it.d("kedvezmeny"))
        }

        // Service charge on staff invoices per VAT rate, largest first. The grand total is
        // subtracted from the staff invoice line, and each rate is listed separately.
        val szemelyzetiszervizdij = mutableListOf<Pair<Double, Double>>()
        var szemelyzetiszervizdijtotal = 0.0
        for (sor in ds.query("SELECT szamla_afa_ertek, SUM(szamla_afa_osszeg) as osszeg" +
                " FROM nemfizszid" +
                " JOIN rendeles_szamlak_afa ON nemfizszid_szamlakid = szamla_afaszamlakid " +
                " WHERE rendeles_szamlak_afa.szamla_afa_tipus = 1" +
                " GROUP BY szamla_afa_ertek ORDER BY osszeg DESC")) {
            szemelyzetiszervizdijtotal += sor.d("osszeg")
            szemelyzetiszervizdij.add(Pair(sor.d("szamla_afa_ertek"), sor.d("osszeg")))
        }
        // The szum_nyomtat setting holds block switches on its first line and, optionally, a comma
        // list of VAT ids on its second line for the sold-products block.
        val szumnyom = b.ertek("szum_nyomtat").split('\n')
        val sz0 = szumnyom[0]

        // a szum_nyomtat első sorának i. karaktere ("1") kapcsolja be az adott blokkot
        fun kell(i: Int) = sz0.length > i && sz0.substring(i, i + 1) == "1"

        // The turnover block prints when flag 12 is "1" or the flag line is too short to reach
        // index 12, so a short setting string leaves it on.
        if (kell(12) || sz0.length < 13) {
            ures()
            ujsor {
                oszlop1 = szava("Forgalom:")
                vonal = true
            }
            ujsor {
                oszlop2a = szava("Fizetős számlák:")
                // Paying turnover excludes service and courier fees but, unlike the products line,
                // keeps the rounding adjustment.
                oszlop2bb = sz(bevFizSzamla - szervizz - futardijtotal) + penz
            }
            if (bevFizSzamlaKedv > 0.0)
                ujsor {
                    oszlop2a = szava("Kedvezmény:")
                    oszlop2bb = sz(bevFizSzamlaKedv) + penz
                }
            if (bevNemfizSzamla > 0.0) {
                ujsor {
                    oszlop2a = szava("Személyzeti számlák:")
                    // Staff invoices net of their service charge; the service is listed per rate
                    // right below.
                    oszlop2bb = sz(bevNemfizSzamla - szemelyzetiszervizdijtotal) + penz
                }
            }
            for ((ertek, osszeg) in szemelyzetiszervizdij) {
                ujsor {
                    oszlop2a = szava("Személyzeti szervizdíj") + " " + ts(ertek) + "%:"
                    oszlop2bb = sz(osszeg) + penz
                }
            }
            if (bevNemfizSzamlaKedv > 0.0)
                ujsor {
                    oszlop2a = szava("Személyzeti kedvezmény:")
                    oszlop2bb = sz(bevNemfizSzamlaKedv) + penz
                }
            ujsor {
                oszlop2a = szava("Összesen:")
                // List-price turnover: paying invoices without fees and service, plus the paying
                // discount, plus staff invoices and staff discount, so discounts are added back to
                // what was charged.
                oszlop2bb = sz(bevFizSzamla - futardijtotal - szervizz + bevFizSzamlaKedv + bevNemfizSzamla + bevNemfizSzamlaKedv) + penz
                felkover = true
                vonal = true
            }
        }

        ures()
        ujsor {
            oszlop1 = szava("Egyéb:")
            vonal = true
        }

        // Qualifies gep_id with the r alias for the join below, where the column resolves against
        // rendeles r; the elonyugta query keeps the unqualified param.szuro3 because only
        // asztal_rendeles is in scope there.
        val szuro3 = param.szuro3.replace("gep_id", "r.gep_id")

        // Voided items: list value and count of items that have a storno row, limited to orders of
        // the period that are not voided as a whole and to top-level items.
        ds.query("SELECT IFNULL(SUM((r.termek_ar + IFNULL(r.modosito_osszeg, 0)) * termek_db), 0) as sar, IFNULL(SUM(termek_db), 0) as sdb" +
                " FROM asztal_rendeles " +
                " JOIN rendeles r ON asztal_rendeles_id = asztalrendelesid" +
                " LEFT JOIN storno ON storno.rendeles_id = r.rendelesid " +
                " WHERE asztal_rendeles.munkanap_id IN (" + idoszak + ") " + szuro3 + " AND (r.menu_id IS NULL OR r.menu_id = rendelesid)" +
                " AND astorno_id IS NULL AND stornoid is not null").firstOrNull()?.let {
            val sar = r(it.d("sar"))
            if (sar > 0.0) ujsor {
                oszlop2a = szava("Sztornózott tételek:")
                oszlop2bb = sz(sar) + penz + " (" + ts(it.d("sdb")) + " " + szava("db") + ")"
            }
        }

        // Voided invoices with a positive total: their sum and count, printed only when the sum is
        // positive.
        ds.query("SELECT IFNULL(SUM(szamla_vegosszeg), 0) as szar, IFNULL(COUNT(*), 0) as szdb" +
                " FROM rendeles_szamlak " +
                " WHERE munkanap_id IN (" + idoszak + ") " + szuro + " AND szamla_vegosszeg > 0 AND sstorno_id IS NOT NULL").firstOrNull()?.let {
            val sar = r(it.d("szar"))
            if (sar > 0.0) ujsor {
                oszlop2a = szava("Sztornózott számlák:")
                oszlop2bb = sz(sar) + penz + " (" + ts(it.d("szdb")) + " " + szava("db") + ")"
            }
        }

        // Counts distinct paying invoices whose order has at least one rendeles row; the join
        // through rendeles only filters, and DISTINCT removes the duplicates it creates.
        ds.query("SELECT COUNT(DISTINCT szamlakid) as fizdarab FROM rendeles_szamlak JOIN rendeles ON sz_asztal_rendeles_id = asztal_rendeles_id JOIN fizszid ON fizszid_szamlakid = szamlakid").firstOrNull()?.let {
            val fizdarab = it.d("fizdarab")
            if (fizdarab > 0.0) ujsor {
                oszlop2a = szava("Számlák száma:")
                oszlop2bb = ts(fizdarab)
            }
        }

        // Number of staff invoices; COUNT(*) is never NULL, so the IFNULL has no effect, and zero
        // prints nothing.
        ds.query("SELECT IFNULL(COUNT(*), 0) as fizdarab FROM nemfizszid").firstOrNull()?.let {
            val fizdarab = it.d("fizdarab")
            if (fizdarab > 0.0) ujsor {
                oszlop2a = szava("Személyzeti számlák száma:")
                oszlop2bb = ts(fizdarab)
            }
        }

        // Sum of pre-receipt print counts for orders of the period, filtered with the unqualified
        // szuro3.
        ds.query("SELECT IFNULL(SUM(elonyugta_nyomdb), 0) as elonyugta FROM asztal_rendeles" +
                " WHERE asztal_rendeles.munkanap_id IN (" + idoszak + ") " + param.szuro3).firstOrNull()?.let {
            val elonyugta = it.d("elonyugta")
            if (elonyugta > 0.0) ujsor {
                oszlop2a = szava("Előnyugták száma:")
                oszlop2bb = ts(elonyugta)
            }
        }

        // Guests on paying orders: a null or zero seat count counts as 1 guest, and
        // partial-payment orders (reszfizetes set) and voided orders are skipped.
        ds.query("SELECT SUM(CASE WHEN IFNULL(szekszam, 1) = 0 THEN 1 ELSE IFNULL(szekszam, 1) END) as szekszam" +
                " FROM asztal_rendeles " +
                " JOIN fizoszasz ON asztalrendelesid = fizoszasz_asztalrendelesid WHERE IFNULL(reszfizetes, 0) = 0 AND astorno_id is null").firstOrNull()?.let {
            if (!it.nul("szekszam")) {
                val vendegszam = it.d("szekszam").toInt()
                if (vendegszam > 0) ujsor {
                    oszlop2a = szava("Vendégek száma:")
                    oszlop2bb = vendegszam.toString()
                }
            }
        }

        // Open-table value is shown only while the work day is open. It is not limited to the
        // period: it sums every unpaid (fizetve IS NULL) top-level item whose order status is null
        // or 1.
        if (param.vanmunkanap && param.zaras_ido == null) {
            ds.query("SELECT IFNULL(SUM((r.termek_ar + IFNULL(r.modosito_osszeg, 0)) * termek_db), 0) as nyasztal" +
                    " FROM rendeles r, asztal_rendeles" +
                    " WHERE storno_id is null AND (r.menu_id IS NULL OR menu_id = r.rendelesid) " +
                    " AND asztal_rendeles_id = asztalrendelesid AND (fizetve IS NULL) AND (status IS NULL OR status = 1)").firstOrNull()?.let {
                val nyasztal = r(it.d("nyasztal"))
                if (nyasztal > 0.0) ujsor {
                    oszlop2a = szava("Nyitott asztalok:")
                    oszlop2bb = sz(nyasztal) + penz
                }
            }
        }

        ures()

        // Payment instruments block. The innermost union collects every (currency, rate) pair that
        // occurs in payments, tips or VIP top-ups, plus a (-1, 0) row so that currency 0 is always
        // present with rate 1. Invoice payments (t2), tips (t3) and top-ups (t5) are then attached
        // per currency and rate. Rows where all three are zero are dropped, except currency 0.
        if (kell(0)) {
            val sorok = ds.query("SELECT * FROM (  SELECT t.*, IFNULL(t2.osszeg,0) as szamla, IFNULL(t3.osszeg,0) as borravalo, IFNULL(t5.osszeg, 0) as vipfel" +
                    " FROM (  SELECT DISTINCT penznem as fizetoeszkozid, IFNULL(arfolyam, 1) as arfolyam, rovidnev, hosszunev, rnev" +
                    " FROM (  SELECT munkanap_id, penznem FROM rendeles_szamlak JOIN fizszid ON fizszid_szamlakid = szamlakid " +
                    " JOIN rendeles_kifizetes rk ON rk.szamlak_id = szamlakid AND (blokkszam = '' OR blokkszam IS NULL or blokkszam = 2) " +
                    " UNION SELECT munkanap_id, penznem FROM rendeles_szamlak JOIN fizszid2 ON fizszid2_szamlakid = szamlakid JOIN borravalo b ON b.szamlak_id = szamlakid " +
                    " UNION SELECT vt_munkanap_id, IFNULL(vt_penznem, 0) FROM vip_tranzakcio WHERE " + viptranszuro + " AND tranzakcio_tipus = 2 " +
                    " UNION SELECT -1, 0) t " +
                    " LEFT JOIN munkanap_arfolyam m ON m.munkanap_id = t.munkanap_id AND t.penznem = m.fizetoeszkoz_id " +
                    " JOIN fizetoeszkoz f ON penznem = f.fizetoeszkozid ) t " +
                    " LEFT JOIN ( SELECT IFNULL(arfolyam, 1) as arfolyama, penznem, SUM(rendkifiz_osszeg) as osszeg FROM rendeles_kifizetes " +
                    " JOIN fizszid3 ON fizszid3_szamlakid = szamlak_id JOIN rendeles_szamlak rsz ON szamlakid = szamlak_id " +
                    " LEFT JOIN munkanap_arfolyam m ON m.munkanap_id = rsz.munkanap_id AND fizetoeszkoz_id = penznem " +
                    " WHERE (blokkszam IS NULL or blokkszam = 2) GROUP BY penznem, arfolyam ORDER BY penznem) t2 ON t2.penznem = t.fizetoeszkozid AND t2.arfolyama = t.arfolyam " +
                    " LEFT JOIN ( SELECT IFNULL(arfolyam, 1) as arfolyama, penznem, SUM(borravalo_osszeg) as osszeg FROM borravalo " +
                    " JOIN fizszid4 ON fizszid4_szamlakid = szamlak_id JOIN rendeles_szamlak rsz ON szamlakid = szamlak_id " +
                    " LEFT JOIN munkanap_arfolyam m ON m.munkanap_id = rsz.munkanap_id AND fizetoeszkoz_id = penznem " +
                    " GROUP BY penznem, arfolyam ORDER BY penznem) t3 ON t3.penznem = t.fizetoeszkozid AND t3.arfolyama = t.arfolyam " +
                    " LEFT JOIN ( SELECT IFNULL(arfolyam,1) as arfolyama, vt_penznem as penznem, SUM(osszeg) as osszeg FROM vip_tranzakcio " +
                    " LEFT JOIN munkanap_arfolyam m ON m.munkanap_id = vt_munkanap_id AND fizetoeszkoz_id = vt_penznem " +
                    " WHERE tranzakcio_tipus = 2 AND " + viptranszuro +
                    " GROUP BY IFNULL(vt_penznem, 0), arfolyam ORDER BY penznem " +
                    " ) t5 ON t5.penznem = t.fizetoeszkozid AND t5.arfolyama = t.arfolyam " +
                    " ) t4 WHERE vipfel != 0 OR szamla != 0 OR borravalo != 0 OR fizetoeszkozid = 0")

            if (sorok.isNotEmpty()) {
                ujsor {
                    oszlop1 = szava("Fizetőeszközök:")
                    vonal = true
                }
                for (sor in sorok) {
                    var osszes1 = 0.0
                    var osszes2 = 0.0
                    val arfolyam = sor.d("arfolyam")
                    val rovid = sor.s("rovidnev")
                    // An exchange rate of exactly 1.0 marks amounts in the base currency; they are
                    // printed with the currency's short name, and currency 0 always gets its
                    // Számla and Összesen lines, even at zero.
                    if (arfolyam == 1.0) {
                        ujsor {
                            oszlop2a = App.ekezetconvert(sor.s("hosszunev"))
                        }
                        if (sor.d("szamla") > 0.0 || sor.s("fizetoeszkozid") == "0") {
                            ujsor {
                                oszlop3a = szava("Számla:")
                                oszlop3b = sz(r(sor.d("szamla"))) + " " + rovid
                                margbal = 20
                            }
                            osszes1 += r(sor.d("szamla"))
                        }
                        if (sor.d("borravalo") > 0.0) {
                            ujsor {
                                oszlop3a = szava("Borravaló:")
                                oszlop3b = sz(r(sor.d("borravalo"))) + " " + rovid
                                margbal = 20
                            }
                            osszes1 += r(sor.d("borravalo"))
                        }
                        if (sor.d("vipfel") > 0.0) {
                            ujsor {
                                oszlop3a = szava("VIP feltöltés:")
                                oszlop3b = sz(r(sor.d("vipfel"))) + " " + rovid
                                margbal = 20
                            }
                            osszes1 += r(sor.d("vipfel"))
                        }
                        if (osszes1 > 0.0 || sor.s("fizetoeszkozid") == "0")
                            ujsor {
                                oszlop3a = szava("Összesen:")
                                oszlop3b = sz(osszes1) + penz
                                felkover = true
                                margbal = 20
                            }

                    } else {
                        // Foreign-currency rows show each amount rounded to two decimals, its
                        // converted value, and a combined total in both. For example, 12.5 at rate
                        // 400 gives 5000 in the base currency.
                        val arf = r(arfolyam)
                        ujsor {
                            oszlop2a = App.ekezetconvert(sor.s("hosszunev")) + " (" + ts(arf) + penz + ")"
                        }
                        for ((oszlop, cim) in listOf("szamla" to "+Számla:", "borravalo" to "+Borravaló:", "vipfel" to "+VIP feltöltés:")) {
                            if (sor.d(oszlop) > 0.0) {
                                val ertek = rk(sor.d(oszlop), 2)
                                ujsor {
                                    oszlop3a = szava(cim)
                                    oszlop3b = ts(ertek) + " " + rovid
                                    oszlop3c = sz(ertek * arf) + penz
                                    margbal = 20
                                }
                                osszes1 += ertek
                                osszes2 += ertek * arf
                            }
                        }
                        if (osszes1 > 0.0)
                            ujsor {
                                oszlop3a = szava("Összesen:")
                                oszlop3b = ts(osszes1) + " " + rovid
                                oszlop3c = sz(osszes2) + penz
                                felkover = true
                                margbal = 20
                            }
                    }
                }
                ures()
            }
        }

        // Replaces a zero unit price with 0.00000001, so that the proportional split of a menu
        // price below never divides by zero; a zero-priced component then gets an almost-zero
        // share.
        val nulla = "CASE WHEN IFNULL(r2.modosito_osszeg,0) + r2.termek_ar = 0 THEN 0.00000001 ELSE IFNULL(r2.modosito_osszeg,0) + r2.termek_ar END"
        val termekar = "CASE WHEN IFNULL(modosito_osszeg,0) + termek_ar = 0 THEN 0.00000001 ELSE IFNULL(modosito_osszeg,0) + termek_ar END"
        // The item-level VAT rate override, with the product's VAT rate as fallback.
        val rafaertek = "IFNULL(r.rafaertek, afa_ertek)"

        if (kell(1)) {
            // VAT summary in two halves. For menu components, the menu header's paid amount
            // (scaled by fizetve/1000, where 1000 gives factor 1) is split among the components in
            // proportion to list price × quantity, and VAT is taken at each component's rate. For
            // example, header 3000 with components 1000 and 2000 yields 1000 and 2000. For plain
            // items, rounded paid amounts are summed per product and rate. The outer query merges
            // both halves per VAT label.
            val sorok = ds.query("SELECT afa_nev, afa_ertek, SUM(afa) as afaertek, SUM(brutto) as brutto FROM ( " +
                    " SELECT afa_id, afa_nev, afa_ertek, SUM(afaertek) as afa, SUM(brutto) as brutto FROM ( " +
                    " SELECT afa_id, " + afanev("afa_nev", "IFNULL(r.rafaertek, afa_ertek)") + " as afa_nev, IFNULL(r.rafaertek, afa_ertek) as afa_ertek, " +
                    " SUM(CASE WHEN r2.rendelesid = r2.menu_id THEN r2.fizetett_ar * r2.termek_db * r2.fizetve / 1000.0 ELSE 0 END ) * " +
                    " (r.termekar) * r.termek_db / SUM(CASE WHEN r2.rendelesid != r2.menu_id THEN (" + nulla + ") * r2.termek_db * r2.fizetve / 1000.0 ELSE 0 END ) " +
                    " * (1 - 1 / (1 + IFNULL(r.rafaertek, afa_ertek) / 100.0)) as afaertek, " +
                    " SUM(CASE WHEN r2.rendelesid = r2.menu_id THEN r2.fizetett_ar * r2.termek_db * r2.fizetve / 1000.0 ELSE 0 END ) * " +
                    " (r.termekar) * r.termek_db / SUM(CASE WHEN r2.rendelesid != r2.menu_id THEN (" + nulla + ") * r2.termek_db * r2.fizetve / 1000.0 ELSE 0 END ) as brutto " +
                    " FROM (SELECT termek_id, rendelesid, " + termekar + " AS termekar, termek_db, rafaertek, menu_id FROM rendeles r " +
                    " JOIN fizoszasz ON r.asztal_rendeles_id = fizoszasz_asztalrendelesid " +
                    " WHERE r.menu_id is not null AND r.fizetve IS NOT NULL AND r.fizetve <> '' AND (r.storno_id IS NULL OR r.storno_id = '') AND r.menu_id <> r.rendelesid) r " +
                    " JOIN rendeles r2 ON r2.menu_id = r.menu_id AND (r2.storno_id IS NULL OR r2.storno_id = '') " +
                    " JOIN termek on r.termek_id = termekid JOIN afa on termek.afa_id = afaid " +
                    " GROUP BY r.rendelesid) t GROUP BY afa_id, afa_ertek " +
                    " UNION ALL " +
                    " SELECT afa_id, " + afanev("afa_nev", "IFNULL(rafaertek, afa_ertek)") + " as afa_nev, IFNULL(rafaertek, afa_ertek) as afa_ertek, " +
                    " SUM(brutto * (1 - 1 / (1 + IFNULL(rafaertek, afa_ertek) / 100.0))) as afa, sum(brutto) as brutto " +
                    " FROM (SELECT termek_id, SUM( ROUND(fizetett_ar * termek_db * fizetve / 1000.0 + 0.0001, " + kerek + ")) as brutto, rafaertek " +
                    " FROM fizoszasz2 JOIN rendeles ON asztal_rendeles_id = fizoszasz2_asztalrendelesid " +
                    " WHERE fizetve IS NOT NULL AND storno_id IS NULL AND menu_id is null GROUP BY termek_id, rafaertek ) t " +
                    " JOIN termek ON termekid = termek_id JOIN afa ON afaid = afa_id " +
                    " GROUP BY afa.afa_nev, IFNULL(rafaertek, afa_ertek) ) t GROUP BY afa_nev")

            if (sorok.isNotEmpty()) {
                var ossznetto = 0.0
                var osszafa = 0.0
                var osszbrutto = 0.0

                ujsor {
                    oszlop1 = szava("ÁFA összesítő:")
                    vonal = true
                }
                ujsor {
                    oszlop3a = szava("Nettó")
                    oszlop3b = szava("ÁFA")
                    oszlop3c = szava("Bruttó")
                }

                for (sor in sorok) {
                    // Net is derived as rounded gross minus rounded VAT, so net + VAT equals gross
                    // on every printed line and in the totals.
                    val brutto = r(sor.d("brutto"))
                    val afa = r(sor.d("afaertek"))
                    ujsor {
                        oszlop2a = App.ekezetconvert(sor.s("afa_nev"))
                    }
                    ujsor {
                        oszlop3a = sz(brutto - afa) + penz
                        oszlop3b = sz(afa) + penz
                        oszlop3c = sz(brutto) + penz
                    }
                    ossznetto += brutto - afa
                    osszafa += afa
                    osszbrutto += brutto
                }
                ujsor {
                    oszlop2a = szava("Összesen:")
                    felkover = true
                }
                ujsor {
                    oszlop3a = sz(ossznetto) + penz
                    oszlop3b = sz(osszafa) + penz
                    oszlop3c = sz(osszbrutto) + penz
                    felkover = true
                }
                ures()
            }
        }

        if (kell(2)) {
            // Turnover by VAT label split into paying and staff columns, over all invoices of the
            // period (oszasz). In the inner queries the column named afa holds the gross amount.
            // The staff flag comes from a LEFT JOIN restricted to szemelyzet = 1, so any other
            // customer or no customer counts as paying. Menu components share the header price the
            // same way as in the VAT summary.
            val sorok = ds.query("SELECT afa_id, afa_nev, afa_ertek, SUM( CASE WHEN szemelyzet = 1 THEN afa ELSE 0 END ) as nemfizetos, " +
                    "SUM( CASE WHEN szemelyzet = 0 THEN afa ELSE 0 END ) as fizetos, szemelyzet FROM ( " +
                    " SELECT afa_id, afa_nev, afa_ertek, SUM(afaertek) as afa, szemelyzet FROM ( " +
                    " SELECT afa_id, " + afanev("afa_nev", "IFNULL(r.rafaertek, afa_ertek)") + " as afa_nev, IFNULL(r.rafaertek, afa_ertek) as afa_ertek, " +
                    " SUM(CASE WHEN r2.rendelesid = r2.menu_id THEN r2.fizetett_ar * r2.termek_db * r2.fizetve / 1000.0 ELSE 0 END ) * " +
                    " (r.termekar) * r.termek_db / SUM(CASE WHEN r2.rendelesid != r2.menu_id THEN (" + nulla + ") * r2.termek_db * r2.fizetve / 1000.0 ELSE 0 END ) " +
                    " as afaertek, IFNULL(szemelyzet, 0) as szemelyzet " +
                    " FROM (SELECT asztal_rendeles_id, termek_id, rendelesid, " + termekar + " AS termekar, termek_db, rafaertek, menu_id FROM rendeles r " +
                    " JOIN oszasz ON r.asztal_rendeles_id = oszasz_asztalrendelesid " +
                    " WHERE r.menu_id is not null AND r.fizetve IS NOT NULL AND r.storno_id IS NULL AND r.menu_id <> r.rendelesid) r " +
                    " JOIN rendeles r2 ON r2.menu_id = r.menu_id AND r2.storno_id IS NULL " +
                    " JOIN termek on r.termek_id = termekid JOIN afa on termek.afa_id = afaid " +
                    " JOIN asztal_rendeles ar ON r.asztal_rendeles_id = ar.asztalrendelesid " +
                    " LEFT JOIN vip_ugyfel ON ugyfelid = vip_id AND szemelyzet = 1 " +
                    " GROUP BY r.rendelesid) t GROUP BY afa_id, afa_ertek, szemelyzet " +
                    " UNION ALL " +
                    " SELECT afa_id, " + afanev("afa.afa_nev", "IFNULL(rafaertek, afa_ertek)") + " as afa_nev, IFNULL(rafaertek, afa_ertek) as afa_ertek, " +
                    " SUM(ROUND(fizetett_ar * termek_db * fizetve / 1000.0 + 0.0001 , " + kerek + ")) as afa, IFNULL(szemelyzet, 0) as szemelyzet " +
                    " FROM rendeles JOIN oszasz2 ON asztal_rendeles_id = oszasz2_asztalrendelesid " +
                    " JOIN asztal_rendeles ar ON rendeles.asztal_rendeles_id = ar.asztalrendelesid " +
                    " LEFT JOIN vip_ugyfel ON ugyfelid = ar.vip_id AND szemelyzet = 1 " +
                    " JOIN termek on termek_id = termekid JOIN afa ON termek.afa_id = afaid " +
                    " WHERE rendeles.menu_id IS NULL AND fizetve IS NOT NULL AND storno_id IS NULL " +
                    " GROUP BY afa_id, IFNULL(rafaertek, afa_ertek), vip_ugyfel.szemelyzet ) t66 GROUP BY afa_nev, afa_ertek")

            if (sorok.isNotEmpty()) {
                var osszfizet = 0.0
                var ossznemfizetos = 0.0
                ujsor {
                    oszlop1 = szava("Forgalom ÁFA szerint:")
                    vonal = true
                }
                ujsor {
                    oszlop3b = szava("Fizetős")
                    oszlop3c = szava("Személyzeti")
                }

                for (sor in sorok) {
                    val fiz = r(sor.d("fizetos"))
                    val nemfiz = r(sor.d("nemfizetos"))
                    ujsor {
                        oszlop2a = App.ekezetconvert(sor.s("afa_nev"))
                    }
                    ujsor {
                        oszlop3b = sz(fiz) + penz
                        oszlop3c = sz(nemfiz) + penz
                    }
                    osszfizet += fiz
                    ossznemfizetos += nemfiz
                }
                ujsor {
                    oszlop2a = szava("Összesen:")
                    felkover = true
                }
                ujsor {
                    oszlop3b = sz(osszfizet) + penz
                    oszlop3c = sz(ossznemfizetos) + penz
                    felkover = true
                }
                ures()
            }
        }

        // Spreads a menu header's discount (list minus paid, times quantity) over its components
        // by their share of the summed component list prices. For example, 500 split over
        // components priced 1000 and 1500 gives 200 and 300; a zero-priced component gets 0.
        val menuarany = " ((r2.termek_ar + IFNULL(r2.modosito_osszeg, 0)) * r2.termek_db - r2.fizetett_ar * r2.termek_db )" +
                " * (SELECT CASE WHEN r.termek_ar + IFNULL(r.modosito_osszeg,0) != 0 THEN ( " +
                " r.termek_ar + IFNULL(r.modosito_osszeg ,0)) / (SELECT SUM(r3.termek_ar + IFNULL(r3.modosito_osszeg ,0 )) " +
                " FROM rendeles r3 WHERE r3.rendelesid != r3.menu_id AND r3.menu_id = r.menu_id) ELSE 0 end) as kedvezmeny, "

        // Joins the three percentage discounts that may apply to an item: k1 from the item's own
        // discount, k2 from the order's discount, and k3 from the VIP customer's discount. Each
        // matches only if defined for the product's parent category (t.szulo).
        val kedvjoin1 = " LEFT JOIN vip_ugyfel v ON ar.vip_id = v.ugyfelid " +
                " LEFT JOIN kedvezmeny_kategoria k1 ON k1.kedvezmeny_id = r.kedvezmeny_id AND k1.kategoria_id = t.szulo " +
                " LEFT JOIN kedvezmeny_kategoria k2 ON k2.kedvezmeny_id = ar.kedvezmeny_id and k2.kategoria_id = t.szulo " +
                " LEFT JOIN kedvezmeny_kategoria k3 ON k3.kedvezmeny_id = v.kedvezmeny and k3.kategoria_id = t.szulo "

        // The same three joins keyed to the menu header's product category (t2.szulo), used for
        // menu components.
        val kedvjoin2 = " LEFT JOIN vip_ugyfel v ON ar.vip_id = v.ugyfelid " +
                " LEFT JOIN kedvezmeny_kategoria k1 ON k1.kedvezmeny_id = r.kedvezmeny_id AND k1.kategoria_id = t2.szulo " +
                " LEFT JOIN kedvezmeny_kategoria k2 ON k2.kedvezmeny_id = ar.kedvezmeny_id and k2.kategoria_id = t2.szulo " +
                " LEFT JOIN kedvezmeny_kategoria k3 ON k3.kedvezmeny_id = v.kedvezmeny and k3.kategoria_id = t2.szulo "

        // Paying-customer discounts, enabled by flag 3. Each item's total discount (list minus
        // paid) is credited to the single source with the largest candidate amount from kkedv, and
        // ties go to the earlier of k1..k6. Candidate examples: 10 % on price 1000, quantity 2,
        // fizetve 1000 gives k1 = 200; a periodic price of 800 instead of 1000 on 2 pieces gives
        // k4 = 400.
        if (kell(3))
            // When all six candidates are zero, the order type decides: hazhoz_tipus 1 or 4 gives
            // -50000, 2 or 3 gives -60000, otherwise k2's id, then k1's id, then -40000. Synthetic
            // ids -10000, -20000 and -30000 stand for periodic price, amount and coupon. Ids with
            // no kedvezmeny row get a name from the CASE, with 'VIP' for any unlisted id, and rows
            // whose chosen id is null are left out.
            kedvezmenyblokk(ds.query("SELECT IFNULL(kedvezmenyid, kedvezmeny_id) as kedvezmenyid, SUM(kedvezmeny) as kedvezmeny, afaid, afa_ertek, afa_nev, " +
                    " IFNULL(kedvezmeny_nev, (SELECT CASE WHEN kedvezmeny_id = -10000 THEN 'idoszak' WHEN kedvezmeny_id = -20000 THEN 'osszegszeru' WHEN kedvezmeny_id = -30000 THEN 'Kupon' WHEN kedvezmeny_id = -50000 THEN 'netpincer' WHEN kedvezmeny_id = -60000 THEN 'Wolt' ELSE 'VIP' END)) as kedv_nev FROM " +
                    " (" + legnagyobb("CASE WHEN hazhoz_tipus IS NOT NULL AND hazhoz_tipus IN (1,4) THEN -50000 WHEN hazhoz_tipus IS NOT NULL AND hazhoz_tipus IN (2,3) THEN -60000 ELSE IFNULL(k2kedv_id, IFNULL(k1kedv_id, -40000)) END", "-10000", "-20000", "-30000") +
                    " FROM (SELECT vip_id, " + afanev("afa_nev", "IFNULL(rafaertek, afa_ertek)") + " as afa_nev, afaid, IFNULL(rafaertek, afa_ertek) as afa_ertek, " +
                    " (termek_ar + IFNULL(modosito_osszeg , 0)) * termek_db - r.fizetett_ar * r.termek_db as kedvezmeny, " +
                    kkedv("r", "fizetve") + ", hazhoz_tipus " +
                    " FROM rendeles r JOIN termek t ON t.termekid = r.termek_id JOIN afa a ON a.afaid = t.afa_id " +
                    " JOIN asztal_rendeles ar ON r.asztal_rendeles_id = ar.asztalrendelesid JOIN fizoszasz2 ON ar.asztalrendelesid = fizoszasz2_asztalrendelesid " +
                    kedvjoin1 +
                    " WHERE r.menu_id IS NULL AND fizetve IS NOT NULL AND storno_id IS NULL AND " +
                    " (r.kedvezmeny_osszeg IS NOT NULL OR ar.kedvezmeny_id IS NOT NULL OR r.kedvezmeny_kupon is not null OR r.idoszakos_ar IS NOT NULL OR hazhoz_tipus IS NOT NULL OR " +
                    " r.kedvezmeny_id IS NOT NULL OR ar.vip_id IS NOT NULL ) AND ar.astorno_id IS NULL " +
                    " UNION ALL " +
                    " SELECT vip_id, " + afanev("afa_nev", rafaertek) + " as afa_nev, afaid, IFNULL(r.rafaertek, afa_ertek) as afa_ertek, " + menuarany +
                    kkedv("r2", "r2.fizetve") + ", hazhoz_tipus " +
                    " FROM rendeles r JOIN rendeles r2 ON r.menu_id = r2.rendelesid JOIN termek t ON t.termekid = r.termek_id JOIN afa a ON a.afaid = t.afa_id " +
                    " JOIN termek t2 ON t2.termekid = r2.termek_id JOIN asztal_rendeles ar ON r.asztal_rendeles_id = ar.asztalrendelesid " +
                    " JOIN fizoszasz ON ar.asztalrendelesid = fizoszasz_asztalrendelesid " +
                    kedvjoin2 +
                    " WHERE r.menu_id IS NOT NULL AND r.menu_id != r.rendelesid AND r2.fizetve IS NOT NULL AND r2.storno_id IS NULL AND " +
                    "((r2.kedvezmeny_osszeg IS NOT NULL AND r2.kedvezmeny_osszeg <> '') OR " +
                    " ar.kedvezmeny_id IS NOT NULL OR hazhoz_tipus IS NOT NULL OR r2.idoszakos_ar IS NOT NULL OR r2.kedvezmeny_id IS NOT NULL OR r2.kedvezmeny_kupon is not null OR " +
                    " ar.vip_id IS NOT NULL ) AND ar.astorno_id IS NULL ) t ) t2 " +
                    " LEFT JOIN kedvezmeny ON kedvezmeny_id = kedvezmenyid WHERE t2.kedvezmeny_id is not null GROUP BY kedvezmeny_id, afa_nev ORDER BY kedv_nev, kedvezmeny_id, afa_nev"), "Kedvezmény:")

        // Staff consumption per VAT label: menu components get their share of the header's paid
        // amount in proportion to their list value, plain items add their rounded paid amounts,
        // and the outer query merges both per label.
        if (kell(4)) {
            val sorok = ds.query("SELECT SUM(ar) AS ar, afa_id, afa_nev, afa_ertek FROM ( " +
                    " SELECT SUM(( SELECT fizetett_ar * termek_db * IFNULL(fizetve,0)/1000.0000 FROM rendeles r3 WHERE r3.menu_id = r.menu_id AND r3.menu_id = r3.rendelesid) " +
                    " * ((termek_ar + IFNULL(modosito_osszeg, 0)) * termek_db * IFNULL(fizetve,0)/1000.000) / ( " +
                    " SELECT SUM(( (termek_ar + 0.00000001) + IFNULL(modosito_osszeg,0)) * termek_db * IFNULL(fizetve,0)/1000.000) FROM rendeles r2 " +
                    " WHERE r2.menu_id = r.menu_id AND r2.menu_id <> r2.rendelesid)) AS ar, afa_id, " + afanev("afa_nev", "IFNULL(rafaertek, afa_ertek)") +
                    " AS afa_nev, IFNULL(rafaertek, afa_ertek) AS afa_ertek " +
                    " FROM rendeles r JOIN nemfizoszasz ON asztal_rendeles_id = nemfizoszasz_asztalrendelesid JOIN termek ON termekid = termek_id JOIN afa ON afaid = afa_id " +
                    " WHERE fizetve IS NOT NULL AND r.menu_id IS NOT NULL AND r.menu_id <> r.rendelesid AND storno_id IS NULL GROUP BY afa_id, IFNULL(rafaertek, afa_ertek) " +
                    " UNION ALL " +
                    " SELECT SUM( ROUND( fizetett_ar * termek_db + 0.00000001 , " + kerek + ")) AS ar, afa_id, " + afanev("afa_nev", "IFNULL(rafaertek, afa_ertek)") +
                    " AS afa_nev, IFNULL(rafaertek, afa_ertek) AS afa_ertek " +
                    " FROM rendeles JOIN nemfizoszasz2 ON asztal_rendeles_id = nemfizoszasz2_asztalrendelesid JOIN termek ON termekid = termek_id JOIN afa ON afaid = afa_id " +
                    " WHERE rendeles.menu_id IS NULL AND storno_id IS NULL GROUP BY afa_id, IFNULL(rafaertek, afa_ertek)) t GROUP BY afa_nev")

            if (sorok.isNotEmpty()) {
                ujsor {
                    oszlop1 = szava("Személyzeti fogyasztás:")
                    vonal = true
                }
                ujsor {
                    oszlop3b = szava("ÁFA")
                    oszlop3c = szava("Bruttó")
                }
                var osszesszem = 0.0
                var osszesszemafa = 0.0

                for (sor in sorok) {
                    val aktszemossz = r(sor.d("ar"))
                    // VAT is extracted from the already-rounded gross with the row's rate and then
                    // rounded again, so the totals add the printed figures.
                    val aktszemafa = r((1.0 - 1.0 / (1.0 + sor.d("afa_ertek") / 100)) * aktszemossz)
                    ujsor {
                        oszlop3a = App.ekezetconvert(sor.s("afa_nev"))
                        oszlop3b = sz(aktszemafa) + penz
                        oszlop3c = sz(aktszemossz) + penz
                        margbal = 20
                    }

                    osszesszemafa += aktszemafa
                    osszesszem += aktszemossz
                }
                if (osszesszem > 0.0) ujsor {
                    oszlop3a = szava("Összesen:")
                    oszlop3b = sz(osszesszemafa) + penz
                    oszlop3c = sz(osszesszem) + penz
                    felkover = true
                    margbal = 20
                }
                ures()
            }

            // Staff consumption per person and VAT rate. The joined subquery t adds each person's
            // overall paid (tar) and list (tteljes_ar) totals. Sorting by tteljes_ar and then
            // vip_id, both descending, keeps every person's rows together, with the biggest
            // consumer first.
            val sorok2 = ds.query("SELECT vip_szemely.nev AS nev, vip_id, " + afanev("afa_nev", "afa_ertek") +
                    " AS afa_nev, IFNULL(SUM(ROUND( (termek_ar + IFNULL(modosito_osszeg,0)) * termek_db+ 0.00000001, " + kerek + ")), 0) AS teljes_ar, " +
                    " IFNULL(SUM( ROUND(fizetett_ar * termek_db + 0.00000001, " + kerek + ")), 0) AS ar, IFNULL(tar, 0) as tar, IFNULL(tteljes_ar, 0) as tteljes_ar " +
                    " FROM rendeles JOIN nemfizoszasz ON asztal_rendeles_id = nemfizoszasz_asztalrendelesid JOIN termek ON termekid = termek_id " +
                    " JOIN asztal_rendeles ON asztalrendelesid = asztal_rendeles_id JOIN vip_ugyfel ON vip_id = ugyfelid JOIN vip_szemely ON szemelyid = szemely_id JOIN afa ON termek.afa_id = afaid " +
                    " JOIN ( SELECT vip_id AS tvipid, SUM(ROUND((termek_ar + IFNULL(modosito_osszeg,0) ) *termek_db + 0.00000001, " + kerek + ")) AS tteljes_ar, " +
                    " SUM( ROUND(fizetett_ar * termek_db + 0.00000001, " + kerek + ") ) AS tar " +
                    " FROM rendeles JOIN nemfizoszasz2 ON asztal_rendeles_id = nemfizoszasz2_asztalrendelesid JOIN termek ON termekid = termek_id " +
                    " JOIN asztal_rendeles ON asztalrendelesid = asztal_rendeles_id JOIN vip_ugyfel ON vip_id = ugyfelid JOIN vip_szemely ON szemelyid = szemely_id JOIN afa ON termek.afa_id = afaid " +
                    " WHERE (rendeles.menu_id IS NULL OR rendeles.menu_id = rendeles.rendelesid) AND storno_id IS NULL GROUP BY vip_id) t ON t.tvipid = vip_id " +
                    " WHERE (rendeles.menu_id IS NULL OR rendeles.menu_id = rendeles.rendelesid) AND storno_id IS NULL " +
                    " GROUP BY vip_id, afaid, afa_ertek ORDER BY tteljes_ar DESC, vip_id DESC")
            if (sorok2.isNotEmpty()) {
                ujsor {
                    oszlop1 = szava("Személyzeti fogyasztás személyenként:")
                    vonal = true
                }
                // -1 as the starting person id makes the first row open a person header unless its
                // vip_id is -1.
                var aktvip = -1L
                var szemkedvezmenyes = 0.0
                var szemtotal = 0.0

                for (sor in sorok2) {
                    val vipid = sor.d("vip_id").toLong()
                    // On a new person, the header row shows that person's totals from t, and only
                    // these header values feed the grand totals, so each person is counted once
                    // however many rate rows follow.
                    if (aktvip != vipid) {
                        ujsor {
                            oszlop3a = sor.s("nev")
                            oszlop3b = sz(r(sor.d("tar"))) + penz
                            oszlop3c = sz(r(sor.d("tteljes_ar"))) + penz
                        }
                        aktvip = vipid

                        if (!sor.nul("tar")) szemkedvezmenyes += r(sor.d("tar"))
                        if (!sor.nul("tteljes_ar")) {
                            szemtotal += r(sor.d("tteljes_ar"))
                        }
                    }
                    ujsor {
                        oszlop3a = App.ekezetconvert(sor.s("afa_nev"))
                        oszlop3b = sz(r(sor.d("ar"))) + penz
                        oszlop3c = sz(r(sor.d("teljes_ar"))) + penz
                        margbal = 20
                    }
                }
                if (szemtotal > 0.0)
                    ujsor {
                        oszlop3a = szava("Összesen:")
                        oszlop3b = sz(szemkedvezmenyes) + penz
                        oszlop3c = sz(szemtotal) + penz
                        felkover = true
                    }
                ures()
            }
        }
        // Staff discounts, using the same largest-source rule as the paying section but over the
        // staff order sets. It uses the synthetic ids -1, -2 and -3, falls back to k2, then k1,
        // then -4, and has no order-type fallback.
        if (kell(3))
            kedvezmenyblokk(ds.query("SELECT kedvezmenyid, SUM(kedvezmeny) as kedvezmeny, afaid, afa_ertek, afa_nev, " +
                    " IFNULL(kedvezmeny_nev, (SELECT CASE WHEN kedvezmeny_id = -1 THEN 'idoszak' ELSE (CASE WHEN kedvezmeny_id = -2 THEN 'osszegszeru' ELSE (CASE WHEN kedvezmeny_id = -3 THEN 'Kupon' ELSE 'VIP' END) end) END)) as kedv_nev FROM " +
                    " (" + legnagyobb("IFNULL(k2kedv_id , IFNULL(k1kedv_id, -4))", "-1", "-2", "-3") +
                    " FROM (SELECT vip_id, " + afanev("afa_nev", "IFNULL(rafaertek, afa_ertek)") + " as afa_nev, afaid, IFNULL(rafaertek, afa_ertek) as afa_ertek, " +
                    " (termek_ar + IFNULL(modosito_osszeg , 0)) * termek_db - r.fizetett_ar * r.termek_db as kedvezmeny, " +
                    kkedv("r", "fizetve") +
                    " FROM rendeles r JOIN termek t ON t.termekid = r.termek_id JOIN afa a ON a.afaid = t.afa_id " +
                    " JOIN asztal_rendeles ar ON r.asztal_rendeles_id = ar.asztalrendelesid JOIN nemfizoszasz2 ON ar.asztalrendelesid = nemfizoszasz2_asztalrendelesid " +
                    kedvjoin1 +
                    " WHERE r.menu_id IS NULL AND fizetve IS NOT NULL AND storno_id IS NULL AND " +
                    " ((r.kedvezmeny_osszeg IS NOT NULL AND r.kedvezmeny_osszeg <> '') OR (ar.kedvezmeny_id IS NOT NULL AND ar.kedvezmeny_id <> '') OR (r.kedvezmeny_kupon is not null) OR " +
                    " (r.idoszakos_ar IS NOT NULL AND r.idoszakos_ar <> '') OR (r.kedvezmeny_id IS NOT NULL AND r.kedvezmeny_id <> '') OR (ar.vip_id IS NOT NULL AND ar.vip_id <> '') ) AND (ar.astorno_id IS NULL OR ar.astorno_id = '') " +
                    " UNION ALL " +
                    " SELECT vip_id, " + afanev("afa_nev", rafaertek) + " as afa_nev, afaid, IFNULL(r.rafaertek, afa_ertek) as afa_ertek, " + menuarany +
                    kkedv("r2", "r2.fizetve") +
                    " FROM rendeles r JOIN rendeles r2 ON r.menu_id = r2.rendelesid JOIN termek t ON t.termekid = r.termek_id JOIN afa a ON a.afaid = t.afa_id " +
                    " JOIN termek t2 ON t2.termekid = r2.termek_id JOIN asztal_rendeles ar ON r.asztal_rendeles_id = ar.asztalrendelesid " +
                    " JOIN nemfizoszasz ON ar.asztalrendelesid = nemfizoszasz_asztalrendelesid " +
                    kedvjoin2 +
                    " WHERE r.menu_id IS NOT NULL AND r.menu_id != r.rendelesid AND r2.fizetve IS NOT NULL AND r2.storno_id IS NULL AND " +
                    "((r2.kedvezmeny_osszeg IS NOT NULL AND r2.kedvezmeny_osszeg <> '') OR " +
                    " (ar.kedvezmeny_id IS NOT NULL AND ar.kedvezmeny_id <> '') OR (r2.idoszakos_ar IS NOT NULL AND r2.idoszakos_ar <> '') OR (r2.kedvezmeny_id IS NOT NULL AND r2.kedvezmeny_id <> '') OR (r2.kedvezmeny_kupon is not null) OR " +
                    " (ar.vip_id IS NOT NULL AND ar.vip_id <> '') ) AND (ar.astorno_id IS NULL OR ar.astorno_id = '') ) t ) t2 " +
                    " LEFT JOIN kedvezmeny ON kedvezmeny_id = kedvezmenyid WHERE t2.kedvezmeny_id is not null GROUP BY kedvezmeny_id, afa_nev ORDER BY kedv_nev, kedvezmeny_id, afa_nev"), "Személyzeti kedvezmény:")

        // Records whether the "Forgalom személyenként:" heading was printed, so the kell(8) block
        // adds it only when kell(7) did not.
        var forgalomszemelyenkentcim = 0
        if (kell(7)) {
            // These five tables are dropped again right before being built, so the block does not
            // rely on the drop loop at the top.
            for (t in listOf("osszfelut", "osszborra", "reszfelut", "fizetszerintarany", "fizetszerintaranyszerviz"))
                ds.droptemp(t)

            // Paid total per paying order over non-voided top-level items, keeping only orders
            // with a positive total; it is the denominator of the tip split below.
            ds.temptabla("osszfelut", "(`osszfelut_asztalrendelesid` bigint(20) NOT NULL, osszfelut DOUBLE, " +
                    "PRIMARY KEY (`osszfelut_asztalrendelesid`))",
                    "SELECT asztal_rendeles_id as osszfelut_asztalrendelesid, SUM(fizetett_ar * termek_db) AS osszfelut FROM fizoszasz " +
                            " JOIN rendeles ON fizoszasz_asztalrendelesid = asztal_rendeles_id WHERE storno_id IS NULL AND (menu_id is null OR menu_id = rendelesid) " +
                            " GROUP BY asztal_rendeles_id HAVING SUM(fizetett_ar * termek_db) > 0", "osszfelut_asztalrendelesid")

            // Tip total per paying order, converted with the day's rate (default 1), keeping only
            // positive totals.
            ds.temptabla("osszborra", "(`osszborra_asztalrendelesid` bigint(20) NOT NULL, osszborra DOUBLE, PRIMARY KEY (`osszborra_asztalrendelesid`))",
                    "SELECT asztal_rendeles_id as osszborra_asztalrendelesid, IFNULL(SUM(borravalo_osszeg * IFNULL(arfolyam, 1)), 0) AS osszborra FROM fizoszasz " +
                            " JOIN asztal_rendeles ON fizoszasz_asztalrendelesid = asztalrendelesid JOIN borravalo ON asztal_rendeles_id = asztalrendelesid " +
                            " LEFT JOIN munkanap_arfolyam ma ON ma.munkanap_id = asztal_rendeles.munkanap_id AND penznem = ma.fizetoeszkoz_id " +
                            " GROUP BY asztalrendelesid HAVING IFNULL(SUM(borravalo_osszeg * IFNULL(arfolyam, 1)), 0) > 0", "osszborra_asztalrendelesid")

            // Paid total per order and per user who entered the items, keyed on both columns. A
            // user's tip share is osszborra × reszfelut / osszfelut; for example, a 1000 tip on a
            // 10000 order where the user entered 6000 gives 600.
            ds.temptabla("reszfelut", "(`reszfelut_asztalrendelesid` bigint(20) NOT NULL, reszfelut DOUBLE, reszfelut_user_id BIGINT(20) NOT NULL," +
                    " PRIMARY KEY(`reszfelut_asztalrendelesid`, `reszfelut_user_id`))",
                    "SELECT asztal_rendeles_id as reszfelut_asztalrendelesid, SUM(fizetett_ar * termek_db) AS reszfelut, rendeles.user_id AS reszfelut_user_id FROM fizoszasz " +
                            " JOIN rendeles ON fizoszasz_asztalrendelesid = asztal_rendeles_id JOIN asztal_rendeles ON asztal_rendeles_id = asztalrendelesid " +
                            " WHERE storno_id IS NULL AND (menu_id is null OR menu_id = rendelesid) GROUP BY asztal_rendeles_id, rendeles.user_id HAVING SUM(fizetett_ar * termek_db) > 0",
                    "reszfelut_asztalrendelesid, reszfelut_user_id")

            // Ratio of invoiced total to the sum of rounded item values per order. Multiplying
            // each user's entered items by it makes per-user turnover add up to the invoiced
            // amount; for example, 11000 invoiced on 10000 of items gives 1.1. The HAVING clause
            // drops orders whose item sum is zero, so the division cannot be by zero.
            ds.temptabla("fizetszerintarany", "(fsz_asztal_rendeles_id BIGINT(20) NOT NULL, farany DOUBLE, PRIMARY KEY(`fsz_asztal_rendeles_id`))",
                    "SELECT sz_asztal_rendeles_id as fsz_asztal_rendeles_id, szamlaosszeg / SUM(ROUND(fizetett_ar * termek_db + 0.000001, " + kerek + ")) AS farany FROM " +
                            " (SELECT sz_asztal_rendeles_id, SUM(szamla_vegosszeg) AS szamlaosszeg FROM fizszid JOIN rendeles_szamlak ON fizszid_szamlakid = szamlakid" +
                            " GROUP BY sz_asztal_rendeles_id) fszsz JOIN rendeles ON asztal_rendeles_id = sz_asztal_rendeles_id " +
                            " GROUP BY sz_asztal_rendeles_id, szamlaosszeg HAVING SUM(ROUND(fizetett_ar * termek_db )) != 0", "fsz_asztal_rendeles_id")

            // Per-order product total, with a service column started at 0.0; the UPDATE below
            // fills in the service and replaces a zero product total with 0.00001, since it is
            // later used as a divisor.
            ds.temptabla("fizetszerintaranyszerviz", "(fsz_asztal_rendeles_idfsza BIGINT(20) NOT NULL, termekteljesosszeg DOUBLE NULL, szervizosszeg DOUBLE NULL, PRIMARY KEY(`fsz_asztal_rendeles_idfsza`))",
                    "SELECT asztal_rendeles_id as fsz_asztal_rendeles_idfsza, IFNULL(SUM(ROUND(fizetett_ar * termek_db + 0.000001, " + kerek + ")), 0) as termekteljesosszeg, 0.0 as szervizosszeg " +
                            " FROM fizoszasz JOIN rendeles ON fizoszasz_asztalrendelesid = asztal_rendeles_id " +
                            " WHERE storno_id IS NULL AND fizetett_ar IS NOT NULL AND (menu_id IS NULL OR menu_id = rendelesid) GROUP BY asztal_rendeles_id", "fsz_asztal_rendeles_idfsza")
            // MySQL gets a multi-table UPDATE with a LEFT JOIN; the other dialect gets a
            // correlated subquery per row. Both set the same two columns.
            if (ds.mysql)
                ds.exec("UPDATE fizetszerintaranyszerviz LEFT JOIN( SELECT SUM(szamla_afa_osszeg) AS szervizosszegg, szamla_afaasztalrendelesid " +
                        " FROM fizoszasz JOIN rendeles_szamlak_afa ON fizoszasz_asztalrendelesid = szamla_afaasztalrendelesid WHERE rendeles_szamlak_afa.szamla_afa_tipus = 1 " +
                        " GROUP BY rendeles_szamlak_afa.szamla_afaasztalrendelesid) t ON t.szamla_afaasztalrendelesid = fsz_asztal_rendeles_idfsza " +
                        " SET termekteljesosszeg = CASE WHEN termekteljesosszeg = 0 THEN 0.00001 ELSE termekteljesosszeg END, szervizosszeg = IFNULL(szervizosszegg, 0)")
            else
                ds.exec("UPDATE fizetszerintaranyszerviz SET termekteljesosszeg = CASE WHEN termekteljesosszeg = 0 THEN 0.00001 ELSE termekteljesosszeg END, " +
                        " szervizosszeg = IFNULL((SELECT SUM(szamla_afa_osszeg) FROM rendeles_szamlak_afa WHERE szamla_afa_tipus = 1 AND szamla_afaasztalrendelesid = fsz_asztal_rendeles_idfsza " +
                        " AND szamla_afaasztalrendelesid IN (SELECT fizoszasz_asztalrendelesid FROM fizoszasz)), 0)")

            // Per-user figures. felutve is each user's rounded item value scaled by farany, or by
            // 1 when the order has no ratio. Tips come in two parts: bor_osszeg, the share of
            // split order tips, and bor_osszeg2, tips on orders that have no rendeles row at all,
            // credited to the tip's own user. Service is split by each item's share of the order's
            // product total and credited to rend_user_id. Users with no figure at all are omitted.
            val sorok = ds.query("SELECT user.nev, userid, IFNULL(felutve, 0) as felutve, IFNULL(bor_osszeg,0) + IFNULL(bor_osszeg2, 0) as bor_osszeg," +
                    " IFNULL(szer_osszeg, 0) as szer_osszeg FROM user " +
                    " LEFT JOIN ( SELECT SUM(ROUND(fizetett_ar * termek_db + 0.0001, " + kerek + ") * IFNULL(farany, 1)) as felutve, rendeles.user_id AS user_id FROM fizoszasz4 " +
                    " JOIN rendeles ON fizoszasz4_asztalrendelesid = rendeles.asztal_rendeles_id LEFT JOIN fizetszerintarany ON fizetszerintarany.fsz_asztal_rendeles_id = rendeles.asztal_rendeles_id " +
                    " WHERE rendeles.storno_id IS NULL AND (rendeles.menu_id is null OR rendeles.menu_id = rendeles.rendelesid) GROUP BY rendeles.user_id) felut ON felut.user_id = userid " +
                    " LEFT JOIN ( SELECT SUM(osszborra * (reszfelut / osszfelut)) as bor_osszeg, reszfelut_user_id FROM osszborra " +
                    " JOIN reszfelut ON reszfelut_asztalrendelesid = osszborra_asztalrendelesid JOIN osszfelut ON osszfelut_asztalrendelesid = osszborra_asztalrendelesid " +
                    " GROUP BY reszfelut_user_id ) bor1 ON bor1.reszfelut_user_id = userid " +
                    " LEFT JOIN (SELECT SUM(borravalo_osszeg * IFNULL(arfolyam, 1)) as bor_osszeg2, b.user_id FROM asztal_rendeles " +
                    " JOIN fizoszasz3 ON fizoszasz3_asztalrendelesid = asztalrendelesid LEFT JOIN rendeles ON rendeles.asztal_rendeles_id = asztalrendelesid " +
                    " JOIN borravalo b ON b.asztal_rendeles_id = asztalrendelesid " +
                    " LEFT JOIN munkanap_arfolyam ma on ma.munkanap_id = asztal_rendeles.munkanap_id AND b.penznem = ma.fizetoeszkoz_id " +
                    " WHERE rendeles.rendelesid IS NULL GROUP BY b.user_id) bor2 ON bor2.user_id = userid " +
                    " LEFT JOIN (SELECT rendeles.rend_user_id AS user_id, SUM(szervizosszeg* ROUND(fizetett_ar * termek_db + 0.000001, 0) / termekteljesosszeg) AS szer_osszeg " +
                    " FROM fizoszasz2 JOIN rendeles ON asztal_rendeles_id = fizoszasz2_asztalrendelesid " +
                    " JOIN fizetszerintaranyszerviz ON rendeles.asztal_rendeles_id = fsz_asztal_rendeles_idfsza " +
                    " WHERE szervizosszeg != 0 AND storno_id IS NULL AND (menu_id IS NULL OR menu_id = rendelesid) GROUP BY rend_user_id) szer ON szer.user_id = userid " +
                    " WHERE (szer_osszeg is not null OR bor_osszeg is not null OR bor_osszeg2 is not null or felutve is not null) ORDER BY felutve DESC")

            if (sorok.isNotEmpty()) {
                ujsor {
                    oszlop1 = szava("Forgalom személyenként:")
                    vonal = true
                }
                forgalomszemelyenkentcim = 1
                ujsor {
                    oszlop2a = szava("Felütések szerint:")
                }
                ujsor {
                    oszlop3a = szava("Forgalom")
                    oszlop3b = szava("Borravaló")
                    oszlop3c = szava("Szervizdíj")
                }
                for (sor in sorok) {
                    val szerosszeg = r(sor.d("szer_osszeg"))
                    ujsor {
                        oszlop2a = sor.s("nev")
                    }
                    ujsor {
                        oszlop3a = sz(r(sor.d("felutve"))) + penz
                        oszlop3b = sz(r(sor.d("bor_osszeg"))) + penz
                        oszlop3c = sz(szerosszeg) + penz
                    }
                }
                ures()
            }
        }

        // Per-user figures by invoice owner: invoiced total, service on invoices with a non-zero
        // total, and converted tips, keeping users with any non-zero value, biggest invoiced total
        // first.
        if (kell(8)) {
            val sorok = ds.query("SELECT user.nev, IFNULL(szamlaar, 0) as ar, IFNULL(szervizdij, 0) as szervizdij, IFNULL(borravalo, 0) as borravalo FROM user " +
                    " LEFT JOIN (SELECT IFNULL(SUM(szamla_afa_osszeg), 0) AS szervizdij, user_id FROM fizszid4 JOIN rendeles_szamlak ON fizszid4_szamlakid = szamlakid " +
                    " JOIN rendeles_szamlak_afa ON szamla_afaszamlakid = szamlakid AND szamla_afa_tipus = 1 WHERE szamla_vegosszeg != 0 GROUP BY rendeles_szamlak.user_id) t3 ON t3.user_id = user.userid " +
                    " LEFT JOIN (SELECT SUM(szamla_vegosszeg) as szamlaar, rendeles_szamlak.user_id FROM rendeles_szamlak JOIN fizszid ON fizszid_szamlakid = szamlakid " +
                    " JOIN user u ON u.userid = rendeles_szamlak.user_id GROUP BY userid ) t4 ON t4.user_id = user.userid " +
                    " LEFT JOIN (select SUM(borravalo.borravalo_osszeg * IFNULL( munkanap_arfolyam.arfolyam , 1)) as borravalo, borravalo.user_id from rendeles_szamlak " +
                    " JOIN fizszid2 ON fizszid2_szamlakid = szamlakid JOIN borravalo on szamlak_id = szamlakid " +
                    " LEFT JOIN munkanap_arfolyam ON munkanap_arfolyam.fizetoeszkoz_id = borravalo.penznem AND munkanap_arfolyam.munkanap_id = rendeles_szamlak.munkanap_id " +
                    " GROUP by borravalo.user_id) t7 ON t7.user_id = user.userid " +
                    " WHERE (IFNULL(szamlaar, 0) != 0 OR IFNULL(szervizdij, 0) != 0 OR IFNULL(borravalo, 0) != 0) ORDER BY szamlaar desc")

            if (sorok.isNotEmpty()) {
                if (forgalomszemelyenkentcim == 0) ujsor {
                    oszlop1 = szava("Forgalom személyenként:")
                    vonal = true
                }
                ujsor {
                    oszlop2a = szava("Számlák szerint:")
                }
                ujsor {
                    oszlop3a = szava("Forgalom")
                    oszlop3b = szava("Borravaló")
                    oszlop3c = szava("Szervizdíj")
                }
            }

            // The row loop runs outside the emptiness check, so an empty result still leaves the
            // trailing blank row.
            for (sor in sorok) {
                ujsor {
                    oszlop2a = sor.s("nev")
                }
                ujsor {
                    oszlop3a = sz(r(sor.d("ar"))) + penz
                    oszlop3b = sz(r(sor.d("borravalo"))) + penz
                    oszlop3c = sz(r(sor.d("szervizdij"))) + penz
                }
            }

            ures()
        }

        // The delivery block needs both flag 11 (or a flag line too short to reach it) and the
        // hazhozszallitas setting equal to "1".
        if ((kell(11) || sz0.length < 12) && b.ertek("hazhozszallitas") == "1") {
            var telefonhazhoz = 0.0
            var wolthazhoz = 0.0
            var netpincerhazhoz = 0.0
            var hazhoztotal = 0.0
            var hazhozhonlap = 0.0

            // Splits the paying invoices booked at location 16 by order type: null, 1 or 4, 2 or
            // 3, and 5 each feed one printed line.
            for (sor in ds.query("SELECT SUM(CASE WHEN hazhoz_tipus is null THEN szamla_vegosszeg ELSE 0 END) AS telefon, " +
                    " SUM(CASE WHEN hazhoz_tipus = 1 OR hazhoz_tipus = 4 THEN szamla_vegosszeg ELSE 0 END) AS netpincer, " +
                    " SUM(CASE WHEN hazhoz_tipus = 2 OR hazhoz_tipus = 3 THEN szamla_vegosszeg ELSE 0 END) AS wolt, " +
                    " SUM(CASE WHEN hazhoz_tipus = 5 THEN szamla_vegosszeg ELSE 0 END) AS honlap, " +
                    " SUM(CASE WHEN hazhoz_tipus = 10 THEN szamla_vegosszeg ELSE 0 END) AS kiosk, " +
                    " SUM(CASE WHEN hazhoz_tipus = 11 THEN szamla_vegosszeg ELSE 0 END) AS brandapp " +
                    " FROM asztal_rendeles JOIN fizoszasz ON fizoszasz_asztalrendelesid = asztalrendelesid" +
                    " JOIN rendeles_szamlak ON sz_asztal_rendeles_id = asztalrendelesid " +
                    " WHERE rendeles_szamlak.helyszin_id = 16")) {
                if (!sor.nul("telefon")) telefonhazhoz = sor.d("telefon")
                if (!sor.nul("wolt")) wolthazhoz = sor.d("wolt")
                if (!sor.nul("netpincer")) netpincerhazhoz = sor.d("netpincer")
                if (!sor.nul("honlap")) hazhozhonlap = sor.d("honlap")
            }

            if (telefonhazhoz > 0.0 || wolthazhoz > 0.0 || netpincerhazhoz > 0.0 || hazhozhonlap > 0.0) {
                ujsor {
                    oszlop1 = szava("Házhozszállítás:")
                    vonal = true
                }
                // Each positive channel gets a line and adds to the total; channels at zero or
                // below are neither printed nor counted.
                for ((cim, ertek) in listOf("Telefon:" to telefonhazhoz, "Foodora:" to netpincerhazhoz, "Wolt:" to wolthazhoz, "Honlap:" to hazhozhonlap)) {
                    if (ertek > 0.0) {
                        ujsor {
                            oszlop2a = szava(cim)
                            oszlop2bb = sz(r(ertek)) + penz
                        }
                        hazhoztotal += ertek
                    }
                }

                ujsor {
                    oszlop2a = szava("Összesen:")
                    oszlop2bb = sz(hazhoztotal) + penz
                    felkover = true
                }
                ures()
            }

            // The courier heading and column captions are printed whenever the block runs, even if
            // no courier row follows.
            ujsor {
                oszlop1 = szava("Futárok:")
                vonal = true
            }
            ujsor {
                oszlop3a2 = szava("Fizetőeszköz")
                oszlop3b2 = szava("Összeg")
                oszlop3c2 = szava("Darab")
            }

            // One row per courier and payment instrument for delivered orders (status 2) of the
            // period. leado is the amount to hand in for that instrument: the invoice total only
            // when leadoba is 1, minus the courier fee unless hazhoz_futardijlead is 1. rovancs is
            // the sum of the courier's type-2 transactions. Rows are sorted by courier name, with
            // leadoba 1 instruments first.
            val sorok = ds.query("SELECT hazhoz_futar.futarid, hazhoz_futar.futarnev, T.hosszunev, IFNULL(T.darab, 0) as darab, T.rovidnev," +
                    " T.futardij, IFNULL(T.szamla_vegosszeg, 0) as osszeg, " +
                    " IFNULL(T.leadoba, 0) as leadoba, IFNULL(T.leado, 0) as leado, IFNULL(rovancs, 0) as rovancs FROM hazhoz_futar " +
                    " LEFT JOIN ( SELECT hosszunev, hazhoz_futardijlead, SUM(IFNULL(szamla_vegosszeg, 0)) as szamla_vegosszeg, SUM(IFNULL(hazhoz_futardij, 0)) as futardij, " +
                    " SUM(CASE WHEN IFNULL(fizetoeszkoz.leadoba, 0) = 1 THEN szamla_vegosszeg ELSE 0 END - CASE WHEN IFNULL(hazhoz_futardijlead, 0) = 1 THEN 0 ELSE IFNULL(hazhoz_futardij, 0) END) as leado, " +
                    " COUNT(*) AS darab, rovidnev, IFNULL(fizetoeszkoz.leadoba, 0) AS leadoba, hazhoz_futar.futarnev AS futarnev, hazhoz_futar.futarid AS futarid " +
                    " FROM rendeles_szamlak JOIN asztal_rendeles_szamlak ON szamlakid = x_rendeles_szamlak_id JOIN asztal_rendeles ON x_asztal_rendeles_id = asztalrendelesid " +
                    " JOIN hazhoz_futar ON hazhoz_futar.futarid = hazhozfutar_id JOIN rendeles_kifizetes ON rendeles_kifizetes.asztal_rendeles_id = asztalrendelesid " +
                    " JOIN fizetoeszkoz ON fizetoeszkozid = rendeles_kifizetes.penznem " +
                    " WHERE asztal_rendeles.munkanap_id IN (" + idoszak + ") AND asztal_rendeles.status = 2 GROUP BY fizetoeszkozid, hazhoz_futar.futarid) T ON T.futarid = hazhoz_futar.futarid " +
                    " LEFT JOIN (select SUM(osszeg) as rovancs, futar_id FROM hazhoz_futartranzakcio WHERE tipus = 2 AND hazhoz_futartranzakcio.ft_munkanap_id IN (" + idoszak + ") " +
                    " GROUP BY hazhoz_futartranzakcio.futar_id) T2 ON T2.futar_id = hazhoz_futar.futarid " +
                    " WHERE (IFNULL(T.szamla_vegosszeg, 0) != 0 OR IFNULL(T.futardij, 0) != 0 OR IFNULL(rovancs, 0) != 0 OR IFNULL(darab, 0) != 0) ORDER BY hazhoz_futar.futarnev, leadoba DESC")

            // Running state of the current courier: turnover, piece count, the rovancs amount and
            // the pending adjustments (levetek), all reset whenever the courier id changes.
            var aktfutarid = -1L
            var osszforgalom = 0.0
            var osszdarab = 0.0
            var rovancs = 0.0
            val levetek = ArrayList<Pair<Double, String>>()

            // egy futár összesítő sorai: forgalom, levételek, rovancs és a leadandó összeg
            fun futarzaras() {
                // Snapshots of the courier's gross turnover and count, taken before the loop below
                // adjusts osszforgalom, so the Forgalom row shows the unadjusted figure.
                val forg = osszforgalom
                val db = osszdarab
                ujsor {
                    oszlop3a2 = "Forgalom"
                    oszlop3b2 = ts(forg) + " " + penz
                    oszlop3c2 = ts(db)
                    vonal = true
                }
                // Each adjustment is printed and added to the running amount; they are negative
                // for instruments not handed in and hold the fee correction.
                for ((osszeg, nev) in levetek) {
                    ujsor {
                        oszlop2ad = "Levétel"
                        oszlop2bd = ts(osszeg) + " " + nev
                    }
                    osszforgalom += osszeg
                }
                // The rovancs sum is deducted last and printed negated. Worked example: cash 12000
                // with fee 1000 and card 8000 with fee 500 give turnover 20000 and adjustments
                // −1000, −8000 and −500; a rovancs of 3000 then leaves 7500 to hand in.
                if (rovancs != 0.0) {
                    val rv = rovancs
                    ujsor {
                        oszlop2ad = "Levétel"
                        oszlop2bd = ts(-1 * rv) + " " + penz + " Rovancs"
                    }
                    osszforgalom -= rovancs
                }
                val vege = osszforgalom
                ujsor {
                    oszlop2ad = "Leadó"
                    oszlop2bd = ts(vege) + " " + penz
                    felkover = true
                    vonal = true
                    margalso = 10
                }
            }

            for (sor in sorok) {
                val futarid = sor.d("futarid").toLong()
                if (futarid != aktfutarid) {
                    // The previous courier's summary is printed only if its turnover is non-zero,
                    // so a courier whose amounts net to zero gets a name row but no summary.
                    if (osszforgalom != 0.0) futarzaras()
                    ujsor {
                        oszlop1 = sor.s("futarnev")
                    }
                    aktfutarid = futarid
                    rovancs = r(sor.d("rovancs"))
                    osszforgalom = 0.0
                    osszdarab = 0.0
                    levetek.clear()
                }
                val aktdarab = rk(sor.d("darab"), 2)
                osszdarab += aktdarab
                // Amounts in the currency named "Ft" are rounded to whole units, all others to two
                // decimals.
                val aktpenzkerek = if (sor.s("rovidnev") == "Ft") 0 else 2
                val aktforgalom = rk(sor.d("osszeg"), aktpenzkerek)
                osszforgalom += aktforgalom
                val hosszunev = App.ekezetconvert(sor.s("hosszunev"))
                ujsor {
                    oszlop3a2 = hosszunev
                    oszlop3b2 = ts(aktforgalom) + " " + penz
                    oszlop3c2 = ts(aktdarab)
                }

                // Instruments not handed in (leadoba "0") are taken off in full, and their leado
                // value (the negative fee) is added separately. For handed-in instruments, the fee
                // correction is leado minus the invoiced amount; for example, 11000 − 12000 =
                // −1000.
                if (sor.s("leadoba") == "0") {
                    levetek.add(-1 * aktforgalom to hosszunev)
                    val futdijlevet = rk(sor.d("leado"), 2)
                    if (futdijlevet != 0.0)
                        levetek.add(futdijlevet to (hosszunev + " Futárdíj"))
                } else {
                    val futdijlevet = rk(sor.d("leado") - sor.d("osszeg"), 2)
                    if (futdijlevet != 0.0)
                        levetek.add(futdijlevet to (hosszunev + " Futárdíj"))
                }
            }
            // Closes the last courier and clears the bottom margin of its final row, since the
            // blank row that follows already separates the block.
            if (osszforgalom != 0.0) {
                futarzaras()
                adminlista.last().margalso = 0
            }
            ures()
        }

        if (kell(9)) {
            // Machine label: the machine id alone, or "id - terminal" when the invoice came
            // through a kiosk terminal, built with the dialect's concat.
            val gep = ds.concat("gepid", "' - '", "szamla.kiosk_terminal")
            // Every machine is paired with every location (a JOIN with no ON), then invoice and
            // tip sums per machine, location and terminal are attached. The location-wide totals
            // pultar and pultarbor repeat on each row of a location. Pairs with neither invoices
            // nor tips are dropped, and the rows are ordered by location and then machine.
            val sorok = ds.query("select helyszinid as helyszin_id, helyszinnev, CASE WHEN szamla.kiosk_terminal = '' THEN gepid ELSE " + gep + " END as gep_id, IFNULL(szamla, 0) + IFNULL( borravalozz, 0 ) as ar, " +
                    " IFNULL(pszamla, 0) as pultar, IFNULL(pborravalo, 0) as pultarbor FROM gep JOIN helyszintotal t " +
                    " LEFT JOIN (select sum(szamla_vegosszeg) as szamla, rendeles_szamlak.gep_id, rendeles_szamlak.helyszin_id, IFNULL(kiosk_terminal, '') as kiosk_terminal FROM rendeles_szamlak " +
                    " JOIN fizszid ON fizszid_szamlakid = szamlakid JOIN asztal_rendeles ON sz_asztal_rendeles_id = asztalrendelesid " +
                    " GROUP BY rendeles_szamlak.gep_id, rendeles_szamlak.helyszin_id, IFNULL(kiosk_terminal, '')) szamla ON szamla.gep_id = gepid AND szamla.helyszin_id = t.helyszinid " +
                    " LEFT JOIN (select SUM(borravalo.borravalo_osszeg * IFNULL(munkanap_arfolyam.arfolyam , 1)) as borravalozz, borravalo.gep_id, rendeles_szamlak.helyszin_id, IFNULL(kiosk_terminal, '') as kiosk_terminal from borravalo " +
                    " join rendeles_szamlak on szamlak_id = szamlakid JOIN fizszid2 ON fizszid2_szamlakid = szamlakid JOIN asztal_rendeles ON sz_asztal_rendeles_id = asztalrendelesid " +
                    " left join munkanap_arfolyam on rendeles_szamlak.munkanap_id = munkanap_arfolyam.munkanap_id and penznem = munkanap_arfolyam.fizetoeszkoz_id " +
                    " GROUP BY borravalo.gep_id, rendeles_szamlak.helyszin_id, IFNULL(kiosk_terminal, '') ) bor ON bor.helyszin_id = t.helyszinid AND bor.gep_id = gepid AND bor.kiosk_terminal = szamla.kiosk_terminal " +
                    " LEFT JOIN (select sum(szamla_vegosszeg) as pszamla, helyszin_id FROM rendeles_szamlak JOIN fizszid3 ON fizszid3_szamlakid = szamlakid GROUP BY helyszin_id) pultszamla ON pultszamla.helyszin_id = t.helyszinid " +
                    " LEFT JOIN (select SUM(borravalo.borravalo_osszeg * IFNULL(munkanap_arfolyam.arfolyam , 1)) as pborravalo, helyszin_id from borravalo " +
                    " join rendeles_szamlak on szamlak_id = szamlakid JOIN fizszid4 ON fizszid4_szamlakid = szamlakid " +
                    " left join munkanap_arfolyam on rendeles_szamlak.munkanap_id = munkanap_arfolyam.munkanap_id and penznem = munkanap_arfolyam.fizetoeszkoz_id " +
                    " GROUP BY helyszin_id ) borp ON borp.helyszin_id = t.helyszinid " +
                    " WHERE IFNULL(szamla, 0) != 0 OR IFNULL( borravalozz, 0 ) != 0 ORDER BY helyszinid, gepid, szamla.kiosk_terminal is null desc")

            if (sorok.isNotEmpty()) {
                ujsor {
                    oszlop1 = szava("Pultok:")
                    vonal = true
                }
                // -1 as the starting location makes the first row print a location header; each
                // new location prints its total, and its tips when positive, before its machine
                // lines.
                var aktpult = -1L
                for (sor in sorok) {
                    val pult = sor.d("helyszin_id").toLong()
                    if (aktpult != pult) {
                        ujsor {
                            oszlop2a = App.ekezetconvert(sor.s("helyszinnev"))
                            oszlop2bb = sz(r(sor.d("pultar"))) + penz
                        }
                        if (sor.d("pultarbor") > 0.0)
                            ujsor {
                                oszlop2a = szava("Borravaló:")
                                oszlop2bb = sz(r(sor.d("pultarbor"))) + penz
                            }
                        aktpult = pult
                    }
                    ujsor {
                        oszlop3a = sor.s("gep_id")
                        oszlop3b = sz(r(sor.d("ar"))) + penz
                        margbal = 20
                    }
                }
                ures()
            }
        }

        if (kell(10)) {
            // Floor key: table ids below -100 map to -1 and other negative ids to -2, while other
            // ids take the table's floor; an order without a matching table row yields NULL.
            val emelet = "CASE WHEN asztal_id < -100 THEN -1 WHEN asztal_id < 0 THEN -2 ELSE emelet END"
            // Turnover of fully paid (fizetve = 1000), delivered (status 2), non-voided paying
            // orders per floor, VAT name and rate, joined with each floor's overall total (t).
            // Ordering uses 9999 for a NULL floor so those rows come last, and larger amounts come
            // first within a floor.
            val sorok = ds.query("SELECT * FROM ( select SUM(fizetett_ar * termek_db) as emeletosszeg, " + emelet + " as emelet, afa_nev, rafaertek FROM asztal_rendeles " +
                    " JOIN fizoszasz ON fizoszasz_asztalrendelesid = asztalrendelesid JOIN rendeles on asztal_rendeles_id = asztalrendelesid JOIN termek on termek_id = termekid " +
                    " JOIN afa on afaid = afa_id left join asztal on asztal_id = asztalid " +
                    " WHERE asztalrendelesid in ( select asztalrendelesid from asztal_rendeles ) AND astorno_id is null and storno_id is null and status = 2 AND fizetve = 1000 " +
                    " GROUP by " + emelet + ", afa_nev, rafaertek ORDER BY IFNULL(" + emelet + ", 9999), emeletosszeg DESC) t2 " +
                    " JOIN (select SUM(fizetett_ar * termek_db) as emeletfullosszeg, " + emelet + " as emelett FROM asztal_rendeles " +
                    " JOIN fizoszasz2 ON fizoszasz2_asztalrendelesid = asztalrendelesid join rendeles on asztal_rendeles_id = asztalrendelesid join termek on termek_id = termekid " +
                    " join afa on afaid = afa_id left join asztal on asztal_id = asztalid " +
                    " WHERE asztalrendelesid in (select asztalrendelesid from asztal_rendeles ) AND astorno_id is null and storno_id is null and status = 2 AND fizetve = 1000 " +
                    " GROUP by " + emelet + ") t ON t.emelett = t2.emelet")
            if (sorok.isNotEmpty()) {
                ujsor {
                    oszlop1 = szava("Forgalom emeletenként:")
                    vonal = true
                }
                // -100 as the starting floor makes the first row open a floor header unless its
                // key is -100.
                var aktemelet = -100L
                for (sor in sorok) {
                    val em = sor.d("emelet").toLong()
                    if (aktemelet != em) {
                        aktemelet = em
                        // Known floor keys get fixed labels, including the two negative keys set
                        // in the SQL above; any other key prints an empty label.
                        val emeletnev = when (em) {
                            1L -> szava("Földszint")
                            2L -> szava("I. emelet")
                            3L -> szava("II. emelet")
                            4L -> szava("III. emelet")
                            5L -> szava("Kert")
                            -1L -> szava("Gyorsnyugta")
                            -2L -> szava("Házhozszállítás")
                            else -> ""
                        }
                        ujsor {
                            oszlop2a = emeletnev
                            oszlop2bb = sz(r(sor.d("emeletfullosszeg"))) + penz
                        }
                    }
                    ujsor {
                        oszlop3a = sor.s("afa_nev")
                        oszlop3b = sz(r(sor.d("emeletosszeg"))) + penz
                        margbal = 20
                    }
                }
                ures()
            }
        }

        if (kell(6)) {
            // Sold quantity and rounded paid value per product parent category, over all invoices
            // of the period. Each category is shown under its own parent (fokat) or, when it has
            // none, under itself. ds.kisbetu groups and sorts case-insensitively, so names
            // differing only in case merge.
            val sorok = ds.query("SELECT SUM(darab) as db, SUM(ar) as ar, k1.kategorianev as alkat, IFNULL(k2.kategorianev, k1.kategorianev) as fokat FROM ( " +
                    " SELECT SUM(termek_db) AS darab, SUM(ROUND(fizetett_ar* termek_db + 0.0001 , " + kerek + ")) AS ar, szulo FROM oszasz " +
                    " JOIN rendeles r ON r.asztal_rendeles_id = oszasz_asztalrendelesid JOIN termek ON termek_id = termekid " +
                    " WHERE storno_id IS NULL AND r.fizetve IS NOT NULL AND (r.menu_id IS NULL OR r.menu_id = r.rendelesid) GROUP BY szulo) t " +
                    " JOIN kategoria k1 ON t.szulo = k1.kategoriaid LEFT JOIN kategoria k2 ON k1.kategoriaszulo = k2.kategoriaid " +
                    " GROUP BY " + ds.kisbetu("IFNULL(k2.kategorianev, k1.kategorianev)") + ", " + ds.kisbetu("k1.kategorianev") +
                    " ORDER BY " + ds.kisbetu("IFNULL(k2.kategorianev, k1.kategorianev)") + ", " + ds.kisbetu("k1.kategorianev"))

            if (sorok.isNotEmpty()) {
                ujsor {
                    oszlop1 = szava("Forgalom kategóriánként:")
                    vonal = true
                }
                // The main-category header is printed before its amount is known, and aktfokatid
                // remembers its index in adminlista, so the sum can be written back once the next
                // main category starts or the loop ends.
                var aktfokategoria = ""
                var aktfokatid = -1
                var aktfokatosszeg = 0.0

                for (sor in sorok) {
                    if (aktfokategoria != sor.s("fokat")) {
                        ujsor {
                            oszlop2a = sor.s("fokat")
                        }
                        if (aktfokatid != -1) {
                            // Fills the previous header in place; for example, sub-categories of
                            // 300 and 200 leave 500 on their main category's row.
                            adminlista[aktfokatid].oszlop2bb = sz(aktfokatosszeg) + penz
                            adminlista[aktfokatid].oszlop3c = ts(aktfokatosszeg)
                        }
                        aktfokategoria = sor.s("fokat")
                        aktfokatosszeg = 0.0
                        aktfokatid = adminlista.size - 1
                    }
                    val db = ts(rk(sor.d("db"), 2))
                    val ar = r(sor.d("ar"))
                    ujsor {
                        oszlop3a = sor.s("alkat")
                        oszlop3b = db
                        oszlop3c = sz(ar) + penz
                        margbal = 20
                    }
                    aktfokatosszeg += ar
                }
                if (aktfokatid != -1) adminlista[aktfokatid].oszlop2bb = sz(aktfokatosszeg) + penz
                ures()
            }
        }

        if (kell(5)) {
            var afaszuro = ""
            // Builds the VAT id filter from the second settings line, trimming entries and
            // skipping blanks. For example, " 1, ,3" becomes "WHERE afa_id IN (1,3)"; with no
            // second line or only blanks, no filter is added.
            if (szumnyom.size > 1) for (a in szumnyom[1].split(',')) {
                if (a.trim() != "") {
                    if (afaszuro != "") afaszuro += ","
                    afaszuro += a.trim()
                }
            }
            if (afaszuro != "") afaszuro = " WHERE afa_id IN (" + afaszuro + ") "

            // Quantity and rounded paid value per product packaging (ter_ki_id) over all invoices
            // of the period, labelled as product name plus packaging name and listed by quantity,
            // highest first.
            val sorok = ds.query("SELECT db, r.ar, " + ds.concat("termek_nev", "' '", "kiszerelesnev") + " as nev FROM ( " +
                    " SELECT SUM(termek_db) AS db, SUM(ROUND(fizetett_ar* termek_db + 0.0001, " + kerek + ")) AS ar, termek_nev, ter_ki_id, termek_id FROM oszasz " +
                    " JOIN rendeles r ON r.asztal_rendeles_id = oszasz_asztalrendelesid " +
                    " WHERE storno_id IS NULL AND r.fizetve IS NOT NULL AND (r.menu_id IS NULL OR r.menu_id = r.rendelesid) GROUP BY ter_ki_id ) r " +
                    " JOIN termek ter ON ter.termekid = r.termek_id JOIN termek_kiszereles tk ON tk.termekkiszerelesid = r.ter_ki_id " +
                    " JOIN kiszereles k ON tk.kiszereles_id = k.kiszerelesid " + afaszuro + " ORDER BY db DESC")

            if (sorok.isNotEmpty()) {
                ujsor {
                    oszlop1 = szava("Eladott termékek:")
                    vonal = true
                }

                for (sor in sorok) {
                    val db = ts(rk(sor.d("db"), 2))
                    val ar = r(sor.d("ar"))
                    ujsor {
                        oszlop3a = sor.s("nev")
                        oszlop3b = db
                        oszlop3c = sz(ar) + penz
                    }
                }
            }
        }

        // Drops every temporary table again so none outlives the report.
        for (t in temptablak)
            ds.droptemp(t)

        // The caller receives the rows in exactly the order they were appended.
        return adminlista
    }
}
