/*
 * Provides one shared SQLite helper for etterem.db and static helpers for running SQL on it. Every
 * read goes through lekerdezes, which binds parameters by their Kotlin type via kotes, and
 * ExecuteNonQuery binds the same way on a compiled statement. ExecuteReaderCache copies result
 * rows into memory keyed by SQL text plus parameters, while cacheurit clears that memory and bumps
 * cacheverzio. A result read while a clear happens is therefore returned but not stored.
 */
package hu.ixsavan.ixsavan

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteProgram

/**
 * Helyi SQLite adatbázis (etterem.db) és a hozzá tartozó segédfüggvények.
 */
class adatbazis private constructor(context: Context) :
    SQLiteOpenHelper(context, adatbazisnev, null, 1) {

    /**
     * Both hooks are empty, so no tables are created or migrated by this helper at version 1.
     */
    override fun onCreate(db: SQLiteDatabase) {}
    override fun onUpgrade(db: SQLiteDatabase, regi: Int, uj: Int) {}

    companion object {
        const val adatbazisnev = "etterem.db"

        @SuppressLint("StaticFieldLeak")
        private var peldany: adatbazis? = null

        /**
         * Synchronized so concurrent first calls create only one helper instance; writableDatabase
         * is requested on every call.
         */
        @Synchronized
        fun kapcsolat(): SQLiteDatabase {
            if (peldany == null) peldany = adatbazis(App.context)
            return peldany!!.writableDatabase
        }

        // ----- belső cache -----
        //
        // Lekérdezés-eredmények gyorsítótára (sql + paraméterek szerint).
        private class cachebejegyzes(
            val oszlopok: Array<String>,
            val sorok: List<Array<Any?>>
        )

        private val cache = HashMap<String, cachebejegyzes>()

        var cacheverzio: Long = 0
            private set

        // Üríti a cache-t és növeli a verziót.
        @Synchronized
        fun cacheurit() { cache.clear(); cacheverzio++ }

        /**
         * Cache-elt lekérdezés: azonos (sql, paraméterek) összefüggés ismét hívva
         * memóriából szolgálja ki a sorokat. A verziót a miss-kor olvassuk, és az
         * eredményt csak akkor tesszük be, ha közben nem ürült a cache.
         */
        fun ExecuteReaderCache(
            DB2: SQLiteDatabase,
            sqll: String,
            vararg parameterek: Any?
        ): Cursor {
            val kulcs = sqll + "\u0000" + parameterek.joinToString("\u0001") { it?.toString() ?: "\u0002" }
            val ver: Long
            // A hit returns a fresh cursor at once; on a miss the current version is remembered
            // under the same lock.
            synchronized(this) {
                cache[kulcs]?.let { return matrix(it) }
                ver = cacheverzio
            }
            // The query runs outside the lock, so a slow read does not block other cache users;
            // use closes the database cursor.
            val bejegyzes = lekerdezes(DB2, sqll, parameterek).use { c ->
                val sorok = ArrayList<Array<Any?>>()
                while (c.moveToNext()) {
                    val n = c.columnCount
                    val a = arrayOfNulls<Any>(n)
                    // Values are copied by their storage type, so cached integers and reals keep
                    // their numeric type instead of becoming text.
                    for (i in 0 until n) a[i] = when (c.getType(i)) {
                        Cursor.FIELD_TYPE_NULL -> null
                        Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                        Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                        Cursor.FIELD_TYPE_BLOB -> c.getBlob(i)
                        else -> c.getString(i)
                    }
                    sorok.add(a)
                }
                cachebejegyzes(c.columnNames, sorok)
            }
            synchronized(this) {
                // If cacheurit ran during the read (version 3 remembered, now 4), the rows are
                // still returned to this caller but not cached.
                if (ver == cacheverzio) cache[kulcs] = bejegyzes
            }
            return matrix(bejegyzes)
        }

        /**
         * Each call builds a new cursor, so callers can close or move theirs independently.
         */
        private fun matrix(b: cachebejegyzes): Cursor {
            val m = MatrixCursor(b.oszlopok, b.sorok.size)
            b.sorok.forEach { m.addRow(it) }
            return m
        }

        fun ExecuteNonQuery(DB2: SQLiteDatabase, sqll: String, vararg parameterek: Any?): Int {
            val st = DB2.compileStatement(sqll)
            try {
                kotes(st, parameterek)
                // Returns the number of rows changed by the statement.
                return st.executeUpdateDelete()
            } finally {
                // The statement is closed even when binding or execution throws.
                st.close()
            }
        }

        /**
         * Returns null when there is no row or the first column is NULL; otherwise the value as
         * text.
         */
        fun ExecuteScalar(DB2: SQLiteDatabase, sqll: String, vararg parameterek: Any?): String? {
            lekerdezes(DB2, sqll, parameterek).use { c ->
                return if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null
            }
        }

        /**
         * Goes through Double so "12.0" yields 12 and "12.7" yields 12; a null or empty result
         * yields 0, while non-numeric text throws.
         */
        fun ExecuteScalarLong(
            DB2: SQLiteDatabase,
            sqll: String,
            vararg parameterek: Any?
        ): Long = ExecuteScalar(DB2, sqll, *parameterek)?.takeIf { it != "" }?.toDouble()?.toLong() ?: 0L

        /**
         * The caller owns the returned cursor and must close it.
         */
        fun ExecuteReader(DB2: SQLiteDatabase, sqll: String, vararg parameterek: Any?): Cursor =
            lekerdezes(DB2, sqll, parameterek)

        /**
         * Returns "" both for a missing column and for a NULL value.
         */
        fun mezo(c: Cursor, mezonev: String): String {
            val i = c.getColumnIndex(mezonev)
            return if (i < 0 || c.isNull(i)) "" else c.getString(i)
        }

        /**
         * SQLite parameters are 1-based, so parameterek[0] binds to the first placeholder. Int and
         * Float are widened, and any other type binds as its toString text.
         */
        private fun kotes(st: SQLiteProgram, parameterek: Array<out Any?>) {
            for (i in parameterek.indices) {
                val p = parameterek[i]
                when {
                    p == null -> st.bindNull(i + 1)
                    p is Long -> st.bindLong(i + 1, p)
                    p is Int -> st.bindLong(i + 1, p.toLong())
                    p is Double -> st.bindDouble(i + 1, p)
                    p is Float -> st.bindDouble(i + 1, p.toDouble())
                    else -> st.bindString(i + 1, p.toString())
                }
            }
        }

        // Queries bind their parameters by type, as ExecuteNonQuery does: rawQuery's text-only arguments made a number
        // compare as text with an expression of no affinity (IFNULL(karakterszam, 0) = '48' never matched).
        private fun lekerdezes(DB2: SQLiteDatabase, sqll: String, parameterek: Array<out Any?>): Cursor =
            DB2.rawQueryWithFactory({ _, driver, tabla, query -> kotes(query, parameterek); SQLiteCursor(driver, tabla, query) }, sqll, null, "") // no edit table: these cursors are read only
    }
}
