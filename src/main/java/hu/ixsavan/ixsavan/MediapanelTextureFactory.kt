/*
 * Builds the media panel's TextureView, whose listener lends its Surface to the shared player mp.
 * Each new surface is pushed onto elofeluletek and made current in feluletsurface. When a surface
 * is destroyed it is removed, and the player falls back to the most recently added surface still
 * left. If none is left while mediamod is 1, the current file and position are saved to folytfajl
 * and folytpoz before stopping, so playback can resume later.
 */
package hu.ixsavan.ixsavan

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import hu.ixsavan.ixsavan.vevokijelzo.aktfajl
import hu.ixsavan.ixsavan.vevokijelzo.elofeluletek
import hu.ixsavan.ixsavan.vevokijelzo.feluletsurface
import hu.ixsavan.ixsavan.vevokijelzo.fo
import hu.ixsavan.ixsavan.vevokijelzo.folytfajl
import hu.ixsavan.ixsavan.vevokijelzo.folytpoz
import hu.ixsavan.ixsavan.vevokijelzo.mediaallapot
import hu.ixsavan.ixsavan.vevokijelzo.mediamod
import hu.ixsavan.ixsavan.vevokijelzo.mediastop
import hu.ixsavan.ixsavan.vevokijelzo.mp
import hu.ixsavan.ixsavan.vevokijelzo.mpkesz
import hu.ixsavan.ixsavan.vevokijelzo.ures

// A médialejátszók megjelenítési felületét szolgáló textúra megnyitása.
object MediapanelTextureFactory : (Context) -> TextureView {
    override fun invoke(ctx: Context): TextureView {
        return TextureView(ctx).apply {
            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                // Each view remembers its own Surface, so destroy removes exactly the one it
                // added.
                private var sajat: Surface? = null
                override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
                    val sf = Surface(st)
                    sajat = sf
                    // Rögzítsük a rajzoláshoz való felületét e textúrának ...
                    elofeluletek.add(sf)
                    feluletsurface = sf
                    // ... és ha a lejátszó kész, de áll, indítsuk el.
                    try {
                        mp?.apply {
                            setSurface(sf)
                            // Playback starts only when the player is prepared, not playing and
                            // ures() holds; any exception from the player is ignored.
                            if (mpkesz && !isPlaying && ures()) start()
                        }
                    } catch (_ : Exception) {
                    }
                }
                override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {}
                override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                    val sf = sajat; sajat = null
                    if (sf != null) elofeluletek.remove(sf)
                    // Only the surface the player currently draws to needs replacing; closing any
                    // other view leaves playback untouched.
                    if (sf != null && feluletsurface == sf) {
                        // Az előző felületre vissza kell állítanunk.
                        val masik = elofeluletek.lastOrNull()
                        feluletsurface = masik
                        mp?.let { if (masik != null) try { it.setSurface(masik) } catch (_ : Exception) {} else if (mediamod == 1) {
                            // Ha most majd nem lesz más, akkor elmentjük, hogy ne maradjunk le a folytatásról.
                            folytfajl = aktfajl
                            // The position falls back to 0 if the player is not prepared or the
                            // query throws.
                            folytpoz = try { if (mpkesz) it.currentPosition else 0 } catch (_ : Exception) { 0 }
                            mediastop()
                            // The state refresh is posted to fo, so it runs after this callback
                            // returns.
                            fo.post { mediaallapot() }
                        }}
                    }
                    try { sf?.release() } catch (_ : Exception) {}
                    // Returning true lets TextureView release the SurfaceTexture; its Surface
                    // wrapper was released just above.
                    return true
                }
                override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
            }
        }
    }
}
