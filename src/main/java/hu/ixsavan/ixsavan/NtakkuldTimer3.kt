/*
 * Runs one UPDATE that sets nktakrsz '5' on old invoices with many attempts, using the same
 * syncfel CASE.
 */
package hu.ixsavan.ixsavan

import android.database.sqlite.SQLiteDatabase

// Sets nktakrsz = '5' on invoices older than 20 days with at least 5 NTAK attempts
internal class NtakkuldTimer3(private val db2: SQLiteDatabase) :
    () -> Unit {
    override fun invoke() {
        // The cutoff is taken in local time, so with ntakproba 5 an invoice dated 21 days ago
        // matches and one dated 19 days ago does not. A null ntakproba counts as 0 and never
        // matches.
        adatbazis.ExecuteNonQuery(
            db2,
            "UPDATE rendeles_szamlak " +
                    "SET syncfel = CASE " +
                    "WHEN syncfel = 2 THEN 2 " +
                    "WHEN syncfel IS NULL THEN NULL " +
                    "WHEN syncfel = 1 THEN 2 " +
                    "WHEN syncfel = 3 THEN 4 " +
                    "WHEN syncfel = 4 THEN 4 " +
                    "END, nktakrsz = '5' " +
                    "WHERE rendeles_szamlak.nktakrsz IS NULL " +
                    "AND rendeles_szamlak.datum < datetime('now', 'localtime', '-20 days') " +
                    "AND IFNULL(rendeles_szamlak.ntakproba, 0) >= 5"
        )
    }
}
