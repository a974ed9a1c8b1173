package hu.ixsavan.ixsavan

import android.database.sqlite.SQLiteDatabase

/** Adatforrás: vagy helyi SQLite, vagy távoli SERVERIP szerver. */
abstract class adatforras {

    abstract fun query(sql: String): List<Map<String, String>>
    abstract fun exec(sql: String)
    abstract fun close()

    /** Igaz, ha a háttér-adatbázis MySQL. */
    abstract val mysql: Boolean

    /** Adatbázisfüggő stringösszefűzés. */
    fun concat(vararg reszek: String): String =
        if (mysql) "CONCAT(" + reszek.joinToString(", ") + ")"
        else "(" + reszek.joinToString(" || ") + ")"

    /** Szám szöveggé: SQLite-ban az egész értékek tizedesjegy nélkül. */
    fun szam(kif: String): String =
        if (mysql) kif
        else "(CASE WHEN ($kif) = CAST(($kif) AS INTEGER) " +
               "THEN CAST(CAST(($kif) AS INTEGER) AS TEXT) ELSE CAST(($kif) AS TEXT) END)"

    /** Ideiglenes tábla: MySQL-en TEMPORARY TABLE, SQLite-ban a temp sémában. A
     *  `mysqlfej` a MySQL-es táblafej (pl. "(nev varchar(200), ...)"). */
    fun temptabla(nev: String, mysqlfej: String, select: String, index: String? = null) {
        // On MySQL the select is wrapped in parentheses after the column header.
        if (mysql) exec("CREATE TEMPORARY TABLE $nev $mysqlfej ($select)")
        else {
            exec("CREATE TEMP TABLE $nev AS $select")
            // The index is created in the temp schema, next to its table.
            if (index != null) exec("CREATE INDEX temp.${nev}_idx ON $nev ($index)")
        }
    }

    fun droptemp(nev: String) {
        // SQLite temp tables are addressed through the temp schema so a main table with the same
        // name is left alone.
        exec(if (mysql) "DROP TEMPORARY TABLE IF EXISTS $nev"
             else "DROP TABLE IF EXISTS temp.$nev")
    }

    /** Kisbetűsítés; MySQL-en utf8-ra konvertálva. */
    fun kisbetu(kif: String): String =
        if (mysql) "lower(convert(cast(convert($kif using latin1) as binary) using utf8))"
        else "lower($kif)"

    /** Az első sor adott oszlopának értéke. */
    fun ertek(sql: String, oszlop: String): String? =
        query(sql).firstOrNull()?.get(oszlop)

    companion object {
        /** Távoli szerver, ha be van állítva és a szinkron online; egyébként a helyi SQLite. */
        fun megnyit(): adatforras {
            val b = App.beallitasok
            val ip = b?.ertek("serverip") ?: ""
            // The central address counts as no local server; the remote source is used only when
            // the sync service reports online (1), otherwise the local database.
            if (ip != "pos.example" && ip.isNotEmpty() &&
                App.szinkronszerv?.onlinee() == 1) {
                return szerverforras(ip, b?.ertek("apikey") ?: "")
            }
            return sqliteforras(adatbazis.kapcsolat())
        }

        /** Van beállított, nem központi szervercím. */
        fun lokalisszerver(): Boolean {
            val ip = App.beallitasok?.ertek("serverip") ?: ""
            return ip != "" && ip != "pos.example"
        }

        /** Forgalmi adatok forrása; azonos a megnyit() eredményével. */
        fun megnyitforgalmi(): adatforras = megnyit()

        /**
         * Asztal betöltése a szerverről, ha helyi szerver van beállítva és a szinkron
         * online. map: "asztal_rendeles", "rendeles", "rendeles_modositok".
         * null = nem tölthető le a szerverről.
         */
        fun asztalletoltes(asztalrendelesid: Long): Map<String, List<Map<String, String>>>? {
            // Same condition as in megnyit, checked separately so a null return tells the caller
            // to fall back.
            if (lokalisszerver() && App.szinkronszerv?.onlinee() == 1) {
                val ip = App.beallitasok?.ertek("serverip") ?: ""
                val af = szerverforras(ip, App.beallitasok?.ertek("apikey") ?: "")
                try {
                    val id = asztalrendelesid.toString()
                    // The three queries go in one batch and come back in request order, which the
                    // indexes 0 to 2 below rely on.
                    val e = af.kotegben {
                        listOf(
                            it.query("SELECT * FROM asztal_rendeles WHERE asztalrendelesid = '$id'"),
                            it.query("SELECT * FROM rendeles WHERE asztal_rendeles_id = '$id'"),
                            it.query("SELECT rendeles_modositok.* FROM rendeles_modositok " +
                                     "JOIN rendeles ON rendelesid = rendeles_modositok.rendeles_id " +
                                     "WHERE rendeles.asztal_rendeles_id = '$id'"))
                    }
                    return mapOf(
                        "asztal_rendeles" to e[0],
                        "rendeles" to e[1],
                        "rendeles_modositok" to e[2])
                } finally {
                    // The remote connection is closed on both success and exception; exceptions
                    // still reach the caller.
                    af.close()
                }
            }
            return null
        }
    }
}
