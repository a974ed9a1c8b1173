package hu.ixsavan.ixsavan

import androidx.compose.foundation.ScrollState

// A rendelés lista tetejére görget.
class RendelesScrollTop(val gorgetes: ScrollState) { suspend fun invoke() { gorgetes.scrollTo(0) } }
