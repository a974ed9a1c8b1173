/*
 * A full-screen message dialog backed by the local database, with three modes: received messages,
 * sent messages, and composing a new message. Each click handler resets the shared Compose state
 * fields (mod, targy, uzenetszoveg, levelkijelolt, the lists) and refills them with SQL queries.
 * felulet only reads that state and redraws. megnyit builds the dialog and the instance, whose
 * init loads the received list before the first frame, and the Vissza button closes it through the
 * bezar callback. Sending inserts one row per selected recipient in a single transaction and then
 * starts a sync in the background.
 */
package hu.ixsavan.ixsavan

import android.database.Cursor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * bezar is invoked only by visszagomb_Click; megnyit supplies a lambda that dismisses the hosting
 * dialog.
 */
class uzenet(private val ablak: FruitForm, private val bezar: () -> Unit) {
    /**
     * One row of the message list; cimzett is a var because the sent view appends further
     * recipient names to an existing row.
     */
    class leveltype(
        val uzenet_id: Long,
        val datum: String,
        var cimzett: String,
        val targy: String,
        olvasva: Int
    ) {
        /**
         * Kept in Compose state so that setting it to 1 in levellista_valaszt redraws that row's
         * read icon without reloading the list.
         */
        var olvasva by mutableStateOf(olvasva)
    }

    val levellist = mutableStateListOf<leveltype>()
    /**
     * Index into levellist, -1 meaning no selection; every list reload resets it to -1 so a stale
     * index never points into a new list.
     */
    var levelkijelolt by mutableStateOf(-1)
    /**
     * Decides both whether cimzetlist holds users or helyszin rows and which recipient column
     * kuldes_Click fills with each selected id.
     */
    var userekaktiv by mutableStateOf(true)
    class cimzetttype(val ID: Long, val nev: String)

    val cimzetlist = mutableStateListOf<cimzetttype>()
    /**
     * Holds raw ids of the current recipient kind; userek_Click and pultok_Click clear it on every
     * switch, so user ids and helyszin ids never mix in one send.
     */
    val kijeloltcimzettek = mutableStateListOf<Long>()
    var targy by mutableStateOf("")
    var uzenetszoveg by mutableStateOf("")
    var fontos by mutableStateOf(false)
    var mod by mutableStateOf(0) // 0: beérkezett, 1: elküldött, 2: írás

    /**
     * Example: targy empty, uzenetszoveg "hi" and one selected recipient gives true; any text with
     * no selected recipient gives false.
     */
    val kuldesenabled: Boolean
        get() = (targy != "" || uzenetszoveg != "") && kijeloltcimzettek.isNotEmpty()

    /**
     * SQL fragment appended to the read-marking UPDATE: 1 becomes 2, 3 becomes 4, 2 and 4 stay,
     * NULL stays NULL, and any other value becomes NULL because the CASE has no ELSE.
     */
    private val syncfelcase =
        "syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel IS NULL THEN NULL WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"

    init {
        // Runs the received-mode query inside the constructor, so the database work happens on the
        // thread that calls megnyit.
        beerkezettgomb_Click()
    }

