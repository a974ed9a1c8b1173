/*
 * Drives the app screen by screen under Robolectric from a step file. Setup lines run first, then
 * the launcher activity is opened and each step acts on the top screen. verem mirrors the back
 * stack: after every step kovet opens activities the app started and drops finishing ones, ujak
 * prints output newly received by the started servers, and mutat prints and renders screens.
 */
package hu.ixsavan.ixsavan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.view.Display
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.io.File
import java.nio.charset.Charset
import java.time.LocalDate
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDisplayManager
import hu.ixsavan.ixsavan.stubs.felho
import hu.ixsavan.ixsavan.stubs.foglalasszerver
import hu.ixsavan.ixsavan.stubs.helyiszerver
import hu.ixsavan.ixsavan.stubs.nyomtatoszerver
import hu.ixsavan.ixsavan.stubs.osmszerver
import hu.ixsavan.ixsavan.stubs.penztargep
import hu.ixsavan.ixsavan.stubs.szalloda
import hu.ixsavan.ixsavan.stubs.teyafelho
import hu.ixsavan.ixsavan.stubs.vevohivo

/**
 * The README's start command: `mvn -B test -Dtest=StartRunner [-Dsteps=file]` (left out of the plain test run).
 * Robolectric creates App and the launcher activity from the manifest; the run follows the activities the app
 * starts, prints each screen's name and visible texts and saves it as target/screens/NN-name.png.
 * Steps, one a line: `click <text, icon, label= or view id>`, `longclick ...`, `type <text>`, `type <field label>=<text>`,
 * `back`, `wait <seconds>`, `shot`; lines before the first screen may set up the host: `set <setting>=<value>` (the
 * settings table), `start <stand-in>` (in this process, data under target/stubs/; what a device receives is printed),
 * `start sunmi` (the built-in printer present), `start kijelzo` (a second display); a `start` step later starts it then.
 * See README "Start".
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class StartRunner {
    /**
     * Built controllers in back-stack order, last one visible. akt reads the last entry, so it
     * needs a non-empty stack, which is why the step loop stops once verem is empty.
     */
    private val verem = ArrayList<ActivityController<out Activity>>()
    /**
     * Running number of screenshot files; a second-display image reuses the number of its screen.
     */
    private var kepszam = 0
    private val akt get() = verem.last().get()
    /**
     * One reader per started server, each returning everything received so far. kiirt keeps the
     * texts already printed so each is shown once.
     */
    private val beerkezett = ArrayList<() -> List<String>>()
    private val kiirt = HashSet<String>()

    /**
     * Prints every line of a multi-line text with the given prefix.
     */
    private fun sorok(s: String, elo: String = "    ") = s.lines().forEach { println(elo + it) }

    /** Prints what the started device stand-ins received since the last look. */
    private fun ujak() { for (f in beerkezett) for (s in f()) if (kiirt.add(s)) sorok(s, "    >> ") }

    /** An ESC/POS job as text: the commands the app writes (ESC/GS with one parameter byte, FS with two) dropped, code page 852. */
    private fun escpos(b: ByteArray) = String(String(b, Charsets.ISO_8859_1).replace(Regex("[\u001b\u001d][\\s\\S]{2}|\u001c[\\s\\S]{3}"), "")
        .toByteArray(Charsets.ISO_8859_1), Charset.forName("IBM852")).replace(Regex("[\u0000-\u0009\u000b-\u001f]"), "")

    private fun nyit(i: Intent) {
        // An explicit component names the class; otherwise the package manager resolves the
        // intent.
        val nev = i.component?.className ?: RuntimeEnvironment.getApplication().packageManager.resolveActivity(i, 0)?.activityInfo?.name
        // a web link (the card terminal's pairing approval) opens as a browser would: its page is fetched and printed
        if (nev == null && i.action == Intent.ACTION_VIEW && i.data?.scheme == "http") { println("=== browser: ${i.data}: " + runCatching { java.net.URL(i.data.toString()).readText() }.getOrElse { it.toString() }); return }
        if (nev == null) { println("=== not a screen of the app: $i"); return }
        // The old top is paused and stopped but stays in verem so it can be resumed when the new
        // screen finishes.
        verem.lastOrNull()?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        val c = Class.forName(nev) as Class<Activity>
        verem += Robolectric.buildActivity(c, i).setup()
        // Runs the UI for one second with a condition that never holds, so work posted by the new
        // screen settles before it is printed.
        kepernyo.var_(1) { false }
        mutat()
    }

    private fun mutat() {
        val nev = akt.javaClass.simpleName
        println("=== screen: $nev")
        // Root views on the second display are split off, so the own screen and the customer
        // display are printed and captured separately.
        val (kijelzo, sajat) = kepernyo.gyokerek(akt).partition { kepernyo.masodikkijelzo(it) }
        sajat.flatMap { kepernyo.szovegek(it) }.forEach { sorok(it) }
        kepernyo.kep(akt, File("target/screens/%02d-%s.png".format(++kepszam, nev)))
        if (kijelzo.isEmpty()) return
        println("=== second display: vevokijelzo")
        kijelzo.flatMap { kepernyo.szovegek(it) }.forEach { sorok(it) }
        kepernyo.kep(kijelzo, File("target/screens/%02d-%s-vevokijelzo.png".format(kepszam, nev)))
    }

    /** Opens what the app started (from a screen or from the application context), drops finished screens. */
    private fun kovet() {
        while (true) {
            // Newer screens are asked first, then the application context; each shadow call
            // consumes the intent, so the loop ends when none is left.
            val i = verem.asReversed().firstNotNullOfOrNull { shadowOf(it.get()).nextStartedActivity }
                ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            if (i != null) {
                if (i.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) verem.clear()
                val regi = verem.indexOfFirst { it.get().javaClass.name == i.component?.className }
                // CLEAR_TASK empties the stack. CLEAR_TOP pops down to and including an existing
                // instance of the target class before a new one is built, so with A, B, C and a
                // target of B only A stays.
                if (i.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && regi >= 0) while (verem.size > regi) verem.removeAt(verem.size - 1)
                nyit(i)
                continue
            }
            // When nothing was started, finishing screens are removed. If the top changed, the one
            // now visible is restarted and resumed as on returning to it, then printed.
            val kesz = verem.filter { it.get().isFinishing }
            if (kesz.isEmpty()) return
            val teto = verem.last()
            verem.removeAll(kesz)
            if (verem.isEmpty()) { println("=== all screens closed"); return }
            if (verem.last() !== teto) { verem.last().restart().start().resume(); mutat() }
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Without -Dsteps the run only waits 15 s on the first screen; blank lines and # lines are
        // skipped.
        val lepesek = (System.getProperty("steps")?.let { File(it).readLines() } ?: listOf("wait 15"))
            .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.toMutableList()
        // a set or start line before the first screen sets up the host; a start line later starts a device at that point
        fun beallitas(l: String) {
            val arg = l.substringAfter(' ')
            // Numbers after the server name are ports: "start nyomtatoszerver 9200 9201" starts
            // two printers, and with none each server uses its default.
            val portok = arg.split(' ').drop(1).map { it.toInt() }
            File("target/stubs").mkdirs()
            // The branch key is "set" for set lines and the word after "start" otherwise.
            when (if (l.startsWith("set ")) "set" else arg.substringBefore(' ')) {
                "set" -> {
                    App.sqlitecheck()
                    // Writes the settings row directly; it counts for the app only if written
                    // before that value is read.
                    adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(), "INSERT OR REPLACE INTO settings (var, value) VALUES (?, ?)",
                        arg.substringBefore('='), arg.substringAfter('='))
                }
                "felho" -> felho(File("target/stubs/felho.json").also { it.delete() }, helyiadat = File("target/stubs/helyiszerver.db")).indit()
                "helyiszerver" -> helyiszerver(File("target/stubs/helyiszerver.db").also { it.delete() }).indit()
                "nyomtatoszerver" -> for (p in portok.ifEmpty { listOf(9100, 9101) }) nyomtatoszerver(p).indit().let { ny ->
                    beerkezett += { ny.nyomtatott.mapIndexed { i, b -> "printer 127.0.0.1:$p, job ${i + 1}:\n" + escpos(b) } } }
                "penztargep" -> penztargep(portok.firstOrNull() ?: 15001).indit().let { g ->
                    beerkezett += { g.parancsok.mapIndexed { i, c -> "fiscal register, command ${i + 1}:\n" + c.replace('\t', '|') } } }
                "teyafelho" -> teyafelho(portok.firstOrNull() ?: 8095).let { t ->
                    t.kliensek["kliens"] = "titok"
                    // The payment server gets one client key and one store before it starts.
                    t.uzletek.add(teyafelho.uzlet("store-1", "Étterem", "1000", "Budapest", "Fő utca 1."))
                    t.indit()
                    beerkezett += { t.fizetesek.values.map { "card terminal, payment ${it.id.take(8)}: ${it.adat.get("requested_amount")} ${it.status} ${it.tranzakcio ?: ""}" } +
                        t.visszateritesek.map { "card terminal, refund ${it.tranzakcio}: ${it.osszeg} of ${it.gateway.take(8)}" } } }
                "vevohivo" -> vevohivo(portok.firstOrNull() ?: 4550).indit().let { v -> beerkezett += { v.uzenetek.mapIndexed { i, u -> "customer-call display, call ${i + 1}: $u" } } }
                "szalloda" -> szalloda(portok.firstOrNull() ?: 4570).indit().let { h ->
                    h.vendegek.add(szalloda.vendeg("R-101", "101", "Anna", "Minta"))
                    h.vendegek.add(szalloda.vendeg("R-205", "205", "Elek", "Teszt"))
                    beerkezett += { h.terhelesek.mapIndexed { i, c -> "hotel, charge ${i + 1} to ${c.kod}: ${c.darab} x ${c.nev} ${c.ar}" } } }
                "foglalasszerver" -> foglalasszerver("kulcs", portok.firstOrNull() ?: 4590).indit().let { f ->
                    f.felvesz(1, "Kovács", "${LocalDate.now()} 19:00:00", 4)
                    // Only reservations that got a tableId are listed, read while holding f's
                    // monitor.
                    beerkezett += { synchronized(f) { f.foglalasok.filter { it.has("tableId") }.map { "reservation ${it.get("id")} (${it.get("name").asString}) seated at table ${it.get("tableId")}" } } } }
                "osmszerver" -> osmszerver(portok.firstOrNull() ?: 8090).indit()
                "sunmi" -> {
                    SunmiPrinterService.allapot = 1
                    beerkezett += { SunmiPrinterService.nyomtatott.mapIndexed { i, b -> "built-in printer, job ${i + 1}:\n" + escpos(b) } }
                }
                "kijelzo" -> {
                    // Adds an external display flagged as a presentation display; mutat later
                    // separates it through kepernyo.masodikkijelzo.
                    val id = ShadowDisplayManager.addDisplay("w1024dp-h600dp", Display.TYPE_EXTERNAL)
                    shadowOf((app.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(id)).setFlags(Display.FLAG_PRESENTATION)
                }
                else -> println("=== unknown stand-in: $arg")
            }
        }
        // Leading set/start lines are consumed before the launcher opens; a later start line runs
        // as an ordinary step.
        while (lepesek.isNotEmpty() && lepesek[0].matches(Regex("(set|start) .*"))) beallitas(lepesek.removeAt(0))
        nyit(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        for (l in lepesek) {
            // Stops once every screen has closed, since the steps need a top screen.
            if (verem.isEmpty()) break
            println("--- step: $l")
            val parancs = l.substringBefore(' ')
            // The argument is empty for lines without a space, such as back or shot.
            val arg = l.substringAfter(' ', "")
            when (parancs) {
                "click", "longclick" -> if (!kepernyo.kattint(akt, arg, parancs == "longclick")) println("    no visible '$arg'")
                "type" -> if (!kepernyo.ir(akt, arg.substringAfter('='), arg.substringBefore('=', "").ifEmpty { null })) println("    no field")
                "back" -> @Suppress("DEPRECATION") akt.onBackPressed()
                "wait" -> repeat(arg.toInt()) { if (verem.isNotEmpty()) { kepernyo.var_(1) { false }; kovet(); ujak() } }
                "shot" -> mutat()
                "start" -> beallitas(l)
                else -> println("    unknown step")
            }
            // After every step the UI settles for a second, then navigation is followed and new
            // server output printed.
            kepernyo.var_(1) { false }
            if (verem.isEmpty()) break
            kovet()
            ujak()
        }
    }
}
