package hu.ixsavan.ixsavan

import androidx.compose.ui.graphics.Color

/** Egy fasor a gombfasorlistából. */
class gombfasor(
    val tipus: Int,
    val id: Long,
    val id2: Long,
    val nev: String,
    val szin: Color,
    val behuz: Int,
    val felkover: Boolean,
    val adat: Any? = null
)
