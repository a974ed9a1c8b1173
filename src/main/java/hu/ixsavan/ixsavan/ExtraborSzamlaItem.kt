/*
 * Draws one row of extrabor.szamlalista in a lazy list, telling szamlasorfelulet whether the row's
 * index is the selected one and making it the selected one on click.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ExtraborSzamlaItem(private val extrabor: extrabor) {
	@Composable
	fun invoke(itemScope: LazyItemScope, index: Int) {
		val item = this@ExtraborSzamlaItem.extrabor.szamlalista.get(index)

		this@ExtraborSzamlaItem.extrabor.szamlasorfelulet(item,
			this@ExtraborSzamlaItem.extrabor.szamlakijelolt == index) { this@ExtraborSzamlaItem.extrabor.szamlakijelolt = index }
	}
}
