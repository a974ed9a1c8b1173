package hu.ixsavan.ixsavan

import androidx.compose.foundation.lazy.LazyListState

internal class UtolsoElemLambda(private val allapot: LazyListState) : Function0<Boolean>
{
 override fun invoke(): Boolean
 {
  return UtolsoElem_old(allapot)
 }

 // True when the last item of a non-empty list is visible
 private fun UtolsoElem_old(allapot: LazyListState): Boolean
 {
  // With nothing visible this falls back to -1.
  val utolso = allapot.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
  // The count check keeps an empty list from reporting true, since -1 >= -1 would otherwise hold.
  return utolso >= allapot.layoutInfo.totalItemsCount - 1 && allapot.layoutInfo.totalItemsCount > 0
 }

}
