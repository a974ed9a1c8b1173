package hu.ixsavan.ixsavan

import android.util.TypedValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.imageResource

/**A raszteres bitmapeket egyszer betolti es az objektumban tartja;
 * vektoros (XML) rajzokra null-t ad vissza.*/
object kepcache {
    private val bitmapek = HashMap<Int, ImageBitmap>()
    private val vektorok = HashSet<Int>()

    /**
     * The map and set are shared, so lookup, the XML check and insertion must run as one step.
     */
    @Synchronized
    fun bitmap(id: Int): ImageBitmap? {
        // A resource once found to be a vector is remembered, so getValue is not repeated for it.
        if (id in vektorok) return null        //vektor (XML) rajz
        bitmapek[id]?.let { return it }
        //dontes: XML-rajz-e, vagy raszteres kep
        val tv = TypedValue()
        val res = App.context.resources
        res.getValue(id, tv, true)
        // A missing file name (null string) is also treated as a vector, since != false holds for
        // null.
        if (tv.string?.endsWith(".xml") != false) {
            vektorok.add(id)
            return null
        }
        val bmp = ImageBitmap.imageResource(res, id)
        // Uploads the bitmap ahead of time so the first draw does not stall.
        bmp.prepareToDraw()
        bitmapek[id] = bmp
        return bmp
    }
}
