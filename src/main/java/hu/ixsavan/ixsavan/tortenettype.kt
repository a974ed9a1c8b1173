/*
 * Holds one history entry: a raw date, info text, user name and a type code. Setting tipus also
 * fills tipusvissza with a label from App.szava for known codes, or with the code itself
 * otherwise. A direct write to tipusvissza is overwritten by the next tipus assignment. datt is
 * recomputed from datum on every read.
 */
package hu.ixsavan.ixsavan

import java.text.SimpleDateFormat
import java.util.Locale

class tortenettype {
  // datum reformatted for display; falls back to the raw value if it can't be parsed
  val datt: String
    get() {
      try {
        // Only the dash-separated pattern is recognised; a parse error lands in the empty catch
        // and falls through to the raw value.
        val d = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(datum)
        if (d != null) {
          // Only the date separators change, from dashes to dots, and the time part stays the
          // same.
          return SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US).format(d)
        }
      } catch (e: Exception) {
      }
      // Reached when parsing throws or yields null, so text that cannot be parsed is shown
      // unchanged.
      return datum
    }
  /**
   * Filled by the tipus setter; it starts empty because the initial value of tipus does not run
   * the setter.
   */
  var tipusvissza = ""
  var datum = ""
  var info = ""
  var usernev = ""
  var tipus = ""
    set(value) {
      field = value
      // Matching is exact and case-sensitive; PenztarGepHiba0 and PenztarGepHiba1 share one label.
      tipusvissza = when (value) {
        "reszfizetes" -> App.szava("Rész fizetés")
        "torlesall" -> App.szava("Törlés mind")
        "szerviz" -> App.szava("Szervizdíj")
        "elvitel" -> App.szava("Elvitel")
        "tetelkedvezmenytorles" -> App.szava("Tétel kedvezmény törlés")
        "nyitas" -> App.szava("Nyitás")
        "storno" -> App.szava("Stornó")
        "torles" -> App.szava("Törlés")
        "fizetes" -> App.szava("Fizetés")
        "kedvezmenytorles" -> App.szava("Kedvezmény törlés")
        "athely1" -> App.szava("Áthelyezés innen")
        "athely2" -> App.szava("Áthelyezés ide")
        "PenztarGepHiba0" -> App.szava("Pénztárgép hiba")
        "PenztarGepHiba1" -> App.szava("Pénztárgép hiba")
        "VIP" -> App.szava("Személyzet/VIP")
        "tetelkedvezmeny" -> App.szava("Tétel kedvezmény")
        "elonyugta" -> App.szava("Előnyugta")
        "zaras" -> App.szava("Asztal zárás")
        "elvitel0" -> App.szava("Elvitel ki")
        "elvitel1" -> App.szava("Elvitel be")
        "termekfelutes" -> App.szava("Termék felütés")
        "kedvezmeny" -> App.szava("Kedvezmény")
        else -> {
          // An unknown code becomes its own label.
          value
        }
      }
    }


}
