/*
 * Robolectric tests of synchronization against a local helyiszerver backed by a temporary database
 * file. szinkronKorok first writes the settings and starts a szinkron service. It then checks the
 * first download, the upload of a new local row, a batch run on the server through adatforras,
 * offline behaviour with the server stopped and recovery after restart. kdsJelezFrissit talks to
 * the server's line-based JSON socket directly.
 */
package hu.ixsavan.ixsavan

import com.google.gson.JsonParser
import hu.ixsavan.ixsavan.stubs.helyiszerver
import java.io.File
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sync against the back-office server stand-in (stubs/helyiszerver.kt), through szinkron and adatforras. */
@RunWith(RobolectricTestRunner::class)
class SzinkronTest {
    /**
     * createTempFile only reserves a unique name; the file is deleted so the server creates it,
     * and reusing the path lets a restarted server keep its data.
     */
    private val dbfajl = File.createTempFile("helyiszerver", ".db").also { it.delete() }
    private lateinit var szerver: helyiszerver

    @Before
    fun elo() { szerver = helyiszerver(dbfajl).indit() }

    @After
    fun uto() { szerver.leallit(); dbfajl.delete() }

    private fun db() = adatbazis.kapcsolat()
    private fun szam(sql: String, vararg p: Any?) = adatbazis.ExecuteScalarLong(db(), sql, *p)

    @Test
    fun szinkronKorok() {
        App.sqlitecheck()
        // The settings are written first and then loaded by beallitasbetolt, so szinkron sees the
        // server address, key and gepid.
        for ((k, v) in listOf("serverip" to "127.0.0.1", "apikey" to "teszt-apikey-1", "gepid" to "1", "azonnaliszinkronenabled" to "1"))
            adatbazis.ExecuteNonQuery(db(), "INSERT OR REPLACE INTO settings (var, value) VALUES (?, ?)", k, v)
        App.beallitasbetolt()
        globals.forgalommezofeltolt()
        val sz = szinkron()
        App.szinkronszerv = sz
        // True before the first completed round, false after it.
        assertTrue(szinkron.elsoszinkronfolyik())

        // first sync fills users, tables, products
        sz.startsync()
        assertEquals(1, sz.onlinee())
        assertFalse(szinkron.elsoszinkronfolyik())
        assertEquals(3L, szam("SELECT COUNT(*) FROM user"))
        assertEquals(6L, szam("SELECT COUNT(*) FROM asztal"))
        assertEquals(6L, szam("SELECT COUNT(*) FROM termek"))
        // Stored text is compared after ekezetconvert, and the new row below is written through
        // ekezetconvert_vissza, so both directions are exercised.
        assertEquals("Kovács Anna", App.ekezetconvert(adatbazis.ExecuteScalar(db(), "SELECT nev FROM user WHERE userid = 1")))
        // All downloaded products carry syncfel 1, so none is queued for upload.
        assertEquals(0L, szam("SELECT COUNT(*) FROM termek WHERE IFNULL(syncfel, 0) <> 1"))

        // a new local row (syncfel NULL) reaches the server and is marked synced
        adatbazis.ExecuteNonQuery(db(), "INSERT INTO uzenet (uzenet_id, targy, syncfel) VALUES (?, ?, NULL)", 7L, App.ekezetconvert_vissza("árvíztűrő tükörfúrógép"))
        sz.szinkronazonnal()
        assertEquals(1L, szam("SELECT syncfel FROM uzenet WHERE uzenet_id = 7"))

        // online: adatforras runs a batch on the server (its text in the form the local database holds); the server's change arrives on the next round
        val af = adatforras.megnyit()
        assertTrue(af is szerverforras)
        val e = af.kotegben {
            it.exec("UPDATE termek SET ard = 2222 WHERE termekid = 1")
            listOf(it.query("SELECT targy FROM uzenet WHERE uzenet_id = 7"), it.query("SELECT ard FROM termek WHERE termekid = 1"))
        }
        af.close()
        assertEquals("árvíztűrő tükörfúrógép", App.ekezetconvert(e[0][0].s("targy")))
        assertEquals(2222.0, e[1][0].d("ard"), 0.0)
        // The price changed on the server reaches the local termek table only with the next
        // startsync.
        sz.startsync()
        assertEquals(2222.0, adatbazis.ExecuteScalar(db(), "SELECT ard FROM termek WHERE termekid = 1")!!.toDouble(), 0.0)

        // server down: offline, local source, the change waits; back up: it is uploaded
        szerver.leallit()
        // syncfel 2 marks a changed row; while offline the test accepts 2, 3 or 4, none of them
        // marked synced.
        adatbazis.ExecuteNonQuery(db(), "UPDATE uzenet SET targy = 'b', syncfel = 2 WHERE uzenet_id = 7")
        sz.startsync()
        assertEquals(0, sz.onlinee())
        // With the server down, megnyit falls back to the local sqliteforras.
        assertTrue(adatforras.megnyit() is sqliteforras)
        assertEquals(1L, szam("SELECT COUNT(*) FROM uzenet WHERE uzenet_id = 7 AND syncfel IN (2, 3, 4)"))
        // Restarted on the same file, so the server keeps the data from before.
        szerver = helyiszerver(dbfajl).indit()
        sz.startsync()
        assertEquals(1, sz.onlinee())
        assertEquals(1L, szam("SELECT syncfel FROM uzenet WHERE uzenet_id = 7"))
        // Read through the server source again after upload, so it shows the server's copy.
        assertEquals("b", adatforras.megnyit().ertek("SELECT targy FROM uzenet WHERE uzenet_id = 7", "targy"))
        sz.SzinkronStop()
    }

    @Test
    fun kdsJelezFrissit() {
        // Connects to port 8085 and sends a belep line with gepid 1 and the given key; replies are
        // read line by line.
        fun kapcsol(kulcs: String): Pair<Socket, java.io.BufferedReader> {
            val s = Socket("127.0.0.1", 8085)
            s.getOutputStream().write(("{\"tipus\":\"belep\",\"gepid\":1,\"apikey\":\"$kulcs\"}\n").toByteArray())
            return Pair(s, s.getInputStream().bufferedReader())
        }
        val (s1, r1) = kapcsol("teszt-apikey-1")
        val (s2, r2) = kapcsol("teszt-apikey-1")
        val (s3, r3) = kapcsol("rossz")
        // Both clients with the configured key get belepve, the wrong key gets elutasitva.
        assertEquals("belepve", JsonParser.parseString(r1.readLine()).asJsonObject.get("tipus").asString)
        assertEquals("belepve", JsonParser.parseString(r2.readLine()).asJsonObject.get("tipus").asString)
        assertEquals("elutasitva", JsonParser.parseString(r3.readLine()).asJsonObject.get("tipus").asString)
        // A jelez from the first client reaches the second as frissit carrying the same
        // asztalrendelesek list.
        s1.getOutputStream().write("{\"tipus\":\"jelez\",\"asztalrendelesek\":[42]}\n".toByteArray())
        val f = JsonParser.parseString(r2.readLine()).asJsonObject
        assertEquals("frissit", f.get("tipus").asString)
        assertEquals(42L, f.getAsJsonArray("asztalrendelesek")[0].asLong)
        listOf(s1, s2, s3).forEach { it.close() }
    }
}
