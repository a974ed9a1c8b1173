/*
 * Runs a card payment in a full-screen, non-cancellable Compose dialog and blocks the calling
 * thread until that dialog is closed. ShowDialog builds the dialog on the UI thread. It then
 * either waits for a tip confirmation (timer3_Tick, folytatas_Click) or goes straight to
 * fizetesinditas, which runs timer1_Tick one second later. timer1_Tick fills the amount labels and
 * starts a worker thread that POSTs a payment request and then polls its status in check, where
 * cancel requests are also sent. Compose state fields drive felulet, while the volatile flags
 * leall and cancel and the latch bezarva link the UI thread, the worker and the waiting caller.
 */
package hu.ixsavan.ixsavan

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.ixsavan.tableload.Math
import java.io.IOException
import java.util.Random
import java.util.concurrent.CountDownLatch

/**
 * tipus picks the flow: the worker only sends a payment and polls it when it is 0. own is the host
 * activity that the dialog and the UI-thread updates go through.
 */
class teya(private val tipus: Int, private val own: FruitForm) {
    /**
     * Kept so vissza_Click can dismiss the dialog. It is null before the dialog is shown and again
     * after it closes.
     */
    private var ablak: ComponentDialog? = null
    /**
     * Set from transaction_id, and the field below from gateway_payment_id, only when a poll
     * returns SUCCESSFUL.
     */
    var tranzid = ""
    var gateway_payment_id = ""
    /**
     * Payment request id from the POST response, used in the GET and PATCH URLs. It stays empty if
     * the POST failed or the response had no id.
     */
    var tranid: String = ""
    /**
     * Set only by vissza_Click. It is volatile because the check loop on the worker and the posted
     * ticks read it, and it stops both.
     */
    @Volatile
    private var leall = false
    /**
     * Becomes 1 only on a SUCCESSFUL status. Every other exit from check leaves or sets 0.
     */
    var siker = 0
    var tranzakciovalasz: teyapaymentvalasztype? = null
    /**
     * The tip, in the same major units as osszeg. It can be replaced by the customer display's
     * choice or by the tip in the success response.
     */
    var borravalooszeg = 0.0
    var osszeg = 0.0
    var fizeteselindult: Int = 0
    /**
     * Set to 1 whenever the tip shown here changes. Nothing in this class resets it.
     */
    var kellborravaloupdate: Int = 0

    /**
     * Compose state read by felulet. Worker code writes it through runOnUiThread.
     */
    var saltstatus by mutableStateOf("")
    var hposszeg            by mutableStateOf("")
    var hpborravalo         by mutableStateOf("")
    var hposszesen          by mutableStateOf("")
    /**
     * felulet shows the amount rows only after timer1_Tick sets this.
     */
    var osszegeklathato     by mutableStateOf(false)
    var cancellinglathato   by mutableStateOf(false)
    var visszalathato       by mutableStateOf(false)
    var folytataslathato    by mutableStateOf(false)
    /**
     * Seconds left on the Folytatás label. It counts down from 5 and stops at 0.
     */
    var okgombvisszaszamol  by mutableStateOf(5)

    @Volatile
    var cancel = 0
    /**
     * Released once by vissza_Click, or by the early return below, so that ShowDialog's await can
     * return.
     */
    private val bezarva = CountDownLatch(1)
    /**
     * Posts the one-second ticks onto the main thread.
     */
    private val kezelo = Handler(Looper.getMainLooper())

