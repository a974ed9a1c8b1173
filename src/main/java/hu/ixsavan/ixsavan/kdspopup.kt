/*
 * Shows a popup for a selected KDS entry and passes the user's choice to a callback at most once.
 * felulet fills the screen with a backdrop that reports 0 when tapped. On top of it sits a 410×530
 * dp box, placed so its arrow tip points at the tap position or at the card's left edge. The box
 * outline comes from alakpath: a rounded body from 50 to 360 wide and 50 to 480 high in design
 * units, plus one of six arrows in the outer margin. The content column uses 50 dp padding to stay
 * inside that body, and its four allapotgomb rows send codes 3, 4, 2 and 1 through valaszt.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.min

//kds rendelesre kattintva megjelenik a gombok ablaka
class kdspopup(val aktasztal: kds_asztal, val kdssor: korsoroktype?, val kdstermek: kdstermektype?, val cords: Offset, val kartyahely: Offset, private val valasz: (valaszint: Int) -> Unit) {

    //allapot változás csak egyszer lehetséges
    private var lezarva = false

    /**
     * Forwards a choice code to valasz: 0 from the backdrop, 1 to 4 from the buttons. Only the
     * first call gets through; the lezarva flag turns every later call into a no-op.
     */
    fun valaszt(siker: Int) {

        if(lezarva) return //korabban mar volt
        // The flag is set before valasz runs, so a call made from inside the callback itself is
        // ignored too.
        lezarva = true

        valasz(siker)

    }

    /**
     * Placement is recomputed on each composition from maxWidth and maxHeight in dp. cords and
     * kartyahely are compared with those values and used directly as dp offsets, so both must be
     * in dp.
     */
    @Composable
    fun felulet() {

        //alak 1-6: a nyíl helye (1 bal-fent, 2 jobb-fent, 3 jobb-lent, 4 bal-lent, 5 bal-közép, 6 jobb-közép)
        //szél + nyíl 410
        //magas + nyíl 530

        BoxWithConstraints(
            Modifier
                .fillMaxSize()
        ) {

            // alak selects the arrow shape in alakpath and must match the placement. The tip sits
            // at (0,0) for shape 1, (410,0) for 2, (410,530) for 3, (0,530) for 4, (0,264) for 5
            // and (410,264) for 6, in box units.
            var alak = 5 //alapértelmezett
            var balx: Float
            var teto: Float

            // forditva means the box sits to the left of its target, with the arrow on its right
            // side.
            var forditva: Boolean

            // Size of the available area in dp, as plain floats.
            val wi=maxWidth.value
            val he=maxHeight.value

            // 360 is the body's right edge in design units. Example: kartyahely.x = 500 gives balx
            // = 95, so the right-side tip (x 410) lands at 505 and the body starts at 145. The
            // test keeps that body start, kartyahely.x − 355, above 5.
            if(kartyahely.x - 360 > 0) { //a kártyától balra elfér, fordítva

                balx = kartyahely.x - 410 + 5

                forditva=true

            } else { //a kattintás helyéhez igazítva

                balx = cords.x

                // Flips only when the unflipped body (cords.x to cords.x + 360) would pass the
                // right edge and the flipped body's left edge, cords.x − 355, stays at or right of
                // 0. Example with wi = 800: cords.x = 500 flips to balx = 95, while cords.x = 300
                // does not flip.
                forditva=cords.x > wi-360 && (cords.x-410+5+50)>=0 //jobbra kilógna, de balra elfér

                // The +5 puts the arrow tip 5 dp right of cords.x, since the tip lies at balx +
                // 410.
                if(forditva) balx = cords.x-410+5

            }

            // In all three cases the arrow tip ends at cords.y. The box hangs below the point (tip
            // at top), stands above it (tip at bottom), or is centred on it (tip at 264).
            if(cords.y <= he-530) { //lefelé elfér

                alak = if(forditva) 2 else 1
                teto = cords.y

            } else { //lefelé nem fér el

                if(cords.y >=530) { //felfelé elfér

                    alak = if(forditva) 3 else 4
                    teto = cords.y-530

                } else { //se lefelé, se felfelé nem fér el, középre

                    // Example with he = 700 and cords.y = 300: 300 is above 170 and below 530, so
                    // teto = 36 and the side arrow at 264 points at 300.
                    alak =if(forditva) 6 else 5
                    teto = cords.y-264

                }

            }

            //háttér: kattintásra bezár
            Box(
                Modifier
                    .fillMaxSize()
                    .nemvillanokatt {
                        // Backdrop tap: reports 0.
                        valaszt(0)
                    }
            )

            //a felugró ablak
            Box(
                Modifier
                    .offset(x = (balx).dp, y = (teto).dp)
                    .size(410.dp, 530.dp)
                    .nemvillanokatt {


                    }
            ) {


                //nyíl feketekerettel
                Canvas(
                    modifier = Modifier
                        .fillMaxSize(),
                    onDraw = {

                        //szorzó
                        val e = size.width / 410f

                        val p=alakpath(alak, e)

                        drawPath(
                            path = p,
                            color = Color.White
                        )

                        drawPath(
                            path = p,
                            color = Color.Black,
                            style = Stroke(2f*e)
                        )
                    }
                )

                //betartom a szélességet rajta
                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(50.dp)
                ) {

                    // weight(1f) gives the text block whatever height the four button rows leave
                    // in the padded 310×430 dp area.
                    Column(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        horizontalAlignment =  Alignment.CenterHorizontally
                    ) {


                        //minden szöveges
                        Row(
                            Modifier
                                .padding(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                text = App.szava("Asztal:"),
                                modifier = Modifier
                                    .padding(start = 10.dp, top = 5.dp),
                                color = Color.Black,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = aktasztal.asztalnev,
                                modifier = Modifier
                                    .padding(start = 10.dp, top = 5.dp),
                                color = Color.Black,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 2
                            )
                        }
                        // The three info lines depend on the entry. A round shows only its round
                        // number; a product shows count with name, then waiter, then order time.
                        // kdssor wins when both are set. When both are null, all three Texts stay
                        // empty but are still laid out.
                        var bal1 = ""
                        var bal2 = ""
                        var bal3 = ""
                        if(kdssor!=null) {
                            bal1=App.szava("Kör ${kdssor.korszam}")
                        } else if(kdstermek!=null) {
                            bal1=kds_asztal.dbszoveg(kdstermek.termekdb)+"x "+kdstermek.termeknev
                            bal2=kdstermek.pincer
                            // The fixed pattern and Locale.US keep the time format independent of
                            // the device locale. A new formatter is created on each composition.
                            bal3=SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.US).format(kdstermek.rendelesido)
                        }

                        Text(
                            text = bal1,
                            modifier = Modifier
                                .padding(horizontal = 10.dp),
                            color = Color.Black,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        Text(
                            text = bal2,
                            modifier = Modifier
                                .padding(start = 10.dp,top=10.dp),
                            color = Color.Black,
                            fontSize = 20.sp
                        )
                        Text(
                            text = bal3,
                            modifier = Modifier
                                .padding(start = 10.dp,top=5.dp),
                            color = Color.Black,
                            fontSize = 20.sp
                        )
                    }

                    // Each row reports its own code. The second argument picks the status dot (1
                    // white, 2 yellow, anything else green with a tick) and the third sets the
                    // bottom padding, which is 10 only on the last row.
                    allapotgomb(App.szava("Kész"), 3, 5) { valaszt(3) }

                    allapotgomb(App.szava("Kiadás"), 4, 5) { valaszt(4) }

                    allapotgomb(App.szava("Elkezd"), 2, 5) { valaszt(2) }

                    allapotgomb(App.szava("Töröl"), 1, 10) { valaszt(1) }

                }

            }

        }

    }

    //alap gomb és rajzolás
    @Composable
    private fun allapotgomb(szoveg: String, allapot: Int, also: Int, katt: () -> Unit) {

        // The label is measured as 18sp bold to place the dot at x = min((width + tw)/2 + 20dp,
        // width − 14dp), where (width + tw)/2 is the right edge of a label of width tw centred in
        // the row. Example at density 2 and width 600 px: tw = 100 gives 390; tw = 520 gives 600,
        // clamped to 572.
        val tm = rememberTextMeasurer()

        Box(
            Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, end = 10.dp, top = 5.dp, bottom = also.dp)
                .height(50.dp)
        ) {

            // The Canvas below comes after FeketeGomb in the Box, so the dot is painted over the
            // button.
            FeketeGomb(szoveg, true, 0, 50, onClick = katt)

            //állapotjel
            Canvas(
                modifier = Modifier
                    .fillMaxSize(),
                onDraw = {

                    val d = this.density
                    val tw = tm.measure(
                        szoveg,
                        TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    ).size.width
                    val left = 20 * d
                    val right = 14 * d
                    val center = Offset(
                        min((size.width + tw) / 2f + left, size.width - right),
                        size.height / 2
                    )

                    if (allapot == 1) { //fehér kör

                        // Status 1 (the Töröl row) draws a plain white dot of radius 10 dp.
                        drawCircle(
                            color = Color.White,
                            center = center,
                            radius = 10f * d
                        )

                    } else if (allapot == 2) { //sárga kör

                        // Status 2 uses kdscanvas.kdssargajel as its colour, at the same radius.
                        drawCircle(
                            color = kdscanvas.kdssargajel,
                            center = center,
                            radius = 10f * d
                        )

                    } else { //zöld kör pipával

                        //zöld szín
                        drawCircle(
                            brush = kdscanvas.KDSHatterBrushKorZold(center, 10f * d),
                            radius = 10f * d,
                            center = center
                        )

                        //pipa
                        with(kdscanvas) {
                            // With kdscanvas as receiver, pipa_d gets the dot centre and the
                            // density to draw the tick over the green dot.
                            pipa_d(center, d)
                        }

                    }

                },
            )
        }
    }

    /**
     * alakpath works in design units of the 410×530 box and multiplies every coordinate by e, the
     * pixel size of one unit. Since the box is 410 by 530 dp, the e taken from the width fits the
     * height as well.
     */
    companion object {

        //alak indexek a megfelelő nyíllal
        fun alakpath(alak: Int, e: Float): Path {

            // The body is the rectangle 50–360 by 50–480, with 5-unit corners made by quadratic
            // curves. Each shape swaps one corner or one side segment for an arrow reaching the
            // outer edge.
            return Path().apply {


                // Shape 5 runs along the top, down the right side, back along the bottom and down
                // the left side to y 268. The arrow follows: a shaft between y 260 and 268 out to
                // x 10, barbs at 256 and 272, and the tip at (0, 264).
                if(alak==5) {
                    moveTo(50f * e, 55f * e)
                    quadraticBezierTo(50f * e, 50f * e, 55f * e, 50f * e)
                    lineTo(355f * e, 50f * e)
                    quadraticBezierTo(360f * e, 50f * e, 360f * e, 55f * e)
                    lineTo(360f * e, 475f * e)
                    quadraticBezierTo(360f * e, 480f * e, 355f * e, 480f * e)
                    lineTo(55f * e, 480f * e)
                    quadraticBezierTo(50f * e, 480f * e, 50f * e, 475f * e)
                    lineTo(50f * e, 268f * e)
                    lineTo(10f * e, 268f * e)
                    lineTo(10f * e, 272f * e)
                    lineTo(0f * e, 264f * e)
                    lineTo(10f * e, 256f * e)
                    lineTo(10f * e, 260f * e)
                    lineTo(50f * e, 260f * e)

                } else if(alak==1) {

                    // Shape 1 cuts the top-left corner with a diagonal shaft from about (50, 50)
                    // to the tip at (0, 0), with barbs at (7, 18) and (18, 7).
                    moveTo(50f*e,58f*e)
                    lineTo(48f*e,53f*e)
                    lineTo(10f*e,15f*e)
                    lineTo(7f*e,18f*e)
                    lineTo(0f*e,0f*e)
                    lineTo(18f*e,7f*e)
                    lineTo(15f*e,10f*e)
                    lineTo(53f*e,48f*e)
                    lineTo(57f*e,50f*e)
                    lineTo(355f*e,50f*e)
                    quadraticBezierTo(360f*e,50f*e,360f*e,55f*e)
                    lineTo(360f*e,475f*e)
                    quadraticBezierTo(360f*e,480f*e,355f*e,480f*e)
                    lineTo(55f*e,480f*e)
                    quadraticBezierTo(50f*e,480f*e,50f*e,475f*e)

                } else if(alak==2) {

                    // Shape 2 mirrors shape 1 onto the top-right corner, with the tip at (410, 0).
                    moveTo(50f*e,55f*e)
                    quadraticBezierTo(50f*e,50f*e,55f*e,50f*e)
                    lineTo(353f*e,50f*e)
                    lineTo(357f*e,48f*e)
                    lineTo(395f*e,10f*e)
                    lineTo(392f*e,7f*e)
                    lineTo(410f*e,0f*e)
                    lineTo(403f*e,18f*e)
                    lineTo(400f*e,15f*e)
                    lineTo(362f*e,53f*e)
                    lineTo(360f*e,58f*e)
                    lineTo(360f*e,475f*e)
                    quadraticBezierTo(360f*e,480f*e,355f*e,480f*e)
                    lineTo(55f*e,480f*e)
                    quadraticBezierTo(50f*e,480f*e,50f*e,475f*e)
                } else if(alak==3) {

                    // Shape 3 runs a diagonal arrow from the bottom-right corner to the tip at
                    // (410, 530).
                    moveTo(50f*e,55f*e)
                    quadraticBezierTo(50f*e,50f*e,55f*e,50f*e)
                    lineTo(355f*e,50f*e)
                    quadraticBezierTo(360f*e,50f*e,360f*e,55f*e)
                    lineTo(360f*e,472f*e)
                    lineTo(362f*e,477f*e)
                    lineTo(400f*e,515f*e)
                    lineTo(403f*e,512f*e)
                    lineTo(410f*e,530f*e)
                    lineTo(392f*e,523f*e)
                    lineTo(395f*e,520f*e)
                    lineTo(357f*e,482f*e)
                    lineTo(352f*e,480f*e)
                    lineTo(55f*e,480f*e)
                    quadraticBezierTo(50f*e,480f*e,50f*e,475f*e)

                } else if(alak==4) {

                    // Shape 4 runs a diagonal arrow from the bottom-left corner to the tip at (0,
                    // 530).
                    moveTo(50f*e,55f*e)
                    quadraticBezierTo(50f*e,50f*e,55f*e,50f*e)
                    lineTo(355f*e,50f*e)
                    quadraticBezierTo(360f*e,50f*e,360f*e,55f*e)
                    lineTo(360f*e,475f*e)
                    quadraticBezierTo(360f*e,480f*e,355f*e,480f*e)
                    lineTo(58f*e,480f*e)
                    lineTo(53f*e,482f*e)
                    lineTo(15f*e,520f*e)
                    lineTo(18f*e,523f*e)
                    lineTo(0f*e,530f*e)
                    lineTo(7f*e,512f*e)
                    lineTo(10f*e,515f*e)
                    lineTo(48f*e,477f*e)
                    lineTo(50f*e,472f*e)

                } else {

                    // Any value other than 1 to 5 (felulet passes 6 here) draws the right-middle
                    // arrow with its tip at (410, 264).
                    moveTo(50f*e,55f*e)
                    quadraticBezierTo(50f*e,50f*e,55f*e,50f*e)
                    lineTo(355f*e,50f*e)
                    quadraticBezierTo(360f*e,50f*e,360f*e,55f*e)
                    lineTo(360f*e,260f*e)
                    lineTo(400f*e,260f*e)
                    lineTo(400f*e,256f*e)
                    lineTo(410f*e,264f*e)
                    lineTo(400f*e,272f*e)
                    lineTo(400f*e,268f*e)
                    lineTo(360f*e,268f*e)
                    lineTo(360f*e,475f*e)
                    quadraticBezierTo(360f*e,480f*e,355f*e,480f*e)
                    lineTo(55f*e,480f*e)
                    quadraticBezierTo(50f*e,480f*e,50f*e,475f*e)

                }

                // Joins the last point back to the moveTo point. This draws the side segment left
                // open, for example the left edge from y 260 up to 55 in shape 5.
                close()

            }

        }

    }

}
