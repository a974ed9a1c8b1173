/*
 * Holds two fixed Dp offsets and an integer button height.
 */
package hu.ixsavan.ixsavan

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object felsosav {
	val gombteto: Dp = 22.dp
	val mezoteto: Dp = 14.dp
	const val gombmagassag: Int = 40
}
