/*
 * Builds the top bar for an asztalterkep screen: a fixed-width strip of floor buttons, then an
 * optional edit button and the Házhozszállítás, Üzenetek and Admin buttons. The class holds the
 * scale factor and the asztalterkep it reads from. invoke reads emeletnevtomb, nyitottasztalszam
 * and aktemelet while composing the floor buttons, and the jogos flags and the hazhozszallitas
 * setting decide which other buttons appear. Clicks go back through aktivalas, asztalnyitas, the
 * megnyit calls, or an Intent started from asztalterkep.
 */
package hu.ixsavan.ixsavan

import android.content.Intent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AsztalterkepFelsosavLambda(
    val scale: Float,
    val asztalterkep: asztalterkep
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Only the width follows scale: at scale 1 the floor strip is 663 dp wide and at 0.5
            // it is 331.5 dp, while the height stays 40 dp.
            Row(
                modifier = Modifier
                    .width((663 * scale).dp)
                    .padding(
                        start = 0.dp,
                        top = felsosav.gombteto,
                        end = 0.dp,
                        bottom = 0.dp,
                    )
                    .height(40.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Index 0 of emeletnevtomb is skipped, so with three names buttons are drawn for
                // indices 1 and 2, and a size of 0 or 1 draws none.
                for (i in 1..<asztalterkep.emeletnevtomb.size) {
                    // The count is added only when nyitottasztalszam has an entry at i, so a
                    // shorter count array doesn't throw; a count of 3 gives the name plus " (3)",
                    // and 0 gives the bare translated name.
                    val felirat =
                        App.szava(asztalterkep.emeletnevtomb[i]).toString() + if (i < asztalterkep.nyitottasztalszam.size &&
                            asztalterkep.nyitottasztalszam[i] > 0
                        ) {
                            " (" + asztalterkep.nyitottasztalszam[i] + ")"
                        } else {
                            ""
                        }
                    // weight(1f) splits the strip equally, so with four floors each box gets a
                    // quarter of the width, inset 5 dp on each side.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(horizontal = 5.dp, vertical = 0.dp),
                        contentAlignment = if (i == 1) {
                            Alignment.CenterStart
                        } else if (i == asztalterkep.emeletnevtomb.size - 1) {
                            Alignment.CenterEnd
                        } else {
                            Alignment.Center
                        },
                    ) {
                        // Caps the button at 128 dp times scale so it doesn't stretch across a
                        // wide weighted slot.
                        Box(
                            modifier = Modifier.widthIn(
                                max = (128 * scale).dp,
                            ),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Highlighted when aktemelet equals this index;
                            // aktivalas(asztalterkep, i) fills the last argument, the slot the
                            // trailing click lambdas below use.
                            FeketeGomb(felirat,
                                true, 0, 40,
                                asztalterkep.aktemelet == i,
                                16,
                                false,
                                false,
                                false,
                                false,
                                false,
                                false,
                                false,
                                aktivalas(asztalterkep, i))
                        }
                    }
                }
            }

            if (jogos.asztalterkep != 0) {
                Box(
                    modifier = Modifier.padding(
                        start = (10 * scale).dp,
                        top = felsosav.gombteto,
                        end = 0.dp,
                        bottom = 0.dp,
                    ),
                    contentAlignment = Alignment.TopStart
                ) {
                    // An unlabelled 40-by-40 button carries asztalnyitas; the Image drawn after it
                    // in the same Box lies on top of it.
                    FeketeGomb("", true, 40, 40, false, 0, false, false, false, false, false, false, false, asztalnyitas(asztalterkep))
                    // A 40 dp size with 9 dp padding leaves a 22 dp icon centred over the button.
                    Image(
                        painter = kepfesto(R.drawable.szerkesztesfeher),
                        contentDescription = null,
                        modifier = Modifier
                            .size(40.dp)
                            .padding(9.dp)
                            .align(Alignment.Center),
                    )
                }
            }
            // Házhozszállítás, Üzenetek, Admin: a sáv maradékán osztoznak (keskeny képernyőn mindhárom kisebb)
            // Házhozszállítás: a hazhozszallitas = 1 beállítással és joggal
            if (App.beallitasok?.ertek("hazhozszallitas") == "1" && jogos.hazhozszallitas != 0) Box(Modifier.weight(1f, false).padding(start = (10 * scale).dp, top = felsosav.gombteto)) {
                // A null beallitasok makes the safe call yield null, which is not equal to "1", so
                // the button stays hidden; weight with fill false lets these boxes shrink but not
                // grow past their content.
                FeketeGomb(App.szava("Házhozszállítás"), width = 150, height = 40, fontsize = 15) { hazhozszallitas.megnyit(asztalterkep) }
            }
            // Üzenetek, az olvasatlanok számával
            Box(Modifier.weight(1f, false).padding(start = (10 * scale).dp, top = felsosav.gombteto)) {
                // With olvasatlandarab at 5 the label gets " (5)" appended; zero or less shows no
                // count.
                FeketeGomb(App.szava("Üzenetek") + (if (globals.olvasatlandarab > 0) " (${globals.olvasatlandarab})" else ""), width = 150, height = 40, fontsize = 15) { uzenet.megnyit(asztalterkep) }
            }
            // Admin (munkanap, műszak, napi zárás, számlák) nyitott műszak mellett is, az admin joggal
            if (jogos.admin != 0) Box(Modifier.weight(1f, false).padding(start = (10 * scale).dp, top = felsosav.gombteto)) {
                // asztalterkep serves as the Context for the Intent that opens admin.
                FeketeGomb(App.szava("Admin"), width = 100, height = 40, fontsize = 15) { asztalterkep.startActivity(Intent(asztalterkep, admin::class.java)) }
            }
        }
    }

}
