/*
 * Sets up a POS payment-terminal link through an OAuth device flow. The user enters a client id
 * and secret, and FeketeGomb_Click requests a device code and opens the verification link.
 * token_Click then exchanges that code for access and refresh tokens and loads the store list, and
 * mentes_Click passes the credentials, tokens and chosen store id to the mentes callback. All
 * network calls run on a worker thread through hatter, which is guarded by dolgozik, and their
 * results are written back to Compose state on the UI thread.
 */
package hu.ixsavan.ixsavan

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException
import java.net.URLEncoder

//Teya POS beállítások
class teyasettings(
    private val ablak: Activity,
    private val mentes: (clientid: String, clientsecret: String, token: String, rtoken: String, storeid: String) -> Unit,
    val bezar: () -> Unit
)
{
    /**
     * Both credentials start from saved settings and fall back to an empty string when the
     * settings or the key are missing.
     */
    var client_id : String by mutableStateOf(App.beallitasok?.ertek("teyaclient_id") ?: "")
    var client_secret : String by mutableStateOf(App.beallitasok?.ertek("teyaclient_secret") ?: "")
    /**
     * A plain field rather than Compose state: it is written on the worker thread and only read
     * when the next token request starts.
     */
    var device_code : String = ""

    /**
     * Becomes true only after a successful device request, and from then on enables the Token
     * button.
     */
    var tokenenabled : Boolean by mutableStateOf(false)
    var atoken : String by mutableStateOf("")
    var rtoken : String by mutableStateOf("")
    /**
     * Holds an untranslated message that the UI passes through App.szava.
     */
    var tokensikeres : String by mutableStateOf("")
    var tokensikeresszin : Color by mutableStateOf(Color.Black)

    /**
     * The key of each pair is the store's position in the response, not its id, and storeidk holds
     * the real id at the same position. getstores always replaces the two lists together so the
     * positions stay aligned.
     */
    val store_id = mutableStateListOf<Pair<Long, String>>()
    private val storeidk = java.util.ArrayList<String>()
    /**
     * The selected position in store_id, or null when nothing is chosen.
     */
    var aktstore : Long? by mutableStateOf(null)

    var dolgozik: Boolean by mutableStateOf(false)

    /**
     * Builds one form field, for example ("a", "x y") gives "a=x+y", because URLEncoder turns a
     * space into a plus sign.
     */
    private fun urlencode(nev: String, ertek: String): String =
        nev + "=" + URLEncoder.encode(ertek, "UTF-8")

    /**
     * A second call is ignored while a job is still running. An IOException is logged and shown to
     * the user, while any other exception goes to globals.hiba with its stack trace.
     */
    private fun hatter(munka: () -> Unit) {
        if (dolgozik) return
        dolgozik = true
        Thread {
            try {
                munka()
            } catch (ex: IOException) {
                globals.teyalog("<=== SIKERTELEN ${ex.message}")
                App.uzenet(ablak, ex.message ?: App.szava("Kapcsolódás sikertelen!"), null)
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            } finally {
                // The flag is cleared on the UI thread even after a failure, so the buttons enable
                // again.
                ablak.runOnUiThread { dolgozik = false }
            }
        }.start()
    }

    fun FeketeGomb_Click()
    {
        // The trimmed credentials are read before the thread starts, so later edits do not affect
        // the request already sent.
        val id = client_id.trim()
        val secret = client_secret.trim()
        hatter {
            val uri = teyahttp.idcim("https://id.teya.com/", "oauth/v2/device")
            globals.teyalog("===>$uri")
            val v = teyahttp.keres("POST", uri, "application/x-www-form-urlencoded",
                urlencode("client_id", id) + "&" + urlencode("client_secret", secret), timeoutmp = 10000)
            if (!v.sikeres) {
                val hiba = teyahttp.hibaszoveg(v, setOf(401))
                globals.teyalog("<=== SIKERTELEN LOGIN $hiba")
                App.uzenet(ablak, hiba, null)
                return@hatter
            }
            globals.teyalog("<=== LOGIN OK")
            val account = teyahttp.gson.fromJson(v.szoveg, teyaloginvalasztype::class.java)
            // Missing fields become empty, and an empty device_code is then sent as-is by
            // token_Click.
            device_code = account?.device_code ?: ""
            val link = account?.verification_uri_complete ?: ""
            // If no app can open the link, the link is shown as a message instead. tokenenabled
            // turns true even when the link is empty.
            ablak.runOnUiThread {
                if (link != "")
                    try { ablak.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse(link))) } catch (e: Exception) { App.uzenet(ablak, link, null) }
                tokenenabled = true
            }
        }
    }

    fun token_Click()
    {
        val id = client_id.trim()
        val secret = client_secret.trim()
        // The device code is captured at the click, so a later device request does not change this
        // request.
        val kod = device_code
        hatter {
            val uri = teyahttp.idcim("https://identity.cloud.saltpay.co/", "oauth/v2/oauth-token")
            globals.teyalog("===>$uri grant_type=device_code")
            val data = urlencode("grant_type", "urn:ietf:params:oauth:grant-type:device_code") + "&" +
                urlencode("device_code", kod) + "&" +
                urlencode("client_id", id) + "&" +
                urlencode("client_secret", secret)
            val v = teyahttp.keres("POST", uri, "application/x-www-form-urlencoded", data, timeoutmp = 10000)
            if (!v.sikeres) {
                val hiba = teyahttp.hibaszoveg(v, setOf(400))
                globals.teyalog("<=== SIKERTELEN TOKEN $hiba")
                // The message text changes only when a token already exists, but the colour always
                // turns red. The existing tokens are kept.
                ablak.runOnUiThread {
                    if (atoken != "")
                        tokensikeres = "Token generálás sikertelen!"
                    tokensikeresszin = Color.Red
                }
                App.uzenet(ablak, hiba, null)
                return@hatter
            }
            val token = teyahttp.gson.fromJson(v.szoveg, teyatokenvalasztype::class.java)
            val a = token?.access_token ?: ""
            val r = token?.refresh_token ?: ""
            // A response without access_token counts as a failure, yet both tokens are still
            // overwritten, here with empty strings.
            ablak.runOnUiThread {
                atoken = a
                rtoken = r
                if (a != "") {
                    tokensikeres = "Token generálás sikeres!"
                    tokensikeresszin = Color(0xff008000)
                } else {
                    tokensikeres = "Token generálás sikertelen!"
                    tokensikeresszin = Color.Red
                }
            }
            // This runs on the same worker thread inside hatter, so dolgozik stays true until the
            // store list has loaded.
            if (a != "")
                getstores(a)
        }
    }

    /**
     * Must run off the UI thread because it calls the network directly. It uses the access token
     * as a Bearer header.
     */
    private fun getstores(token: String)
    {
        val uri = teyahttp.apicim("poslink/v1/stores")
        globals.teyalog("===>$uri")
        val v = teyahttp.keres("GET", uri, token = "Bearer $token", timeoutmp = 10000)
        if (!v.sikeres) {
            val hiba = teyahttp.hibaszoveg(v)
            globals.teyalog("<=== SIKERTELEN LOGIN $hiba")
            App.uzenet(ablak, hiba, null)
            return
        }
        val stores = teyahttp.gson.fromJson(v.szoveg, teyastoresvalasz::class.java)
        val lista = java.util.ArrayList<Pair<Long, String>>()
        val idk = java.util.ArrayList<String>()
        stores?.stores?.forEachIndexed { i, s ->
            lista.add(i.toLong() to "${s.name ?: ""} ${s.address?.zipcode ?: ""}, ${s.address?.city ?: ""} ${s.address?.street_address_line_1 ?: ""}")
            // A store without an id gets an empty string, which keeps the positions aligned with
            // the labels.
            idk.add(s.id ?: "")
        }
        ablak.runOnUiThread {
            store_id.clear()
            store_id.addAll(lista)
            storeidk.clear()
            storeidk.addAll(idk)
            // The selection is cleared because the old position may now point to a different
            // store.
            aktstore = null
        }
    }

    fun mentes_Click()
    {
        // Returns without any message when a credential or token is missing, when no store is
        // chosen, or when the position is out of range.
        if (client_id.trim() == "" || client_secret.trim() == "" || atoken == "" || rtoken == "") return
        val i = aktstore?.toInt() ?: return
        mentes(client_id.trim(), client_secret.trim(), atoken, rtoken, storeidk.getOrNull(i) ?: return)
    }

    /**
     * Shows the first 10 characters followed by an ellipsis, so a 25-character token shows 10
     * characters plus "…". A token of 10 characters or fewer is shown whole.
     */
    private fun tokeneleje(t: String) = if (t.length > 10) t.substring(0, 10) + "…" else t

    @Composable
    fun felulet()
    {
        felugro(500, 550) {
            Column(modifier = Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    cimke("Client id:")
                    bevitelimezo("", client_id, Modifier.weight(1f), textAlign = TextAlign.Start,
                        mezo_valt = { client_id = it })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    cimke("Client secret:")
                    bevitelimezo("", client_secret, Modifier.weight(1f), password = true,
                        textAlign = TextAlign.Start, mezo_valt = { client_secret = it })
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Disabled while a job runs or while either field is blank after trimming.
                    FeketeGomb(szoveg = App.szava("Belépés"), enabled = !dolgozik && client_id.trim() != "" && client_secret.trim() != "",
                        width = 150, onClick = { FeketeGomb_Click() })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    cimke("Token:")
                    Text(tokeneleje(atoken), color = Color(0xff333333), fontSize = 14.sp)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    cimke("Refresh token:")
                    Text(tokeneleje(rtoken), color = Color(0xff333333), fontSize = 14.sp)
                }
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(App.szava(tokensikeres), modifier = Modifier.weight(1f), color = tokensikeresszin,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // Enabled only after a successful device request and when no job is running.
                    FeketeGomb(szoveg = App.szava("Token"), enabled = !dolgozik && tokenenabled, width = 150,
                        onClick = { token_Click() })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    cimke("Store:")
                    lenyilo(store_id, aktstore, Modifier.weight(1f), valaszt = { aktstore = it })
                }
                // The weighted spacer pushes the Save and Cancel row to the bottom of the popup.
                Spacer(Modifier.weight(1f))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // The enable check does not look at the credentials, but mentes_Click checks
                    // them again before saving.
                    FeketeGomb(szoveg = App.szava("Mentés"), enabled = aktstore != null && atoken != "" && rtoken != "",
                        width = 150, onClick = { mentes_Click() })
                    // Closes the popup without saving anything.
                    FeketeGomb(szoveg = App.szava("Mégsem"), enabled = true, width = 150, onClick = { bezar() })
                }
                Spacer(Modifier.height(4.dp))
            }
        }
    }

    @Composable
    private fun cimke(szoveg: String)
    {
        // The fixed 130 dp width lines up the value columns of all rows.
        Text(App.szava(szoveg), modifier = Modifier.width(130.dp), color = Color(0xff333333), fontSize = 16.sp,
            fontWeight = FontWeight.Bold)
    }
}
