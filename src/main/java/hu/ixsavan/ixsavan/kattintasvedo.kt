package hu.ixsavan.ixsavan

// Kattintásvédő: két elfogadott kattintás között legalább 400 ms-nek kell eltelnie.
object kattintasvedo {
    private var utolso = 0L          // uptimeMillis, a feldolgozott kattintás
    fun mehet(): Boolean {
        val most = android.os.SystemClock.uptimeMillis()
        // While utolso is 0, the first click passes once uptime reaches 400 ms.
        if ((most - utolso) < 400) return false   // túl gyors kettő-koppintás = dupla
        // Only accepted clicks reset the window, so rejected ones never extend it.
        utolso = most
        return true
    }
}
