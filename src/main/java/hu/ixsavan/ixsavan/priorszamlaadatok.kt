/*
 * Process-wide singleton of seven string fields, all empty by default; @JvmField exposes each one
 * to Java as a plain static field.
 */
package hu.ixsavan.ixsavan

// Priorcash vevoadat-tarolo.
object priorszamlaadatok {
    @JvmField var adoszam: String = ""
    @JvmField var nev: String = ""
    @JvmField var ira: String = ""
    @JvmField var varos: String = ""   //City
    @JvmField var utca: String = ""
    @JvmField var hazszam: String = ""
    @JvmField var megjegyzes: String = "" }
