/*
 * Immutable five-string record; navadoszam.lekeres returns one of these or null.
 */
package hu.ixsavan.ixsavan

class navcegadatok(
    val nev: String,
    val ira: String,
    val varos: String,
    val utca: String,
    val hazszam: String,
)
