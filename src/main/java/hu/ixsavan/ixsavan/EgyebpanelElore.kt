/*
 * Advances the pager one page: each call launches an animated scroll from the current page to the
 * next in the given coroutine scope.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
class EgyebpanelElore(private val scope: CoroutineScope, private val allapot: PagerState) : () -> Unit {
    override fun invoke(){
        scope.launch { allapot.animateScrollToPage(allapot.currentPage + 1) }
    }
}
