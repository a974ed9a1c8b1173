package hu.ixsavan.ixsavan

object navadoszam {

    // Falls back to a built-in key when no key is configured in the settings
    fun kulcs(): String {
        val ke = App.beallitasok?.ertek("szamlazzhu") ?: ""
        return if (ke.isEmpty()) "SZAMLAZZ_API_KEY" else ke
    }

    fun elerheto(): Boolean = kulcs() != ""

    fun lekeres(adoszam: String): navcegadatok? = if (elerheto()) szamlazz.adozo(adoszam, kulcs()) else null

    /**
     * Capitalises the first letter and lowercases the rest; empty input returns an empty string.
     */
    fun elsonagy(s: String): String = if (s == "") "" else s.substring(0, 1).uppercase() + s.substring(1).lowercase()
}
