package hu.ixsavan.ixsavan

import android.database.sqlite.SQLiteDatabase
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.afabonttype
import hu.ixsavan.ixsavan.tableload.fizetestype
import kotlin.jvm.internal.Ref

class vipfizetes {
    private val fizeteslist: SnapshotStateList<fizetestype>
    private val nyelvek: szamlanyelvek
    private val szamlalista: SnapshotStateList<szamlasor>


    /**
     * Holds the figures one printout needs: the VAT breakdown, the amount payable, the total
     * payable and the rounding.
     */
    private class nyomtatasadat(
        val afalist:List<afabonttype>,
        val fizetendoosszeg:Double,
        val fizetendoosszeg_total:Double,
        val kerekites:Double)

    // joins character codes into one string
    private fun szamlanyomtatasKodok(vararg k:Int):String =k.joinToString("") { it.toChar().toString() }
    private fun szamlanyomtatasSzam(x:Double):String =Math.ToString(x)
    /**
     * A string already hossz long or longer is returned unchanged and is never shortened. For
     * example "ab" with hossz 5 becomes "ab   ".
     */
    private fun szamlanyomtatasIgazit(s:String, hossz:Int):String =
        if(s.length>=hossz)s else s+" ".repeat(hossz-s.length)

    private fun szamlanyomtatasKepcsere(vip:vipfizetes,n:nyomtatasadat,DB2:SQLiteDatabase,mezo:String):String {
        // Both markers are removed from the field text before the substitution, so they never
        // reach the printed text.
        val res = vip.b.ertek(mezo).replace("!:vipegy: !","").replace("!:vipjova:!","")
        // Of the amounts, only n.fizetendoosszeg is passed on. The other numeric arguments are
        // fixed at zero or -1.
        return globals.szamlakepcsere(res,"",null,null,-1L,n.fizetendoosszeg,
            0.0,0,0.0,DB2)
    }


    // alignment code at position hely of the first entry: '2' center, '3' right, anything else left
    private fun szamlanyomtatasRendez(
        szamlarendez:Ref.ObjectRef<List<String>>,
        leftalign:String,
        centeralign:String,
        rightalign:String,
        hely:Int):String {
        // Only the first entry of szamlarendez is read. An empty list is treated as an empty code.
        val s = szamlarendez.element.firstOrNull()
        val r = if (s == null) ""
        else s
        // A code shorter than hely+1 characters gives left alignment instead of indexing out of
        // range.
        if(r.length<=hely)return leftalign
        return when (r[hely]) {
            '2' -> centeralign
            '3' -> rightalign
            else -> leftalign
        }
    }

    // pads szoveg so that szoveg and ertek, printed (k+1) times wide, fill a line of kar characters
    private fun szamlanyomtatasKiemeltsor(kar:Int,parama:StringBuilder,szoveg:String,ertek:String,k:Int) {
        var s = szoveg
        // Starts from the width of szoveg and ertek, each character counted k+1 wide. With kar=40,
        // k=0, szoveg "Total" and ertek "100", i starts at 8 and 32 spaces are added, making a
        // 40-character line.
        var i = s.length*(k+1)+(k+1)*ertek.length
        // Each added space also counts k+1 wide, so with k>0 the line may end up to k columns past
        // kar. If the text is already kar wide or wider, no space is added and nothing is cut.
        while (i < kar) {
            s += " "
            i += k+1
        }
        // The line always ends with a newline, so each call adds exactly one printed line to
        // parama.
        parama.append(s + ertek + "\n")
    }

