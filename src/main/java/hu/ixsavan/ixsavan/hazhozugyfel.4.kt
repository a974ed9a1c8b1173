package hu.ixsavan.ixsavan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

class hazhozugyfel {

    @Composable
    fun felulet() {
        // Nothing is composed while the dialog is hidden, so the effects below are dropped too. A
        // pending delayed load or a bottom-of-list request is cancelled when lathato turns false.
        if (!lathato) return
        // Keresés után kis késleltetéssel a cím-lista feltöltése
        LaunchedEffect(keresesgen) {
            if (keresesgen > 0) {
                delay(500)
                cimlistafeltolt(1)
            }
        }
        // This is a semi-transparent black overlay over the whole screen. nemvillanokatt wraps its
        // modifier, presumably to take clicks so they do not reach the screen underneath.
        Box(
            modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x7F000000)).nemvillanokatt()
        ) {
            Box(
                modifier = Modifier
                        .fillMaxSize()
                        .padding(20.dp).FruitHatter(3)
            ) {
                // The bottom padding of 75 dp keeps the column clear of the button rows aligned to
                // the bottom of the outer Box. Reducing it lets the list run under the Ok and
                // delete buttons.
                Column(
                    modifier = Modifier
                            .fillMaxSize()
                            .padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 75.dp).FruitHatter(2)
                        .padding(10.dp)
                ) {
                    Row(Modifier.fillMaxWidth()) {
                        mezo(
                            App.szava("Név:"), hunev, Modifier
                                .weight(1.6f)
                                .padding(end = 10.dp)
                        ) { hunev_valt(it) }
                        mezo(
                            App.szava("Telefonszám:"), hutel, Modifier.weight(1.0f),
                            KeyboardType.Phone
                        ) { hutel_valt(it) }
                    }
                    Row(Modifier.fillMaxWidth()) {
                        Box(
                            Modifier
                                .weight(1.6f)
                                .padding(end = 10.dp)
                        ) {
                            mezo(
                                App.szava("Város:"), huvaros, Modifier.fillMaxWidth()
                            ) { huvaros_valt(it) }
                            // Városra ajánló
                            if (automezo == 1) ajanlo()
                        }
                        // Only the postal code field has an enter action, huirsz_enter. The other
                        // fields react only to text changes.
                        mezo(
                            App.szava("Irányítószám:"), huirsz, Modifier.weight(1.0f),
                            KeyboardType.Number, { huirsz_enter() }
                        ) { huirsz_valt(it) }
                    }
                    Row(Modifier.fillMaxWidth()) {
                        Box(
                            Modifier
                                .weight(1.6f)
                                .padding(end = 10.dp)
                        ) {
                            mezo(
                                App.szava("Utca:"), huutca, Modifier.fillMaxWidth()
                            ) { huutca_valt(it) }
                            // Utcára ajánló
                            if (automezo == 2) ajanlo()
                        }
                        mezo(App.szava("Házszám:"), huhazsz, Modifier.weight(1.0f)) {
                            huhazsz_valt(it)
                        }
                    }
                    Row(Modifier.fillMaxWidth()) {
                        // Floor, door and doorbell are assigned directly without a _valt handler,
                        // so edits to them trigger no further logic.
                        mezo(
                            App.szava("Emelet:"), huemelet, Modifier
                                .weight(1.0f)
                                .padding(end = 10.dp)
                        ) { p -> huemelet = p }
                        mezo(
                            App.szava("Ajtó:"), huajto, Modifier
                                .weight(1.0f)
                                .padding(end = 10.dp)
                        ) { p -> huajto = p }
                        mezo(
                            App.szava("Kapucsengő:"), hukapucsengo, Modifier
                                .weight(1.0f)
                                .padding(end = 10.dp)
                        ) { p -> hukapucsengo = p }
                        mezo(
                            App.szava("Futár díj:"), hufutardij, Modifier.weight(1.0f),
                            KeyboardType.Decimal
                        ) { hufutardij_valt(it) }
                    }
                    mezo(App.szava("Számla cím:"), huszamlacim, Modifier.fillMaxWidth()) { p ->
                        huszamlacim = p
                    }
                    Row(Modifier.fillMaxWidth()) {
                        mezo(
                            App.szava("Megjegyzés: (számla)"), humegjegyszamla, Modifier
                                .weight(1.0f)
                                .padding(end = 10.dp)
                        ) { p -> humegjegyszamla = p }
                        mezo(App.szava("Megjegyzés: (blokk)"), humegjegyblokk, Modifier.weight(1.0f)) { p ->
                            humegjegyblokk = p
                        }
                    }
                    val lista = rememberLazyListState()
                    // A lista aljára érve, legalább 50 címnél további címek kérése
                    val avegen by remember {
                        derivedStateOf {
                            val utolso = lista.layoutInfo.visibleItemsInfo.lastOrNull()
                            utolso != null && utolso.index >= cimlist.size - 1
                        }
                    }
                    LaunchedEffect(avegen) {
                        // Fewer than 50 addresses means the first page was already short, so
                        // nothing more is fetched. cimlist_vege runs only on a change of avegen to
                        // true. Staying at the bottom without scrolling away and back does not ask
                        // again.
                        if (avegen && cimlist.size >= 50) cimlist_vege()
                    }
                    // Cím-lista
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1.0f)
                            .padding(top = 5.dp),
                        state = lista
                    ) {
                        // cimkijelolt is an index into cimlist, with -1 meaning no selection. If
                        // the list is reloaded or shortened, the stored index can point at a
                        // different address, or at none.
                        itemsIndexed(cimlist) { index, it2 ->
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .border(
                                        1.dp,
                                        Color.Black,
                                        RoundedCornerShape(5.dp)
                                    )
                                    .background(
                                        Color(0xFFDCDCDC),
                                        RoundedCornerShape(5.dp)
                                    )
                                    .background(
                                        if (index == cimkijelolt) Color.Yellow else Color(0x00000000),
                                        RoundedCornerShape(5.dp)
                                    )
                                    .clickable { cimkijelolt = index }
                                    .padding(5.dp)
                            ) {
                                // The row shows only the tartalom text of each address entry.
                                txt(it2.tartalom, false, false, -11)
                            }
                        }
                    }
                }
                // Ok / Mégsem alul balra
                Row(
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 10.dp, bottom = 10.dp)
                ) {
                        FeketeGomb(App.szava("Ok"), enabled = true, width = 150, onClick = { ok_Click() })
                        Spacer(Modifier.width(10.dp))
                        FeketeGomb(App.szava("Mégsem"), enabled = true, width = 150, onClick = { megsem_Click() })
                }
                // Cím törlése / Cím mezők törlése / Mezők törlése alul jobbra
                Row(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 10.dp, bottom = 10.dp),
                    horizontalArrangement = Arrangement.End
                ) {
                        // Deleting an address needs a selected row, so this button is shown only
                        // while cimkijelolt is not -1.
                        FeketeGomb(App.szava("Cím törlése"), enabled = cimkijelolt != -1, width = 150, fontsize = 14, onClick = { cimtorles_Click() })
                        Spacer(Modifier.width(10.dp))
                        FeketeGomb(App.szava("Cím mezők törlése"), enabled = true, width = 150, fontsize = 14, onClick = { cimmezoktorlese() })
                        Spacer(Modifier.width(10.dp))
                        FeketeGomb(App.szava("Mezők törlése"), enabled = true, width = 150, fontsize = 14, onClick = { mezoktorlese_Click() })
                }
            }
        }
    }

}
