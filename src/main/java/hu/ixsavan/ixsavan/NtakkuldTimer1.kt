/*
 * Runs one UPDATE that sets nktakrsz '2' on matching invoices, first building the SQL text, then
 * optionally narrowing it with the vanhazhozntak flag, then passing it to
 * adatbazis.ExecuteNonQuery on db2.
 */
package hu.ixsavan.ixsavan

import android.database.sqlite.SQLiteDatabase

// Sets nktakrsz = '2' on non-ticket invoices whose location has no NTAK provider id or NTAK identifier
internal class NtakkuldTimer1(private val vanhazhozntak: Boolean, private val db2: SQLiteDatabase) :
    () -> Unit {
    override fun invoke() {
        // The CASE turns syncfel 1 into 2 and 3 into 4, keeps 2, 4 and NULL, and gives NULL for
        // any other value, since there is no ELSE.
        var sqll: String =
            "UPDATE rendeles_szamlak " +
                    "SET syncfel = CASE " +
                    "WHEN syncfel = 2 THEN 2 " +
                    "WHEN syncfel IS NULL THEN NULL " +
                    "WHEN syncfel = 1 THEN 2 " +
                    "WHEN syncfel = 3 THEN 4 " +
                    "WHEN syncfel = 4 THEN 4 " +
                    "END, nktakrsz = '2' " +
                    "WHERE IFNULL(rendeles_szamlak.jegyszamla, 0) = 0 " +
                    "AND rendeles_szamlak.munkanap_id IS NOT NULL " +
                    "AND rendeles_szamlak.nktakrsz IS NULL " +
                    "AND NOT EXISTS (SELECT 1 FROM helyszin WHERE helyszin.helyszinid = rendeles_szamlak.helyszin_id " +
                    "AND helyszin.ntakproviderid IS NOT NULL " +
                    "AND helyszin.ntakazon IS NOT NULL)"

        // With the flag true, location 16 is skipped, and != also drops rows whose helyszin_id is
        // NULL.
        if (vanhazhozntak) sqll += " AND rendeles_szamlak.helyszin_id != 16"

        adatbazis.ExecuteNonQuery(db2, sqll)
    }
}
