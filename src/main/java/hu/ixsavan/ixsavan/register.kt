/*
 * Registers this device with a remote service and shows the screen for doing it. The user enters a
 * device name, a login and a password, and igen_Click saves the name and starts a background
 * thread that runs regisztral, which posts the credentials. On a valid answer, apikeyker fetches
 * an API key and writes it, with related values, into the local settings table, and for some
 * accounts copies a full settings list as well. The Compose state fields are shared between the UI
 * and those threads: folyamatban locks the inputs while work runs, and parositasravar swaps the
 * form for a waiting-for-pairing view. After a successful run the settings are reloaded, and the
 * app either restarts or waits for pairing.
 */
package hu.ixsavan.ixsavan

import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import kotlinx.coroutines.delay

class register : FruitForm() {

    /**
     * Outcome flag: set to 1 at the end of a successful apikeyker and to 0 by nem_Click.
     */
    var siker = 0

    private var gepnev by mutableStateOf("")
    private var regnev by mutableStateOf("")
    private var regpw by mutableStateOf("")
    /**
     * True while a network thread is running; it disables every input and button on the form and
     * makes igen_Click return at once.
     */
    private var folyamatban by mutableStateOf(false)
    /**
     * When true, the UI shows the pairing wait view instead of the login form.
     */
    private var parositasravar by mutableStateOf(false)

