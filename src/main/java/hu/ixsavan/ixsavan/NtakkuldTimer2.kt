/*
 * Runs one UPDATE through adatbazis.ExecuteNonQuery that sets nktakrsz '1' on invoices whose table
 * order has a staff vip_ugyfel.
 */
package hu.ixsavan.ixsavan

import android.database.sqlite.SQLiteDatabase

// Sets nktakrsz = '1' on invoices whose order belongs to a VIP customer marked as staff
internal class NtakkuldTimer2(private val db2: SQLiteDatabase) :
    () -> Unit {
    override fun invoke() {
        // Only rows with a munkanap_id and a null nktakrsz change, so later runs leave rows
        // already tagged alone. IFNULL counts a null szemelyzet as 0. syncfel goes 1 to 2 and 3 to
        // 4, and values outside 1 to 4 become NULL.
        adatbazis.ExecuteNonQuery(
            db2, "UPDATE rendeles_szamlak " +
                    "SET syncfel = CASE " +
                    "WHEN syncfel = 2 THEN 2 " +
                    "WHEN syncfel IS NULL THEN NULL " +
                    "WHEN syncfel = 1 THEN 2 " +
                    "WHEN syncfel = 3 THEN 4 " +
                    "WHEN syncfel = 4 THEN 4 " +
                    "END, nktakrsz = '1' " +
                    "WHERE rendeles_szamlak.munkanap_id IS NOT NULL " +
                    "AND rendeles_szamlak.nktakrsz IS NULL " +
                    "AND EXISTS (" +
                    "SELECT 1 FROM asztal_rendeles " +
                    "JOIN vip_ugyfel ON vip_ugyfel.ugyfelid = asztal_rendeles.vip_id " +
                    "WHERE asztal_rendeles.asztalrendelesid = rendeles_szamlak.sz_asztal_rendeles_id " +
                    "AND IFNULL(vip_ugyfel.szemelyzet, 0) = 1" +
                    ")"
        )
    }
}