    companion object {
        /** Megnyitja az üzenetek ablakot a bejelentkezett felhasználónak az adott képernyő fölött. */
        fun megnyit(ablak: FruitForm) {
            // The dialog is not cancelable, so the back key does nothing and only the Vissza
            // button closes it, via the lambda passed to uzenet.
            val d = androidx.activity.ComponentDialog(ablak, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
            d.setCancelable(false)
            val u = uzenet(ablak) { d.dismiss() }
            // The -1, -1 layout params are MATCH_PARENT in both directions, so the ComposeView
            // fills the dialog.
            d.setContentView(androidx.compose.ui.platform.ComposeView(ablak).apply { setContent { u.felulet() } },
                android.view.ViewGroup.LayoutParams(-1, -1))
            teljeskepernyosmutat(d)
        }
    }

    /**
     * For a value in the form YYYY-MM-DD hh:mm:ss this keeps the first ten characters with dashes
     * turned into dots, then a space and the hh:mm at indexes 11–15; a value shorter than 16
     * characters is returned unchanged.
     */
    private fun datumszoveg(d: String): String =
        if (d.length >= 16)
            d.substring(0, 10).replace('-', '.') + " " + d.substring(11, 16)
        else
            d

    /**
     * getOrNull makes an out-of-range index a silent no-op. Subject and body are read fresh from
     * the uzenet table, not from the list row, which holds only the subject.
     */
    fun levellista_valaszt(i: Int) {
        try {
            val lev = levellist.getOrNull(i) ?: return
            levelkijelolt = i
            adatbazis.kapcsolat().let { DB ->
                (adatbazis.ExecuteReader(DB, "SELECT targy, uzenet FROM uzenet WHERE uzenet_id = ?", lev.uzenet_id) as Cursor).use { q ->
                    if (q.moveToFirst()) {
                        targy = App.ekezetconvert(adatbazis.mezo(q, "targy"))
                        uzenetszoveg = App.ekezetconvert(adatbazis.mezo(q, "uzenet"))
                    }
                }
                // Only an unread message in received mode is marked read; in sent mode the flag
                // belongs to the recipient and is left alone.
                if (lev.olvasva == 0 && mod == 0) {
                    adatbazis.ExecuteNonQuery(DB, "UPDATE uzenet SET olvasva = 1, $syncfelcase WHERE uzenet_id = ?", lev.uzenet_id)
                    // Updates the in-memory row too, so the icon changes without requerying.
                    lev.olvasva = 1
                }
            }
        } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
    }

    fun visszagomb_Click() {
        // The count refresh runs on its own thread and the dialog closes without waiting for it.
        Thread({ globals.uzenetdarab() }, "uzenetdarab").start()
        bezar()
    }

    /**
     * Lists messages addressed either to the logged-in user or to the current App.helyszin, newest
     * first.
     */
    fun beerkezettgomb_Click() {
        try {
            mod = 0
            targy = ""
            uzenetszoveg = ""
            levelkijelolt = -1
            levellist.clear()
            adatbazis.kapcsolat().let { DB ->
                val q = adatbazis.ExecuteReader(DB,
                    "SELECT uzenet.uzenet_id AS uzenet_id, uzenet.targy AS targy, user.nev AS nev, uzenet.datum AS datum, IFNULL(uzenet.olvasva, 0) AS olvasva FROM uzenet JOIN user ON user_felado_id = userid WHERE (user_cimzett_id = ? OR hely_cimzett_id = ?) ORDER BY datum DESC",
                    globals.userid, App.helyszin) as Cursor
                q.use { while (it.moveToNext()) {
                    levellist.add(leveltype(globals.ertekl(it, "uzenet_id"),
                        datumszoveg(adatbazis.mezo(it, "datum")),
                        App.ekezetconvert(adatbazis.mezo(it, "nev")),
                        App.ekezetconvert(adatbazis.mezo(it, "targy")),
                        adatbazis.mezo(it, "olvasva").toDoubleOrNull()?.toInt() ?: 0))
                } }
            }
        } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
    }

    /**
     * Unions messages sent to users with those sent to helyszin rows, naming each recipient,
     * capped at 5000 rows after the shared ORDER BY.
     */
    fun elkuldottgomb_Click() {
        try {
            mod = 1
            targy = ""
            uzenetszoveg = ""
            levelkijelolt = -1
            levellist.clear()
            adatbazis.kapcsolat().let { DB ->
                val q = adatbazis.ExecuteReader(DB,
                    "SELECT uzenet.uzenet_id AS uzenet_id, uzenet.targy AS targy, user.nev AS nev, uzenet.datum AS datum, IFNULL(uzenet.olvasva, 0) AS olvasva FROM uzenet JOIN user ON userid = user_cimzett_id WHERE user_felado_id = ? UNION SELECT uzenet.uzenet_id, uzenet.targy, helyszin.helyszinnev, uzenet.datum, IFNULL(uzenet.olvasva, 0) FROM uzenet JOIN helyszin ON helyszinid = hely_cimzett_id WHERE user_felado_id = ? ORDER BY datum DESC LIMIT 5000",
                    globals.userid, globals.userid) as Cursor
                var elozodatum = ""
                q.use { while (it.moveToNext()) {
                    val datum = adatbazis.mezo(it, "datum")
                    val t = App.ekezetconvert(adatbazis.mezo(it, "targy"))
                    val nev = App.ekezetconvert(adatbazis.mezo(it, "nev"))
                    val utolso = levellist.lastOrNull()
                    // A multi-recipient send is stored as one row per recipient with the same
                    // datum and targy. Consecutive rows that match the previous row's raw datum
                    // and subject are folded into it. Example: two rows with equal datum, subject
                    // "X" and names A and B become one row showing "A, B" with the first row's
                    // uzenet_id.
                    if (utolso != null && elozodatum == datum && utolso.targy == t) {
                        utolso.cimzett += ", $nev"
                    } else {
                        levellist.add(leveltype(globals.ertekl(it, "uzenet_id"),
                            datumszoveg(datum), nev, t,
                            adatbazis.mezo(it, "olvasva").toDoubleOrNull()?.toInt() ?: 0))
                    }
                    // Compares raw database dates, not the shortened display form, so sends within
                    // the same minute but different seconds stay separate.
                    elozodatum = datum
                } }
            }
        } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
    }

    /**
     * Enters compose mode with an empty form and loads users as the default recipient kind.
     */
    fun uzenetgomb_Click() {
        mod = 2
        targy = ""
        uzenetszoveg = ""
        fontos = false
        levelkijelolt = -1
        userek_Click()
    }

    /**
     * Every valid user except the sender, ordered by name.
     */
    fun userek_Click() {
        try {
            userekaktiv = true
            cimzetlist.clear()
            kijeloltcimzettek.clear()
            adatbazis.kapcsolat().let { DB ->
                (adatbazis.ExecuteReader(DB, "SELECT userid, nev FROM user WHERE userid != ? AND valid = 1 ORDER BY nev", globals.userid) as Cursor).use { q ->
                    while (q.moveToNext()) cimzetlist.add(cimzetttype(globals.ertekl(q, "userid"), App.ekezetconvert(adatbazis.mezo(q, "nev"))))
                }
            }
        } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
    }

    /**
     * Every helyszin row, ordered by name; selecting one sends to that place rather than to a
     * person.
     */
    fun pultok_Click() {
        try {
            userekaktiv = false
            cimzetlist.clear()
            kijeloltcimzettek.clear()
            adatbazis.kapcsolat().let { DB ->
                (adatbazis.ExecuteReader(DB, "SELECT helyszinid, helyszinnev FROM helyszin ORDER BY helyszinnev") as Cursor).use { q ->
                    while (q.moveToNext()) cimzetlist.add(cimzetttype(globals.ertekl(q, "helyszinid"), App.ekezetconvert(adatbazis.mezo(q, "helyszinnev"))))
                }
            }
        } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
    }

    fun cimzett_valt(id: Long) {
        if (kijeloltcimzettek.contains(id)) kijeloltcimzettek.remove(id) else kijeloltcimzettek.add(id)
    }

    /**
     * Each selected recipient gets its own row, and all inserts commit or roll back together. On
     * failure the error is reported and the form is left filled so the send can be retried;
     * finally still ends the transaction before the return completes.
     */
    fun kuldes_Click() {
        if (!kuldesenabled) return
        adatbazis.kapcsolat().let { DB ->
            DB.beginTransaction()
            try {
                // One timestamp for every copy is what lets elkuldottgomb_Click regroup them into
                // a single sent row.
                val most = globals.curtime()
                for (id in kijeloltcimzettek) {
                    // maxid is read inside the open transaction on each pass, so each insert sees
                    // the previous one and gets the next id.
                    val ujid = globals.maxid("uzenet", DB) + 1
                    adatbazis.ExecuteNonQuery(DB,
                        "INSERT INTO uzenet (uzenet_id, fontos, targy, user_felado_id, user_cimzett_id, hely_cimzett_id, uzenet, gep_id, datum, olvasva) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0)",
                        ujid, if (fontos) 1 else 0, App.ekezetconvert_vissza(targy), globals.userid,
                        if (userekaktiv) id else null, if (!userekaktiv) id else null,
                        App.ekezetconvert_vissza(uzenetszoveg), App.gepid, most)
                }
                // endTransaction commits only if this call was reached; an exception skips it and
                // the inserts are rolled back.
                DB.setTransactionSuccessful()
            } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)); return }
            finally { DB.endTransaction() }
        }
        // After a successful send the form resets but stays in compose mode with the same
        // recipient kind loaded; the sync call is skipped if szinkronszerv is null.
        fontos = false
        targy = ""
        uzenetszoveg = ""
        kijeloltcimzettek.clear()
        Thread { App.szinkronszerv?.szinkronazonnal() }.start()
    }

    @Composable
    fun felulet() {
        felugro(teljesszel = 840, teljesmag = 720) {
            Row(
                Modifier
                    .fillMaxSize()
                    .padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 70.dp)
            ) {
                // bal oldal: üzenetlista / írás
                Box(Modifier
                    .weight(1f)
                    .fillMaxSize().FruitHatter(2)) {
                    // Compose mode shows the recipient picker in the left pane; both list modes
                    // show levellist there.
                    if (mod == 2) {
                        Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                            FeketeGomb(App.szava("Felhasználók"), true, 180, 50, fontsize = 16, selected = userekaktiv, onClick = { userek_Click() })
                            FeketeGomb(App.szava("Pultok"), true, 180, 50, fontsize = 16, selected = !userekaktiv, onClick = { pultok_Click() })
                        }
                        // The 70 dp top and bottom padding keeps the list clear of the kind toggle
                        // above it and of the Fontos/Küldés row below it.
                        LazyColumn(Modifier.fillMaxSize().padding(start = 10.dp, top = 70.dp, end = 10.dp, bottom = 70.dp)) {
                            items(cimzetlist) { cimzett ->
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .height(50.dp)
                                        .padding(start = 10.dp)
                                        .selectable(kijeloltcimzettek.contains(cimzett.ID), onClick = { cimzett_valt(cimzett.ID) }),
                                    verticalAlignment = Alignment.CenterVertically) {
                                    // The checkbox image is derived from kijeloltcimzettek on
                                    // every recomposition; the row itself holds no selection
                                    // state.
                                    Image(
                                        kepfesto(if (kijeloltcimzettek.contains(cimzett.ID)) R.drawable.checkbox_on else R.drawable.checkbox_off),
                                        null, Modifier.size(32.dp)
                                    )
                                    Text(cimzett.nev, Modifier.padding(start = 20.dp), color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                        Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.width(130.dp)) { checkbox(App.szava("Fontos"), fontos, onCheckedChange = { fontos = it }) }
                            Spacer(Modifier.weight(1f))
                            // kuldesenabled is recomputed from state on every recomposition, so
                            // the button enables as soon as text and a recipient exist.
                            FeketeGomb(App.szava("Küldés"), enabled = kuldesenabled, width = 180, height = 50, onClick = { kuldes_Click() })
                        }
                    } else {
                        LazyColumn(Modifier.fillMaxSize().padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 70.dp)) {
                            // leveltype has no equals override, so indexOf finds the row by
                            // identity; that index is compared with levelkijelolt and passed to
                            // levellista_valaszt.
                            items(levellist) { lev ->
                                levelsor(lev, levellist.indexOf(lev) == levelkijelolt, katt = { levellista_valaszt(levellist.indexOf(lev)) })
                            }
                        }
                    }
                }
                Spacer(Modifier.width(5.dp))
                Column(Modifier
                    .weight(1f)
                    .fillMaxSize().FruitHatter(2)) {
                    Text(App.szava("Tárgy:"), modifier = Modifier.padding(start = 10.dp, top = 5.dp), color = Color(0xff333333), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // Editable only in compose mode; in the list modes these fields show the
                    // selected message's subject and body.
                    bevitelimezo("", targy, Modifier.fillMaxWidth().padding(start = 5.dp, end = 10.dp), mezo_valt = { targy = it }, enabled = mod == 2, textAlign = TextAlign.Start)
                    Text(App.szava("Üzenet"), modifier = Modifier.padding(start = 10.dp, top = 10.dp), color = Color(0xff333333), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    bevitelimezo("", uzenetszoveg, Modifier.fillMaxWidth().weight(1f).padding(start = 5.dp, end = 10.dp, bottom = 10.dp), mezo_valt = { uzenetszoveg = it }, enabled = mod == 2, textAlign = TextAlign.Start, multiline = true)
                }
            }
            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(60.dp)
                    .padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Equal weights give the four buttons the same width regardless of the width
                // argument passed.
                Box(Modifier.weight(1f)) { FeketeGomb(App.szava("Vissza"), true, 0, 50, fontsize = 16, onClick = { visszagomb_Click() }) }
                Box(Modifier.weight(1f)) { FeketeGomb(App.szava("Beérkezett üzenetek"), true, 0, 50, selected = mod == 0, fontsize = 16, onClick = { beerkezettgomb_Click() }) }
                Box(Modifier.weight(1f)) { FeketeGomb(App.szava("Elküldött üzenetek"), true, 0, 50, selected = mod == 1, fontsize = 16, onClick = { elkuldottgomb_Click() }) }
                Box(Modifier.weight(1f)) { FeketeGomb(App.szava("Üzenet írás"), true, 0, 50, selected = mod == 2, fontsize = 16, onClick = { uzenetgomb_Click() }) }
            }
        }
    }

    @Composable
    fun levelsor(l: leveltype, kijelolt: Boolean, katt: () -> Unit) {
        // Text turns white on the selected row to contrast with the active row background.
        val betu = if (kijelolt) Color.White else Color.Black
        Box(
            Modifier
                    .fillMaxWidth()
                    .height(50.dp).nemvillanokatt({ katt() }),
            contentAlignment = Alignment.CenterStart
        ) {
            Image(
                kepfesto(if (kijelolt) R.drawable.sorhatter_aktiv else R.drawable.sorhatter),
                null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds
            )
            Row(Modifier.fillMaxSize().padding(start = 10.dp, end = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // olv0 marks an unread message (olvasva 0); any other value shows olv1.
                Image(
                    kepfesto(if (l.olvasva == 0) R.drawable.olv0 else R.drawable.olv1),
                    null, Modifier.size(32.dp)
                )
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    Text(l.targy, color = betu, fontSize = 14.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    // Shows the sender name in received mode and the comma-joined recipient names
                    // in sent mode.
                    Text(l.cimzett, color = betu, fontSize = 9.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                Text(l.datum, modifier = Modifier.width(80.dp), color = betu, fontSize = 9.sp, textAlign = TextAlign.End)
            }
        }
    }
}
