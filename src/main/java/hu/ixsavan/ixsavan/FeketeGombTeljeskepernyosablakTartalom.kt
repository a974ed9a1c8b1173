package hu.ixsavan.ixsavan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun FeketeGombTeljeskepernyosablakTartalom(
    akttartalomDelegate: State<@Composable () -> Unit>
) {
    // Az éppen aktuális tartalom kirajzolása az ablakban.
    val saját =
        akttartalomDelegate.value
    saját()
}
