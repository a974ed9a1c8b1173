/*
 * Draws one extrabor.userlista entry with FruitGrid5sor; the selection is checked against, and set
 * to, the entry's first component.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ExtraborUserItem(private val extrabor: extrabor) {
	@Composable
	fun invoke(itemScope: LazyItemScope, index: Int) {
		val i = this@ExtraborUserItem.extrabor.userlista.get(index)

		FruitGrid5sor(i.second,
			this@ExtraborUserItem.extrabor.userkijelolt == i.first) {
			this@ExtraborUserItem.extrabor.userkijelolt = i.first
		}
	}
}