    @Composable
    fun felulet() {
        // reading valtozas makes the screen recompose when it changes
        val t = valtozas
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0xFF484443))
                .nemvillanokatt()) {
            Row(Modifier.fillMaxSize()) {
                Column(
                    Modifier
                        .padding(start = 5.dp, top = 10.dp)
                        .width(605.dp)
                        .clip(
                            RoundedCornerShape(5.dp)
                        )
                        .background(Color.Black)
                ) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 10.dp, top = 10.dp, end = 10.dp)
                            .height(45.dp)
                    ) {
                        // The spacer pushes the buttons to the right end of the row.
                        Spacer(Modifier.weight(1f))
                        if (borravalogomblathato) {
                            // The two buttons work as a pair. Exactly one of them shows as active,
                            // depending on visszajaroaktiv. Both are disabled while fut is set.
                            FeketeGomb(
                                App.szava("Visszajáró"),
                                !fut,
                                width = 150,
                                height = 45,
                                selected = visszajaroaktiv
                            ) {
                                borravalogomg_Click(true)
                            }
                            Spacer(Modifier.width(10.dp))
                            FeketeGomb(
                                App.szava("Borravaló"),
                                !fut,
                                width = 150,
                                height = 45,
                                selected = !visszajaroaktiv
                            ) {
                                borravalogomg_Click(false)
                            }
                        }
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 10.dp, end = 10.dp, top = 5.dp, bottom = 10.dp)
                            .height(552.5.dp)
                    ) {

                        // The amount panel sits to the left, and the white keypad column takes the
                        // remaining width.
                        osszegpanel()
                        Column(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .padding(start = 10.dp)
                                .clip(
                                    RoundedCornerShape(5.dp)
                                )
                                .background(Color.White)
                                .padding(10.dp)
                        ) {
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(50.dp)
                                    .background(Color(0xFFEDEFEF))
                                    .border(1.dp, Color.Black),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    fizetosszeg,
                                    color = Color.Black,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 25.sp
                                )
                            }
                            Spacer(Modifier.height(10.dp))
                            billentyuzet()
                        }
                    }
                }
                Column(
                    Modifier
                        .width(409.dp)
                        .fillMaxHeight()
                        .padding(start = 5.dp, top = 10.dp, bottom = 10.dp)
                ) {
                    Column(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()

                            .clip(
                                RoundedCornerShape(5.dp)
                            )
                            .background(Color.Black)
                            .padding(10.dp)
                    ) {
                        // Language flags take the place of the title only when there are at least
                        // two of them to choose from. Otherwise the fixed "Számla" title is shown.
                        if(nyelvek.zaszlok.size>=2)nyelvek.zaszlosor(Color.White) {
                            nyelv_Click(it)
                        }else {
                            Text(
                                App.szava("Számla"),
                                Modifier.fillMaxWidth(),
                                color = Color.White,
                                fontSize = 30.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                        Column(
                            Modifier
                                .weight(1f)
                                .fillMaxWidth()
                                .clip(
                                    RoundedCornerShape(5.dp)
                                )
                                .background(Color(0xFFFEF8E6))
                        ) {
                            szamlakep(Modifier
                                .weight(1f)
                                .fillMaxWidth())
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // A receipt can only be asked for when there are bill lines and
                                // nothing is running.
                                FeketeGomb(
                                    App.szava("Nyugta"),
                                    !fut && szamlalista.isNotEmpty(),
                                    width = 130
                                ) {
                                    elonyugta_Click()
                                }
                                Spacer(Modifier.weight(1f))
                                // Paying needs at least one payment entry, and nagyfizetenabled
                                // must be set. It is disabled while fut is set.
                                FeketeGomb(
                                    App.szava("Fizet"), nagyfizetenabled && !fizeteslist.isEmpty() && !fut,
                                    width = 200, kiemelt = true
                                ) {
                                    nagyfizet_Click()
                                }
                            }
                        }
                    }
                    Row(Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                        horizontalArrangement = Arrangement.End) {
                        // Uses the same enabling rule as the pay button, and is shown only when
                        // szamlalathato() returns true.
                        if (szamlalathato()) FeketeGomb(App.szava("Számla"), nagyfizetenabled && !fizeteslist.isEmpty() && !fut, width = 200, kiemelt = true) {
                            szamla_Click()
                        }
                        Spacer(Modifier.width(35.dp))
                        FeketeGomb(App.szava("Vissza"), !fut, width = 140) {
                            bezar()
                        }
                    }
                }
            }
            // These overlays are drawn after the main row inside the same Box, so they appear on
            // top of it when present.
            prioszamlaablak?.felulet()
            szamlazzablak?.felulet()
            // Drawn last, so the wait indicator covers both the screen and any open overlay while
            // fut is set.
            keremvarjon(fut)
        }
    }
}