    private val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        globals.aktstack = "register"
        gepnev = App.gepnev()
        // Starts in pairing mode when serial and apikey are both non-empty but serverip exists and
        // is empty. Elvis binds tighter than != here, so a null setting counts as empty. A missing
        // serverip gives null == true, which is false, so the form is shown.
        parositasravar = (App.beallitasok?.ertek("serial") ?: "" != "" &&
                App.beallitasok?.ertek("apikey") ?: "" != "" &&
                App.beallitasok?.ertek("serverip")?.isEmpty() == true)
        setContent {
            registerfelulet()
        }
    }

    /**
     * Handles both the Ok button and Enter in the password field, and refuses to start while a run
     * is in progress or the name is blank.
     */
    private fun igen_Click() {
        if (folyamatban) return
        if (gepnev.trim() == "") {
            App.uzenet(this, App.szava("Adja meg a gép nevét!"), null)
            return
        }

        folyamatban = true
        // The name is saved first, and the thread then reads it back through App.gepnev(), so the
        // stored value is the one that gets registered.
        App.gepnevment(gepnev)
        // The network calls run off the UI thread; any exception from regisztral or apikeyker ends
        // up here, is logged and shown to the user.
        Thread({
            try {
                regisztral(App.gepnev())
            } catch (ex: Exception) {
                globals.hiba("${ex.message}${globals.stacktrace(ex)}")
                App.uzenet(this, "${ex.message ?: ""} ${globals.stacktrace(ex)}", null)
            }
            // Runs after both success and failure, so the form is always unlocked once the thread
            // ends.
            runOnUiThread { folyamatban = false }
        }, "register").start()
    }

    /**
     * Checks the credentials, then either goes straight on to apikeyker or first asks the user to
     * confirm.
     */
    private fun regisztral(gepnev: String) {
        // Both the login and the password pass through App.ekezetconvert, and the password is then
        // hashed with CalculateMD5Hash before it is sent.
        val valasz = globals.felhopost(
            globals.felhocim() + "v20/serialcheck.php", listOf(
                "gepnev" to gepnev,
                "login" to App.ekezetconvert(regnev),
                "password" to globals.CalculateMD5Hash(App.ekezetconvert(regpw))
            )
        )
        val serial: serialvisszatype? = gson.fromJson(valasz, serialvisszatype::class.java)
        // A null parse result or a serialetteremid of -1 is treated as a failed login.
        if (serial != null && serial.serialetteremid != -1) {
            // The key is requested without asking unless the server reports vanemar == 1 together
            // with a non-empty apikey.
            if (serial.vanemar != 1 || serial.apikey.orEmpty() == "") {
                apikeyker(gepnev, serial)
            } else {
                // ez csak abban az esetben jon, ha ez a gep mar regisztralt volt
                App.uzenet(this, App.szava("Ilyen nevű gép már létezik a rendszerben, biztos hogy folytatod? FIGYELEM! Nem szabad, hogy két azonos nevű gép legyen a rendszerben, ha bizonytalan vagy inkább nyomj MÉGSEM-et és nevezd át a gépet! Majd indítsd újra a regisztrációt!"), msgtipus.IgenNem) { valasz ->
                    if (valasz == 1) {
                        // The outer thread has already finished and cleared folyamatban by the
                        // time the user answers, so the lock is set again for this second thread.
                        folyamatban = true
                        Thread({
                            try {
                                apikeyker(gepnev, serial)
                            } catch (ex: Exception) {
                                globals.hiba("${ex.message}${globals.stacktrace(ex)}")
                                App.uzenet(this, ex.message ?: "", null)
                            }
                            runOnUiThread { folyamatban = false }
                        }, "register").start()
                    }
                }
            }
        } else {
            App.uzenet(this, App.szava("Hibás loginnév/jelszó"), null)
        }
    }

    /**
     * Runs on a background thread and uses an upsert into settings for each value it stores. Which
     * values are written depends on serialetteremid.
     */
    private fun apikeyker(gepnev: String, serial: serialvisszatype) {
        val DB2 = adatbazis.kapcsolat()
        val valasz = globals.felhopost(
            globals.felhocim() + "v30/getapikey.php", listOf(
                "regiregisztracio" to "1",
                "serialetteremid" to serial.serialetteremid.toString(),
                "gepnev" to gepnev,
                "platform" to "Android",
                "verzio" to App.verzio
            )
        )
        // An empty reply makes Gson return null, so an exception is thrown and reported by the
        // calling thread's catch block.
        val apikulcs: getapitype = gson.fromJson(valasz, getapitype::class.java)
            ?: throw Exception("getapikey: üres válasz")
        apikeykerBeallit(DB2, "serial", serial.serialvissza ?: "")
        // For serialetteremid 2 only serial and apikey are stored; gepid, adatbazis and the copied
        // settings are skipped.
        if (serial.serialetteremid == 2)
            apikeykerBeallit(DB2, "apikey", apikulcs.apikey ?: "")
        else {
            if (serial.serialetteremid == 16 || serial.serialetteremid == 28)
            {
                apikeykerBeallit(DB2, "serverip", "pos.example")
            }
            apikeykerBeallit(DB2, "gepid", apikulcs.gepid ?: "")
            apikeykerBeallit(DB2, "apikey", apikulcs.apikey ?: "")
            apikeykerBeallit(DB2, "adatbazis", apikulcs.dbname ?: "")
            apikeykerBeallit(DB2, "vandb2", "1")
            apikeykerBeallit(DB2, "albanido", "150000")
            // The remote settings are only copied when the reply names a database.
            if (apikulcs.dbname.orEmpty() != "") {
                // elkérjük a bolt beállításait is onnan
                var sikerult = false
                var proba = 0
                // proba is compared before it is incremented, so the values 0 to 4 pass and at
                // most five attempts are made. If all five fail, the loop just ends and
                // registration still completes.
                while (!sikerult && proba++ < 5) {
                    try {
                        val valasz1 = globals.felhopost(
                            globals.felhocim() + "v20/getsettings.php", listOf(
                                "apikey" to (apikulcs.apikey ?: "")
                            )
                        )
                        val settings = gson.fromJson(valasz1, Array<setttype>::class.java) ?: arrayOf()
                        // Each attempt writes inside its own transaction. An exception skips
                        // setTransactionSuccessful, so endTransaction rolls back a partly written
                        // batch before the next try.
                        DB2.beginTransaction()
                        try {
                            for (setting in settings) {
                                if (setting.`var` != null) {
                                    // Unlike apikeykerBeallit, this update also clears modo for
                                    // each copied setting.
                                    val st = DB2.compileStatement("UPDATE settings SET value = ?, modo = null WHERE var = ?")
                                    st.bindString(1, setting.value ?: "")
                                    st.bindString(2, setting.`var`!!)
                                    val i = st.executeUpdateDelete()
                                    // When no row matched, the setting does not exist yet and is
                                    // inserted instead.
                                    if (i == 0) {
                                        DB2.execSQL(
                                            "INSERT INTO settings (var, value) VALUES (?, ?)",
                                            arrayOf(setting.`var`, setting.value ?: "")
                                        )
                                    }
                                }
                            }
                            DB2.setTransactionSuccessful()
                        } finally {
                            DB2.endTransaction()
                        }
                        sikerult = true
                    } catch (ex: Exception) {
                        globals.hiba("getsettings: ${ex.message}")
                    }
                }
            }
        }
        siker = 1
        // The settings are reloaded before the check below, so it sees the serverip value written
        // above.
        App.beallitasbetolt()
        // Only an explicitly empty serverip leads to the pairing view. A null value is not equal
        // to "", so it takes the restart branch.
        if (App.beallitasok?.ertek("serverip") == "") {
            // The state change is posted to the UI thread because this method runs on the worker
            // thread.
            runOnUiThread { parositasravar = true }
        } else {
            App.ujraindit()
        }
    }

    /**
     * Upsert for a single setting. An update that affects zero rows falls back to an insert, so
     * calling it again with the same key overwrites the value instead of adding a duplicate.
     */
    private fun apikeykerBeallit(DB2: SQLiteDatabase, nev: String, ertek: String) {
        val st = DB2.compileStatement("UPDATE settings SET value = ? WHERE var = ?")
        st.bindString(1, ertek)
        st.bindString(2, nev)
        val i = st.executeUpdateDelete()
        if (i == 0) {
            DB2.execSQL("INSERT INTO settings (var, value) VALUES (?, ?)", arrayOf(nev, ertek))
        }
    }

    @Composable
    private fun registerfelulet() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF333333)),
            contentAlignment = Alignment.TopCenter
        ) {
            val modifier = Modifier
                .padding(top = 60.dp)
                .width(460.dp)
                .FruitHatter(3)

            Box(
                modifier = modifier.padding(10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White) // Háttér szín
                        .padding(20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The same column holds either the three-field login form or the pairing wait
                    // view, depending on parositasravar.
                    if (!parositasravar) {

                        cimke(App.szava("Gépnév"))
                        bevitelimezo(
                            "",
                            szoveg = gepnev,
                            mezo_valt = { gepnev = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !folyamatban,
                            textAlign = TextAlign.Start
                        )
                        cimke(App.szava("Login"))
                        bevitelimezo(
                            "",
                            szoveg = regnev,
                            mezo_valt = { regnev = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !folyamatban,
                            textAlign = TextAlign.Start
                        )
                        cimke(App.szava("Jelszó"))
                        // Pressing Enter in the password field submits the form just like Ok.
                        bevitelimezo(
                            "",
                            szoveg = regpw,
                            mezo_valt = { regpw = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !folyamatban,
                            password = true,
                            textAlign = TextAlign.Start,
                            onEnterHandler = {
                                igen_Click()
                            }
                        )

                        Spacer(modifier = Modifier.height(20.dp))

                        Row(
                            modifier = Modifier
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top
                        ) {
                            FeketeGomb(
                                szoveg = App.szava("Ok"),
                                enabled = !folyamatban,
                                width = 133
                            ) { igen_Click() }
                            FeketeGomb(
                                szoveg = App.szava("Mégsem"),
                                enabled = !folyamatban,
                                width = 133
                            ) { nem_Click() }
                        }
                    } else {
                        // remember keeps the dot counter across recompositions of this branch.
                        var pontok by remember { mutableStateOf(0) }

                        // Keyed on Unit, the loop starts once when the wait view appears and is
                        // cancelled when the view leaves composition.
                        LaunchedEffect(Unit) {
                            while (true) {
                                delay(600)
                                // Cycles 0, 1, 2, 3, 0 every 600 ms, so the label shows zero to
                                // three trailing dots.
                                pontok = (pontok + 1) % 4
                            }
                        }
                        val szoveg = App.szava("Párosításra vár") + ".".repeat(pontok)
                        Text(
                            modifier = Modifier.fillMaxWidth(),
                            text = szoveg,
                            color = Color(0xFF333333),
                            fontSize = 20.sp,
                            textAlign = TextAlign.Center,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(20.dp))
                        cimke(App.szava("Gépnév"))
                        // Shows the stored name read through App.gepnev(), not the text field
                        // state.
                        Text(
                            modifier = Modifier.fillMaxWidth(),
                            text = App.gepnev(),
                            color = Color(0xFF0E40AD),
                            fontSize = 26.sp,
                            textAlign = TextAlign.Center,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(20.dp))
                        Text(
                            modifier = Modifier.fillMaxWidth(),
                            text = App.szava("Párosítsa ezt a gépet a cloud.ixsavan.hu Raktár / Párosítás oldalán."),
                            color = Color(0xFF333333),
                            fontSize = 16.sp,
                            textAlign = TextAlign.Center
                        )
                        Spacer(modifier = Modifier.height(20.dp))
                        Row(
                            modifier = Modifier
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The exit button stays enabled regardless of folyamatban.
                            FeketeGomb(
                                szoveg = App.szava("Kilépés"),
                                enabled = true,
                                width = 133
                            ) { nem_Click() }
                        }
                    }

                }
            }
        }
    }

    @Composable
    private fun cimke(szoveg: String) {
        Text(
            modifier = Modifier.padding(start = 10.dp, top = 10.dp),
            text = szoveg,
            color = Color(0xFF333333),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Cancels the registration; finishAffinity closes this activity and the ones below it in the
     * same task.
     */
    private fun nem_Click() {
        siker = 0
        finishAffinity()
    }


    /**
     * Gson target for the credential check. The field names must match the JSON keys, and any key
     * the reply leaves out keeps the default shown here.
     */
    private class serialvisszatype {
        var serialetteremid = 0
        var serialvissza: String? = null
        var apikey: String? = null
        var vanemar = 0
    }

    /**
     * Gson target for the API key reply; every field may be null and is stored as "" in that case.
     */
    private class getapitype {
        var apikey: String? = null
        var gepid: String? = null
        var dbname: String? = null
    }

    /**
     * One remote setting. The backticks let the keyword var be used as the field name, so that it
     * matches the JSON key.
     */
    private class setttype {
        var value: String? = null
        var `var`: String? = null
    }
}
