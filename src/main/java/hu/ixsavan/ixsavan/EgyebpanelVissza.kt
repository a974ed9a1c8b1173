/*
 * Steps the pager back one page as the counterpart of EgyebpanelElore: each call launches, in the
 * given coroutine scope, an animated scroll from the current page to the previous one.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

//UI------------------------------------------------------------------------------------------------------------------
@OptIn(ExperimentalFoundationApi::class)
class EgyebpanelVissza(private val scope: CoroutineScope, private val allapot: PagerState) : () -> Unit {
    override fun invoke(){
        scope.launch { allapot. animateScrollToPage(allapot.currentPage - 1) }
    }
}
