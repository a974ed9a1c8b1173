package hu.ixsavan.ixsavan

object navadoszam {

    // The szamlazz.hu key from the settings; without it no lookup is made (prioszamla, szamlazzhuszamla fill by hand)
    fun kulcs(): String = App.beallitasok?.ertek("szamlazzhu") ?: ""

    fun elerheto(): Boolean = kulcs() != ""

    fun lekeres(adoszam: String): navcegadatok? = if (elerheto()) szamlazz.adozo(adoszam, kulcs()) else null

    /**
     * Capitalises the first letter and lowercases the rest; empty input returns an empty string.
     */
    fun elsonagy(s: String): String = if (s == "") "" else s.substring(0, 1).uppercase() + s.substring(1).lowercase()
}