    fun ShowDialog() {
        // Refuses to open while the activity is finishing or another dialog is registered in
        // App.teyaform. The latch is counted down so this instance counts as closed.
        if (own.isFinishing || App.teyaform != null) {
            if (App.teyaform != null)
                globals.hiba("teya: a Teya ablak már nyitva van, a második nem nyílik meg")
            bezarva.countDown()
            return
        }

        // The work below must run on the main thread while this thread waits at the await, so
        // ShowDialog has to be called from another thread.
        own.runOnUiThread {
            val d = ComponentDialog(own, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
            d.setCancelable(false)
            val view = ComposeView(own)
            view.setContent { felulet() }
            d.setContentView(view, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
            teljeskepernyosmutat(d)
            ablak = d
            // Registered globally. vissza_Click clears it only if it still points to this
            // instance.
            App.teyaform = this

            // Ha a vevőkijelzőn még nem választottak borravalót, megerősítésre várunk
            // másodpercenkénti visszaszámlálással
            if (own is termekfelutes && vevokijelzo.varmegerositesre()) {
                saltstatus = App.szava("Nincs borravaló kiválasztva!")
                folytataslathato = true
                okgombvisszaszamol = 5
                kellborravaloupdate = 1
                // Starts the confirmation countdown, and timer3_Tick reposts itself from then on.
                kezelo.postDelayed({ timer3_Tick() }, 1000L)
            } else
                fizetesinditas()
        }

        // Megvárjuk, hogy a vissza_Click() elsüljön (dialóg bezárva, App.teyaform törölve)
        bezarva.await()
    }

    /**
     * Reposts itself every second until leall is set or the Folytatás button is hidden. If the
     * customer picks a tip on the display, the payment starts at once. For example, the label goes
     * 5, 4, … 0 over five ticks, and polling keeps going after that until a choice is made or the
     * button is pressed.
     */
    private fun timer3_Tick() {
        if (leall || !folytataslathato) return
        if (!vevokijelzo.varmegerositesre()) {
            // Már kiválasztották
            folytataslathato = false
            saltstatus = ""
            fizetesinditas()
            return
        }
        if (okgombvisszaszamol > 0) okgombvisszaszamol--
        kezelo.postDelayed({ timer3_Tick() }, 1000L)
    }

    /**
     * The guard and the flag reset ensure only one start. A pending timer3_Tick sees
     * folytataslathato false and returns without calling fizetesinditas.
     */
    fun folytatas_Click() {
        if (!folytataslathato) return
        folytataslathato = false
        saltstatus = ""
        vevokijelzo.megerosit()
        kezelo.post { fizetesinditas() }
    }

    /**
     * Shows the Mégsem button and defers timer1_Tick by one second. fizeteselindult records that
     * the payment flow has begun.
     */
    fun fizetesinditas() {
        fizeteselindult = 1
        cancellinglathato = true
        kezelo.postDelayed({ timer1_Tick() }, 1000L)
    }

    /**
     * Runs on the main thread. It syncs the tip and fills the labels there, then moves the network
     * calls to a worker thread.
     */
    private fun timer1_Tick() {
        osszegeklathato = true
        if (own is termekfelutes && vevokijelzo.aktiv()) {
            // Rendelés-képernyőn: a borravaló lehet, hogy most módosult - ha változás történt, kérjük fel a frissítésére
            if (vevokijelzo.valasztott()) {
                // The tip may have been changed on the customer display since the dialog opened. A
                // new value replaces borravalooszeg and flags an update.
                val akt = vevokijelzo.aktborravaloosszeg
                if (borravalooszeg != akt) {
                    kellborravaloupdate = 1
                    borravalooszeg = akt
                }
            }
            // Alulra az összegek: összeg, borravaló, fizetendő
            hposszeg = Math.ToString(osszeg) + App.alappenznem
            hpborravalo = Math.ToString(borravalooszeg) + App.alappenznem
            hposszesen = Math.ToString(osszeg + borravalooszeg) + App.alappenznem
        }
        // Vevőkijelző: fizetendő összeg (borravalóval)
        vevokijelzo.statusvaltozas(1, doubleArrayOf(osszeg + borravalooszeg))

        // payment and check run one after the other on this thread. check blocks it until it
        // finishes.
        Thread {
            try {
                globals.teyarefresh(null)
                if (tipus == 0) {
                    payment()
                    // sikertelen sets visszalathato when the POST fails, so polling is skipped and
                    // the user gets the Vissza button.
                    if (!visszalathato) {
                        own.runOnUiThread { saltstatus = "Tranzakció elküldve!" }
                        check()
                    }
                }
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
        }.start()
    }

    private fun payment() {
        try {
            // With no settings it returns without a request.
            val b = App.beallitasok ?: return
            val uri = teyahttp.apicim("poslink/v1/payment-requests")

            // Adatbázisnév formája: név_adatbázisazonosító_étteremazonosító
            val adatbazisnev = b.ertek(if (b.ertek("serverip") == "pos.example") "adatbazis" else "mydb")
            // The name must split into exactly three parts on '_'. Anything else throws, and the
            // catch below turns that into sikertelen.
            val reszek = adatbazisnev.split('_')
            if (reszek.size != 3) throw IllegalStateException("adatbazis: $adatbazisnev")

            // merchant_reference: adatbázis- és étteremazonosító hexában, a következő számlaszám és egy véletlen szám
            val dbid = Integer.parseInt(reszek[1])
            val etteremid = Integer.parseInt(reszek[2])
            // The reference is 4 hex digits of the database id, 3 hex digits of the restaurant id,
            // the next bill number and a two-digit random number (10–98). For example,
            // "bolt_300_12" with 41 bills and random 57 gives "012C" + "00C" + "42" + "57" =
            // "012C00C4257".
            val dbidstr = Integer.toHexString(dbid).uppercase().padStart(4, '0')
            val etteremidstr = Integer.toHexString(etteremid).uppercase().padStart(3, '0')
            val randomNumber = Random().nextInt(89) + 10
            val leading = dbidstr + etteremidstr +
                    ((globals.forgalommezok?.rendeles_szamlak ?: 0L) + 1L).toString() + randomNumber

            val ujpayment = teyapaymenttype()

            ujpayment.epos_instance_id = App.gepnev()

            // A kért összeg a borravalót is tartalmazza
            if(App.alappenznem == " Ft") {
                ujpayment.requested_amount.amount = Math.Round(osszeg + borravalooszeg, 0).toInt()
                ujpayment.requested_amount.tip = Math.Round(borravalooszeg, 0).toInt()
            } else {
                ujpayment.requested_amount.amount = Math.Round(100 * (osszeg + borravalooszeg)).toInt()
                ujpayment.requested_amount.tip = Math.Round(100 * borravalooszeg, 0).toInt()
            }

            ujpayment.store_id = b.ertek("teyastore_id")
            ujpayment.terminal_id = b.ertek("teyaterminal_id")
            ujpayment.merchant_reference = leading
            ujpayment.transaction_type = "SALE"

            val data = teyahttp.gson.toJson(ujpayment)

            globals.teyalog("===> PAYMENT $uri $data")
            // The POST has a 15-second timeout, and the bearer token comes from settings.
            val v = teyahttp.keres("POST", uri, "application/json", data, "Bearer ${b.ertek("teyaatoken")}", 15000)
            if (!v.sikeres) {
                globals.teyalog("<=== SIKERTELEN PAYMENT ${teyahttp.hibaszoveg(v)}")
                sikertelen()
            } else {
                globals.teyalog("<===" + v.szoveg)
                val paymentvalasz = teyahttp.gson.fromJson(v.szoveg, teyapaymentvalasztype::class.java)
                // If there is no id, tranid stays empty and the poll URLs end at the collection
                // path.
                tranid = paymentvalasz?.payment_request_id ?: ""
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
            sikertelen()
        }
    }

    /**
     * Shows the Vissza button, which takes priority over the other buttons in felulet, so the user
     * can close the dialog.
     */
    private fun sikertelen() {
        visszalathato = true
        own.runOnUiThread { saltstatus = "Kapcsolódás sikertelen!" }
    }

    /**
     * Polls once a second until a terminal status, leall, or more than 10 consecutive failures. z
     * counts successful responses so that only the first request and response are logged in full.
     * laststatus limits later logging to status changes.
     */
    private fun check() {
        var kilep = 0
        val b = App.beallitasok ?: return
        var zzz = 0
        var laststatus = ""
        var z = 0
        while (kilep == 0 && !leall) {
            // A pending cancel is sent before the GET, so the same iteration can already see the
            // new status.
            if (cancel == 1) {
                // Megszakítási kérés a Teya felé
                try {
                    val uri = teyahttp.apicim("poslink/v2/payment-requests/${tranid}")
                    globals.teyalog("===> CANCEL $uri")
                    val v = teyahttp.keres("PATCH", uri, "application/json", """{"status": "CANCELLING"}""",
                            "Bearer ${b.ertek("teyaatoken")}", 120000
                    )
                    globals.teyalog("<===" + v.szoveg)
                } catch (ex: Exception) {
                    globals.hiba(ex.message + globals.stacktrace(ex))
                } finally {
                    // Reset even when the PATCH fails, so a failed cancel is retried only if the
                    // button is pressed again.
                    cancel = 0
                }
            }
            try {
                val uri = teyahttp.apicim("poslink/v1/payment-requests/${tranid}")
                if (z == 0)
                    globals.teyalog("===> PAYMENTCHECK $uri")
                val v = teyahttp.keres("GET", uri, null, null, "Bearer ${b.ertek("teyaatoken")}", 120000)
                // A failed response counts toward the failure limit and shows Vissza, but polling
                // continues.
                if (!v.sikeres)
                {
                    zzz++
                    globals.teyalog("<=== SIKERTELEN keres ${teyahttp.hibaszoveg(v, setOf(400, 401, 404))}")
                    sikertelen()
                } else {
                    if (z == 0)
                        globals.teyalog("<===" + v.szoveg)
                    z++
                    val paymentvalasz = teyahttp.gson.fromJson(v.szoveg, teyapaymentvalasztype::class.java)
                    val status = paymentvalasz.status ?: ""
                    if (z == 1) laststatus = status
                    // Any successful response resets the consecutive-failure count.
                    zzz = 0
                    own.runOnUiThread { saltstatus = status }
                    if (status == "SUCCESSFUL") {
                        tranzakciovalasz = paymentvalasz
                        globals.teyalog("<===" + v.szoveg)
                        kilep = 1
                        siker = 1
                        tranzid = paymentvalasz.transaction_id ?: ""
                        gateway_payment_id = paymentvalasz.gateway_payment_id ?: ""

                        // A válaszban szereplő borravaló átvétele, ha eltér a nálunk lévőtől
                        var ujborravalo = (paymentvalasz.requested_amount?.tip ?: 0).toDouble()
                        if(App.alappenzkerek != 0) ujborravalo /= 100.0
                        if (borravalooszeg != ujborravalo) {
                            borravalooszeg = ujborravalo
                            kellborravaloupdate = 1
                        }
                    } else if (status == "CANCELLED" || status == "FAILED") {
                        globals.teyalog("<===" + v.szoveg)
                        kilep = 1
                        siker = 0
                        own.runOnUiThread {
                            cancellinglathato = false
                            visszalathato = true
                            saltstatus = status +" "+(paymentvalasz.status_reason ?: "")
                        }
                    } else if (laststatus != status) {
                        globals.teyalog("<===" + v.szoveg)
                        laststatus = status
                    }
                }
            } catch (ex: IOException) {
                zzz++
                globals.teyalog("<=== SIKERTELEN keres ${ex.message}")
                sikertelen()
            } catch (ex: Exception) {
                zzz++
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
            Thread.sleep(1000)
            // Eleven consecutive failures end the loop. At one sleep per iteration, that takes at
            // least 11 seconds.
            if (zzz > 10) {
                kilep = 1
                siker = 0
                sikertelen()
            }
        }
        // Only a success closes the dialog automatically, one second after showing the message.
        if (siker == 1 && !leall)
            own.runOnUiThread {
                saltstatus = "Tranzakció sikeres!"
                kezelo.postDelayed({ vissza_Click(); }, 1000)
            }
    }

    /**
     * leall is set first so the check loop and pending ticks stop. The dismiss is guarded, and the
     * global slot is cleared only if it still belongs to this instance. countDown then releases
     * ShowDialog.
     */
    fun vissza_Click() {
        leall = true
        try {
            ablak?.dismiss()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
        ablak = null
        if (App.teyaform == this) App.teyaform = null
        bezarva.countDown()
    }

    /**
     * Only raises the flag. The worker sends the cancel on its next loop iteration, which can be
     * up to a second plus the current request later.
     */
    fun FeketeGomb_Click() {
        cancel = 1
    }

    /**
     * A dimmed full-screen backdrop holds a 307×420 dp panel. Reading the state fields makes it
     * recompose when they change.
     */
    @Composable
    internal fun felulet() {
        Box(modifier = Modifier
            .fillMaxSize()
            .background(Color(0x7F000000))
            .nemvillanokatt(),
        contentAlignment = Alignment.Center) {
            Box(
                modifier = Modifier
                    .size(307.dp, 420.dp)
                    .background(Color(0xFFAAAAAA))
                    .border(width = 1.dp, color = Color.Black),
                contentAlignment = Alignment.TopStart
            ) {
                Image(
                    painter = kepfesto(R.drawable.teyalogo),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 20.dp)
                        .size(98.dp, 36.dp)
                )
                // ── Fehér doboz (x=10, y=90, 287×320) ──────────────────
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = 10.dp, top = 90.dp, end = 10.dp, bottom = 10.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(Color.White),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Állapotszöveg
                    Text(
                        text = App.szava(saltstatus),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 5.dp, top = 10.dp, end = 5.dp)
                            .height(80.dp),
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    if (osszegeklathato) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 20.dp, top = 100.dp, end = 20.dp),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            osszegsor(App.szava("Összeg:"), hposszeg)
                            osszegsor(App.szava("Borravaló:"), hpborravalo)
                            osszegsor(App.szava("Összesen:"), hposszesen)
                        }
                    }
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 10.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The first true flag wins, so Vissza hides Folytatás and Mégsem, and
                        // Folytatás hides Mégsem.
                        when {
                            visszalathato -> kisgomb(App.szava("Vissza"), 125) { vissza_Click() }
                            // Shows, for example, "Folytatás (3)" while counting down. The second
                            // argument is true only once the counter reaches 0.
                            folytataslathato -> FeketeGomb(App.szava("Folytatás") +
                                if (okgombvisszaszamol > 0) " ($okgombvisszaszamol)" else "",
                                okgombvisszaszamol <= 0, 160) { folytatas_Click() }
                            cancellinglathato -> FeketeGomb(App.szava("Mégsem"), true, 100) { FeketeGomb_Click() }
                        }
                    }
                }
            }
        }
    }

    /**
     * The label takes the remaining width through weight(1f), so the value sits at the right edge
     * of the row.
     */
    @Composable
    private fun osszegsor(cimke: String, ertek: String) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = cimke,
                modifier = Modifier.weight(1f),
                color = Color(0xFF424242),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = ertek,
                color = Color(0xFF424242),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
