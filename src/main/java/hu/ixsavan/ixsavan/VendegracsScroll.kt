package hu.ixsavan.ixsavan

import androidx.compose.foundation.lazy.LazyListState

// Megjegyzes: a vendegracsot az elso elemre gorgeti.
suspend fun vendegracsScroll(allapot: LazyListState) { allapot.scrollToItem(0) }
