package hu.ixsavan.ixsavan

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// A vevő kijelző paneljének leírása. (Ha folyamatban van egy tranzakció, akkor azt mutatja,
// különben rendelés híján a médiát, egyébként a rendelést mutatja.)
class FeluletContent(private val hatter : Color,private val betu : Color) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // The scale is fitted to a 1024x600 reference and never drops below 0.5; e.g. 512x600
        // gives 0.5, and the "vevobetumeret" setting of "1" then multiplies it by 1.2 to 0.6.
        val s = maxOf(0.5f,minOf(maxWidth.value/1024,maxHeight.value/600))*(if (vevokijelzo.beall("vevobetumeret") == "1") 1.2f else 1.0f)
        // States 1, 2 and 3 take precedence over the order contents, so the media shows only in
        // state 0 with no order lines.
        if (vevokijelzo.allapot == 1)
            vevokijelzo.fizetespanel(s,hatter,betu)
        else if (vevokijelzo.allapot == 2)
            vevokijelzo.sikerespanel(s)
        else if (vevokijelzo.allapot == 3)
            vevokijelzo.sikertelenpanel(s)
        else
            if (vevokijelzo.sorok.isEmpty())
                vevokijelzo.mediapanel(hatter,betu)
            else
                vevokijelzo.rendelespanel(s,betu,hatter)
    }
}
