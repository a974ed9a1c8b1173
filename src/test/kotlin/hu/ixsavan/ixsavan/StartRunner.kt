package hu.ixsavan.ixsavan

import android.app.Activity
import android.content.Intent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import hu.ixsavan.ixsavan.stubs.felho
import hu.ixsavan.ixsavan.stubs.helyiszerver

/**
 * The README's start command: `mvn -B test -Dtest=StartRunner [-Dsteps=file]` (left out of the plain test run).
 * Robolectric creates App and the launcher activity from the manifest; the run follows the activities the app
 * starts, prints each screen's name and visible texts and saves it as target/screens/NN-name.png.
 * Steps, one a line: `click <text or view id>`, `type <text>`, `type <field label>=<text>`, `back`, `wait <seconds>`,
 * `shot`; lines before the first screen may set up the host: `set <setting>=<value>` (the settings table),
 * `start felho` / `start helyiszerver` (the stand-ins, in this process, data under target/stubs/).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class StartRunner {
    private val verem = ArrayList<ActivityController<out Activity>>()
    private var kepszam = 0
    private val akt get() = verem.last().get()

    private fun nyit(i: Intent) {
        val nev = i.component?.className ?: RuntimeEnvironment.getApplication().packageManager.resolveActivity(i, 0)?.activityInfo?.name
        if (nev == null) { println("=== not a screen of the app: $i"); return }
        verem.lastOrNull()?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        val c = Class.forName(nev) as Class<Activity>
        verem += Robolectric.buildActivity(c, i).setup()
        kepernyo.var_(1) { false }
        mutat()
    }

    private fun mutat() {
        val nev = akt.javaClass.simpleName
        println("=== screen: $nev")
        kepernyo.szovegek(akt).forEach { println("    $it") }
        kepernyo.kep(akt, File("target/screens/%02d-%s.png".format(++kepszam, nev)))
    }

    /** Opens what the app started (from a screen or from the application context), drops finished screens. */
    private fun kovet() {
        while (true) {
            val i = verem.asReversed().firstNotNullOfOrNull { shadowOf(it.get()).nextStartedActivity }
                ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            if (i != null) {
                if (i.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) verem.clear()
                val regi = verem.indexOfFirst { it.get().javaClass.name == i.component?.className }
                if (i.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && regi >= 0) while (verem.size > regi) verem.removeAt(verem.size - 1)
                nyit(i)
                continue
            }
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
        val lepesek = (System.getProperty("steps")?.let { File(it).readLines() } ?: listOf("wait 15"))
            .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.toMutableList()
        while (lepesek.isNotEmpty() && lepesek[0].matches(Regex("(set|start) .*"))) {
            val l = lepesek.removeAt(0)
            val arg = l.substringAfter(' ')
            File("target/stubs").mkdirs()
            when {
                l.startsWith("set ") -> {
                    App.sqlitecheck()
                    adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(), "INSERT OR REPLACE INTO settings (var, value) VALUES (?, ?)",
                        arg.substringBefore('='), arg.substringAfter('='))
                }
                arg == "felho" -> felho(File("target/stubs/felho.json")).indit()
                arg == "helyiszerver" -> helyiszerver(File("target/stubs/helyiszerver.db").also { it.delete() }).indit()
            }
        }
        nyit(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        for (l in lepesek) {
            if (verem.isEmpty()) break
            println("--- step: $l")
            val parancs = l.substringBefore(' ')
            val arg = l.substringAfter(' ', "")
            when (parancs) {
                "click" -> if (!kepernyo.kattint(akt, arg)) println("    no visible '$arg'")
                "type" -> if (!kepernyo.ir(akt, arg.substringAfter('='), arg.substringBefore('=', "").ifEmpty { null })) println("    no field")
                "back" -> @Suppress("DEPRECATION") akt.onBackPressed()
                "wait" -> repeat(arg.toInt()) { if (verem.isNotEmpty()) { kepernyo.var_(1) { false }; kovet() } }
                "shot" -> mutat()
                else -> println("    unknown step")
            }
            kepernyo.var_(1) { false }
            if (verem.isEmpty()) break
            kovet()
        }
    }
}
