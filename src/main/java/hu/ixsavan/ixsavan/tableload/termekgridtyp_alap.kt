/*
 * Models one product row of an order: its price, quantity, round, tariff and modifier list, plus
 * the display strings and payable amounts derived from them. Most values come in pairs. An "…e"
 * property over Compose mutable state sets silently, and a public property's setter also calls
 * OnPropertyChanged with the names of dependent properties, so both Compose and PropertyChanged
 * listeners see updates. Changes to the modifier list arrive through modositofigyelo and
 * modositovaltozas, which rebuild the modifier strings, the modifier sum and the quantity
 * adjustment. Setting tarifa parses four numbers and drives a per-minute timer that calls the
 * overridable Timer1_Tick, and kor_szam changes are also pushed to korchange subscribers.
 */
package hu.ixsavan.ixsavan.tableload

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Open so subclasses can override Clone, alappenzkerekbetolt, hiba and Timer1_Tick.
 */
open class termekgridtyp_alap {

    /**
     * The new instance's constructor has already registered its modifier listener and loaded the
     * currency settings before the fields are copied over. Subclasses override this to build their
     * own type and then call clonemezok.
     */
    open fun Clone(): termekgridtyp_alap {
        val vissza = termekgridtyp_alap();
        clonemezok(vissza);
        return vissza;
    }

    /**
     * Copies through the silent "…e" properties and plain fields, so no PropertyChanged or
     * korchange callbacks fire during the copy. The PropertyChanged and korchange listener lists
     * are not copied. Because tarifae and tar_starte are assigned directly, the clone's timer is
     * not started.
     */
    protected fun clonemezok(ez: termekgridtyp_alap) {
        ez.alappenzkerek = alappenzkerek;
        ez.alappenznem = alappenznem;
        ez.kor = kor;
        ez.syncfel = syncfel;
        ez.jegy = jegy;
        ez.elvitelese = elvitelese;
        ez.szamlanyomtatasar = szamlanyomtatasar;
        ez.drs = drs;
        ez.rkapcsid = rkapcsid;
        ez.szervizdijment = szervizdijment;
        ez.kedvezmenyszazaleke = kedvezmenyszazaleke;
        ez.tarifae = tarifae;
        ez.tarifaatmenetistop = tarifaatmenetistop;
        ez.kapkedvez = kapkedvez;
        ez.repohar = repohar;
        ez.termekszerviz = termekszerviz;
        ez.tar_alap = tar_alap;
        ez.tar_kezd = tar_kezd;
        ez.tar_idokoz = tar_idokoz;
        ez.tar_ar = tar_ar;
        ez.tar_starte = tar_starte;
        ez.tar_ido = tar_ido;
        ez.termekdarabe = termekdarabe;
        ez.termeknev_teljese = termeknev_teljese;
        ez.termekare = termekare;
        ez.sorszine = sorszine;
        ez.termekid = termekid;
        ez.kds_kiadva = kds_kiadva;
        ez.termekkiszerelesid = termekkiszerelesid;
        ez.rendelesid = rendelesid;
        ez.afaid = afaid;
        ez.afa_ertek = afa_ertek;
        ez.szulo = szulo;
        ez.fokat = fokat;
        ez.termeknev = termeknev;
        ez.menu_id = menu_id;
        ez.kedvezmeny_szaz = kedvezmeny_szaz;
        ez.kedvezmeny_id = kedvezmeny_id;
        ez.modositoosszege = modositoosszege;
        ez.extramodose = extramodose;
        ez.fizetosmodositoneveke = fizetosmodositoneveke;
        ez.modositoneveke = modositoneveke;
        ez.modosito_mennyiseg_neveke = modosito_mennyiseg_neveke;
        ez.kiszerelesneve = kiszerelesneve;
        ez.termek_db_modose = termek_db_modose;
        ez.teljesar = teljesar;
        ez.fizetendoosszeg = fizetendoosszeg;
        ez.aktive = aktive;
        ez.usernev = usernev;
        ez.kor_szame = kor_szame;
        ez.nyomt = nyomt;
        ez.userid = userid;
        ez.felutesiido = felutesiido;
        ez.rendelesiido = rendelesiido;
        // The target's listener is taken off valtozas so the clear and adds below do not reach
        // modositovaltozas through it. It is put back afterwards.
        ez.modositok.valtozas.remove(ez.modositofigyelo);
        ez.modositok.clear();
        // Each modifier is copied with its own Clone rather than shared between the two rows.
        for (m in modositok) {
            ez.modositok.add(m.Clone());
        }
        ez.modositok.valtozas.add(ez.modositofigyelo);
        // Passing null takes the full-rebuild branch, which recomputes the names, the sum and
        // termek_db_modos from the copied modifiers.
        ez.modositovaltozas(null);
    }

    open fun alappenzkerekbetolt() {
        alappenzkerek = globals.alappenzkerek;
        alappenznem = globals.alappenznem;
        kor = globals.szava("Kör")
    }

    /**
     * A secondary constructor body runs after all property initializers, so modositok and
     * modositofigyelo below already exist here. Setting aktiv to 0 fires nothing, because aktive
     * already starts at 0.
     */
    constructor() {
        aktiv = 0;
        modositok.valtozas.add(modositofigyelo);
        alappenzkerekbetolt();
    }


    /**
     * alappenzkerek is the precision argument to every Math.Round on prices, and alappenznem is
     * the suffix appended to price strings.
     */
    var alappenzkerek: Int = 0;
    var alappenznem: String = " Ft";
    var kor = "Kör";

    /**
     * An inner class, so each row's timer calls that row's Timer1_Tick.
     */
    val timer1: percidozito = percidozito();
    /**
     * Folds kor_szam into a value paired with kornormalsor. For example, 8 gives 9 on row 0, 9
     * gives 0 on row 1, and 12 gives 3 on row 1.
     */
    val kornormal: Int
        get() {
            return if (kor_szam < 9) kor_szam + 1 else kor_szam + 1 - 10;
        }

    val kornormalsor: Int
        get() {
            return if (kor_szam < 9) 0 else 1;
        }

    /**
     * elvitelese is a plain field. This counter is bumped on every set, even one with the same
     * value, so any Compose reader of elviteles is invalidated.
     */
    private var elvitelallapot by mutableStateOf(0);
    var elviteles: Int
        get() {
            // read the state so Compose tracks changes
            elvitelallapot;
            return elvitelese;
        }
        set(value) {
            elvitelese = value;
            elvitelallapot++;
        }

    /**
     * Kept as one stored lambda so the same reference can be removed from and re-added to
     * modositok.valtozas, as clonemezok does.
     */
    internal val modositofigyelo: (e: listavaltozas<modositokgridtype>) -> Unit = {
        modositovaltozas(it);
    }
    /**
     * Subscribed to each modifier's PropertyChanged. Any property change on a modifier ignores the
     * name and triggers a full rebuild.
     */
    private val modositovaltozas2: (nev: String) -> Unit = {
        modositovaltozas(null);
    }

    /**
     * Builds three strings and two numbers from the modifiers. Type-1 modifiers add modosito_darab
     * × modosito_mennyiseg to termek_db_modos and a line to the quantity names. All other
     * modifiers add "name (darab x teljesar)" to modositonevek and darab × teljesar to the sum;
     * for example, darab 2 with teljesar 150 adds 300. An Add event only appends modifiers from
     * e.ujkezdoindex onward; any other event, or null, recomputes everything.
     */
    internal fun modositovaltozas(e: listavaltozas<modositokgridtype>?) {
        // With an empty list, every derived value is reset through its notifying setter.
        if (modositok.size == 0) {
            modositonevek = "";
            modosito_mennyiseg_nevek = "";
            modositoosszeg = 0.0;
            fizetosmodositonevek = "";
            termek_db_modos = 0.0;
            return;
        }
        val szokoz = " ";
        val plusz = "+";
        // The incremental branch assumes the current strings and sums already reflect every
        // modifier before e.ujkezdoindex. If e.ujkezdoindex is at or past the end, the loop range
        // is empty.
        if (e != null && e.tipus == listavaltozastipus.Add) {
            var mnevek = modositoneveke;
            var mmodosito_mennyiseg_nevek = modosito_mennyiseg_neveke;
            var fmnevek = fizetosmodositoneveke;

            var termek_db_modoss = 0.0;
            for (i in e.ujkezdoindex..modositok.size - 1) {
                val m = modositok[i];

                if (m.modosito_tipus == 1) {
                    termek_db_modoss += m.modosito_darab * m.modosito_mennyiseg;
                    if (mmodosito_mennyiseg_nevek != "")
                        mmodosito_mennyiseg_nevek += "\n";
                    // Only a positive quantity gets a "+" prefix. Zero and negative quantities are
                    // written as Math.ToString returns them.
                    if (m.modosito_darab * m.modosito_mennyiseg > 0.0)
                        mmodosito_mennyiseg_nevek += plusz + Math.ToString(m.modosito_darab * m.modosito_mennyiseg) + kiszerelesnev + " (" + m.modosito_nev + ")";
                    else
                        mmodosito_mennyiseg_nevek += Math.ToString(m.modosito_darab * m.modosito_mennyiseg) + kiszerelesnev + " (" + m.modosito_nev + ")";

                    // Zero quantity adjustments are left out of the paid-modifier text.
                    if (m.modosito_darab * m.modosito_mennyiseg != 0.0) {
                        if (fmnevek != "")
                            fmnevek += "\n";
                        fmnevek += m.modosito_nev + " (" + Math.ToString(m.modosito_darab * m.modosito_mennyiseg) + " " + kiszerelesnev + ")";
                    }

                    // flag marks a modifier that is already subscribed, so repeated rebuilds add
                    // modositovaltozas2 to it at most once.
                    if (m.flag == 0) {
                        m.PropertyChanged.add(modositovaltozas2);
                        m.flag = 1;
                    }
                }
                else {
                    if (mnevek != "")
                        mnevek += ", ";
                    mnevek += m.modosito_nev + " (" + m.modosito_darab + "x" + Math.ToString(m.modosito_teljesar) + ")";

                    // Accumulates from the raw modositoosszege, not the modositoosszeg getter,
                    // which divides by termekdarab for g and dkg. Writing through the setter fires
                    // six notifications for each priced modifier.
                    modositoosszeg = modositoosszege + m.modosito_darab * m.modosito_teljesar;
                    if (m.modosito_teljesar != 0.0) {
                        if (fmnevek != "")
                            fmnevek += "\n";
                        fmnevek += m.modosito_nev + " (" + m.modosito_darab + "x" + Math.ToString(m.modosito_teljesar) + ")";
                    }
                    if (m.flag == 0) {
                        m.PropertyChanged.add(modositovaltozas2);
                        m.flag = 1;
                    }
                }
            }
            // Adds to the existing adjustment rather than replacing it, matching the append-only
            // strings above.
            termek_db_modos += termek_db_modoss;
            modositonevek = mnevek;
            fizetosmodositonevek = fmnevek;
            modosito_mennyiseg_nevek = mmodosito_mennyiseg_nevek;
        }
        else {
            var mnevek = "";
            var mmodosito_mennyiseg_nevek = "";
            var fmnevek = "";

            // Resets the sum through the notifying setter before re-accumulating.
            modositoosszeg = 0.0;
            var termek_db_modoss = 0.0;
            for (i in 0..modositok.size - 1) {
                val m = modositok[i];

                if (m.modosito_tipus == 1) {
                    termek_db_modoss += m.modosito_darab * m.modosito_mennyiseg;
                    if (mmodosito_mennyiseg_nevek != "")
                        mmodosito_mennyiseg_nevek += "\n";
                    if (m.modosito_darab * m.modosito_mennyiseg > 0.0)
                        mmodosito_mennyiseg_nevek += plusz + Math.ToString(m.modosito_darab * m.modosito_mennyiseg) + kiszerelesnev + " (" + m.modosito_nev + ")";
                    else
                        mmodosito_mennyiseg_nevek += Math.ToString(m.modosito_darab * m.modosito_mennyiseg) + kiszerelesnev + " (" + m.modosito_nev + ")";

                    if (m.flag == 0) {
                        m.PropertyChanged.add(modositovaltozas2);
                        m.flag = 1;
                    }
                    if (m.modosito_darab * m.modosito_mennyiseg != 0.0) {
                        if (fmnevek != "")
                            fmnevek += "\n";
                        fmnevek += m.modosito_nev + " (" + Math.ToString(m.modosito_darab * m.modosito_mennyiseg) + szokoz + kiszerelesnev + ")";
                    }
                }
                else {
                    if (mnevek != "")
                        mnevek += ", ";
                    mnevek += m.modosito_nev + " (" + m.modosito_darab + "x" + Math.ToString(m.modosito_teljesar) + ")";
                    if (m.modosito_teljesar != 0.0) {
                        if (fmnevek != "")
                            fmnevek += "\n";
                        fmnevek += m.modosito_nev + " (" + m.modosito_darab + "x" + Math.ToString(m.modosito_teljesar) + ")";
                    }
                    modositoosszeg = modositoosszege + m.modosito_darab * m.modosito_teljesar;
                    if (m.flag == 0) {
                        m.PropertyChanged.add(modositovaltozas2);
                        m.flag = 1;
                    }
                }
            }
            // Unlike the Add branch, this replaces termek_db_modos outright.
            termek_db_modos = termek_db_modoss;
            fizetosmodositonevek = fmnevek;
            modositonevek = mnevek;
            modosito_mennyiseg_nevek = mmodosito_mennyiseg_nevek;
        }
    }

    public val PropertyChanged = ArrayList<(nev: String) -> Unit>();

    /**
     * Iterates over a snapshot, so a listener may add or remove listeners during dispatch without
     * disturbing the loop.
     */
    protected fun OnPropertyChanged(nev: String) {
        for (p in PropertyChanged.toList()) {
            p.invoke(nev);
        }
    }

    var szulo: Long = 0
    var fokat: Long = 0
    var termeknev = "";
    var menu_id: Long? = null
    var kedvezmeny_szaz: Double? = null
    var kedvezmeny_id: Long? = null

    val modositok = fruitlista<modositokgridtype>();

    private var modositoosszegeallapot by mutableStateOf(0.0);
    var modositoosszege: Double
        get() {
            return modositoosszegeallapot;
        }
        set(value) {
            modositoosszegeallapot = value;
        }

    /**
     * For the units "g" and "dkg", the stored total is divided by termekdarab: a sum of 300 with
     * termekdarab 150 gives 2.0. With termekdarab 0, the Double division yields Infinity, or NaN
     * when the sum is also 0.
     */
    var modositoosszeg: Double
        get() {
            val x = kiszerelesnev;
            return if (x == "g" || x == "dkg") modositoosszege / termekdarab; else modositoosszege;
        }
        set(value) {
            // The setter stores the total as given, and listeners for every dependent price string
            // are notified.
            modositoosszege = value;
            OnPropertyChanged("modositonevek");
            OnPropertyChanged("termekarmod");
            OnPropertyChanged("autofizetendoosszeg");
            OnPropertyChanged("teljesarmod");
            OnPropertyChanged("termekarbov1");
            OnPropertyChanged("termekarbov2");
        }


    private var extramodoseallapot by mutableStateOf("");
    var extramodose: String
        get() {
            return extramodoseallapot;
        }
        set(value) {
            extramodoseallapot = value;
        }

    var extramodos: String
        get() {
            return extramodose;
        }
        set(value) {
            extramodose = value;
            OnPropertyChanged("modositonevek");
            OnPropertyChanged("extramodos");
            // Round subscribers also hear about free-text modifier changes, as an event whose
            // oldvalue and newvalue are both the current kor_szam.
            if (korchange.isNotEmpty()) {
                val ujkorchange = korchangetype();
                ujkorchange.changeditem = this;
                ujkorchange.oldvalue = kor_szam;
                ujkorchange.newvalue = kor_szam;
                for (k in korchange.toList()) {
                    k.invoke(ujkorchange);
                }
            }
        }

    private var fizetosmodositonevekeallapot by mutableStateOf("");
    var fizetosmodositoneveke: String
        get() {
            return fizetosmodositonevekeallapot;
        }
        set(value) {
            fizetosmodositonevekeallapot = value;
        }

    var fizetosmodositonevek: String
        get() {
            return fizetosmodositoneveke;
        }
        set(value) {
            fizetosmodositoneveke = value;
            OnPropertyChanged("fizetosmodositonevek");
        }

    private var modositonevekeallapot by mutableStateOf("");
    var modositoneveke: String
        get() {
            return modositonevekeallapot;
        }
        set(value) {
            modositonevekeallapot = value;
        }

    /**
     * Joins quantity lines Q, priced names P and extra text X as "Q\nP, X". Missing parts drop
     * their separator, so P and X alone give "P, X" and Q and X alone give "Q\nX".
     */
    var modositonevek: String
        get() {
            var vissza = modosito_mennyiseg_neveke;
            if (((modositoneveke != "") || (extramodos != "")) && (vissza != "")) vissza += "\n";
            if (modositoneveke != "") vissza += modositoneveke;
            if ((extramodos != "") && (modositoneveke != "")) vissza += ", " + extramodos;
            else vissza += extramodos;
            return vissza;
        }
        set(value) {
            // The setter writes only the priced-name part, so reading modositonevek back can
            // return a longer combined string.
            if (modositoneveke != value) {
                modositoneveke = value;
                OnPropertyChanged("modositonevek");
            }
        }

    private var modosito_mennyiseg_nevekeallapot by mutableStateOf("");
    var modosito_mennyiseg_neveke: String
        get() {
            return modosito_mennyiseg_nevekeallapot;
        }
        set(value) {
            modosito_mennyiseg_nevekeallapot = value;
        }

    var modosito_mennyiseg_nevek: String
        get() {
            return modosito_mennyiseg_neveke;
        }
        set(value) {
            if (modosito_mennyiseg_neveke != value) {
                modosito_mennyiseg_neveke = value;
                OnPropertyChanged("modositonevek");
            }
        }

    var rendelesid: Long = 0;
    /**
     * Returns an empty string for rendelesid -1, -2 or -3, and for menu items whose menu_id
     * differs from rendelesid. Otherwise it shows the quantity minus the modifier adjustment:
     * termekdarab 2 and termek_db_modos 0.5 give 1.5 followed by "x".
     */
    val darab: String
        get() {
            if ((rendelesid == -1L) || (rendelesid == -2L) || (rendelesid == -3L)) return "";
            if (menu_id != null && menu_id != rendelesid) return "";
            return Math.ToString(Math.Round(termekdarab - termek_db_modos, 3)) + "x";
        }

    /**
     * The same rules as darab, but shows the full termekdarab without subtracting the modifier
     * adjustment.
     */
    val darabnyomtat: String
        get() {
            if ((rendelesid == -1L) || (rendelesid == -2L) || (rendelesid == -3L)) return "";

            if (menu_id != null && menu_id != rendelesid) return "";
            return Math.ToString(Math.Round(termekdarab, 3)) + "x";
        }

    private var kiszerelesneveallapot by mutableStateOf("");
    var kiszerelesneve: String
        get() {
            return kiszerelesneveallapot;
        }
        set(value) {
            kiszerelesneveallapot = value;
        }
    var kiszerelesnev: String
        get() {
            return kiszerelesneve;
        }
        set(value) {
            // Also notifies "modositoosszeg", because that getter depends on the unit.
            kiszerelesneve = value;
            OnPropertyChanged("kiszerelesnev");
            OnPropertyChanged("modositoosszeg");
        }

    var termekkiszerelesid: Long = 0;

    private var termek_db_modoseallapot by mutableStateOf(0.0);
    var termek_db_modose: Double
        get() {
            return termek_db_modoseallapot;
        }
        set(value) {
            termek_db_modoseallapot = value;
        }
    var termek_db_modos: Double
        get() {
            return termek_db_modose;
        }
        set(value) {
            // Notifies only on a real change. The display quantity darab depends on this value.
            if (termek_db_modose != value) {
                termek_db_modose = value;
                OnPropertyChanged("darab");
            }
        }

    var termekid: Long = 0
    private var termekdarabe by mutableStateOf(0.0)
    /**
     * The same difference that darab shows, without rounding or formatting.
     */
    val termekdarabfelütött: Double
        get() = termekdarabe - termek_db_modos

    var termekdarab: Double
        get() {
            return termekdarabe;
        }
        set(value) {
            if (termekdarabe != value) {
                termekdarabe = value;
                OnPropertyChanged("termekdarab");
                OnPropertyChanged("autofizetendoosszeg");
                OnPropertyChanged("darab");
            }
        }

    private var termeknev_teljese by mutableStateOf("");

    /**
     * When a tariff is set, the getter adds " STOP!" or " START!" depending on whether tar_start
     * is null. The setter compares against the undecorated stored name.
     */
    var termeknev_teljes: String
        get() {
            return if (tarifa == "") termeknev_teljese;
            else if (tar_start == null) termeknev_teljese + " STOP!";
            else termeknev_teljese + " START!";
        }
        set(value) {
            if (termeknev_teljese != value) {
                termeknev_teljese = value;
                OnPropertyChanged("termeknev_teljes");
            }
        }

    private var termekare by mutableStateOf(0.0)
    var termekar: Double
        get() {
            return termekare
        }
        set(value) {
            if (termekare != value) {
                termekare = value;
                OnPropertyChanged("termekar");
                OnPropertyChanged("termekarmod");
                OnPropertyChanged("autofizetendoosszeg");
                OnPropertyChanged("termekarbov2");
            }
        }

    private var sorszine by mutableStateOf<Color?>(null);
    var sorszin: Color?
        get() {
            return sorszine;
        }
        set(value) {
            if (sorszine != value) {
                sorszine = value;
                OnPropertyChanged("sorszin");
            }
        }

    private var teljesarallapot by mutableStateOf(0.0);
    /**
     * Sets silently, with no dependent notifications, even though teljesarmod and the bov strings
     * read it.
     */
    var teljesar: Double
        get() {
            return teljesarallapot;
        }
        set(value) {
            teljesarallapot = value;
        }

    /**
     * A plain string that is not derived from autofizetendoosszeg.
     */
    var fizetendoosszeg: String = "";
    var rendelesiido: Date = Date(0L);

    private var aktiveallapot by mutableStateOf(0);
    var aktive: Int
        get() {
            return aktiveallapot;
        }
        set(value) {
            aktiveallapot = value;
        }
    var aktiv: Int
        get() {
            return aktive;
        }
        set(value) {
            // Notifies bovitettbetuszin, because the text color depends on aktiv.
            if (aktive != value) {
                aktive = value;
                OnPropertyChanged("aktiv");
                OnPropertyChanged("bovitettbetuszin");
            }
        }
    var usernev: String = "";
    val autofizetendoosszeg: Double
        get() {
            // termekarmod × termekdarab, rounded with alappenzkerek as precision and midpoints
            // away from zero. For example, 99.5 × 1 with precision 0 gives 100.
            return Math.Round(termekarmod * termekdarab, alappenzkerek, MidpointRounding.AwayFromZero);
        }

    private var kor_szameallapot by mutableStateOf(0);
    var kor_szame: Int
        get() = kor_szameallapot;
        set(value) {
            kor_szameallapot = value;
        }
    var kor_szam: Int
        get() {
            return kor_szame;
        }
        set(value) {
            // Fires only on a real change. It notifies the round-derived names, then passes the
            // old and new values to each korchange subscriber through a snapshot of the list.
            if (kor_szame != value) {
                val oldvalue = kor_szame;
                kor_szame = value;
                OnPropertyChanged("kor_szam");
                OnPropertyChanged("kornormal");
                OnPropertyChanged("kornormalsor");
                if (korchange.isNotEmpty()) {
                    val ujkorchange = korchangetype();
                    ujkorchange.changeditem = this;
                    ujkorchange.oldvalue = oldvalue;
                    ujkorchange.newvalue = value;
                    for (k in korchange.toList()) {
                        k.invoke(ujkorchange);
                    }
                }
            }
        }
    val kor_szambov: String
        get() {
            // -1 is shown as "-". Otherwise the number is followed by ". " and the word loaded
            // into kor, for example "3. " plus kor.
            return if (kor_szam == -1) "-";
            else kor_szam.toString() + ". " + kor;
        }
    val rendelesidobov: String
        get() {
            val c = Calendar.getInstance();
            c.setTime(rendelesiido);
            val ma = Calendar.getInstance();
            // Compares year and day-of-year in the default time zone. An order from today shows
            // only "HH:mm", any other day shows "MM.dd HH:mm". Locale.US fixes the digit
            // formatting.
            return if (c[Calendar.YEAR] == ma[Calendar.YEAR] && (c[Calendar.DAY_OF_YEAR] == ma[Calendar.DAY_OF_YEAR]))
                SimpleDateFormat("HH:mm", Locale.US).format(rendelesiido)
            else SimpleDateFormat("MM.dd HH:mm", Locale.US).format(rendelesiido);
        }
    var szamlanyomtatasar: Double = 0.0
    var nyomt = 0;
    var kds_kiadva: Int? = null
    var syncfel = 0;
    var jegy = 0;
    var elvitelese = 0;
    var felutesiido: Long = 0;

    var userid: Long = 0;

    var drs = 0;
    val drsar: Double
        get() {
            // drs 0 maps to 0.0, drs 1 to 50.0, and any other value to 70.0.
            return if (drs == 0) 0.0 else if (drs == 1) 50.0 else 70.0;
        }

    var afaid: Long = 0
    var afa_ertek: Double = 0.0
    var szervizdijment: Double = 0.0;
    var rkapcsid: Long? = null;
    val menutetele: Boolean
        get() {
            // The same condition under which darab and darabnyomtat return an empty string.
            return menu_id != null && menu_id != rendelesid;
        }

    var repohar = 0;
    var termekszerviz = 0;

    var kedvezmenyszazaleke: Double? = null

    private var tarifaallapot by mutableStateOf("");
    /**
     * The plain value. The tarifaallapot mirror exists only so Compose sees reads of tarifa.
     */
    var tarifae: String = "";
    var tarifa: String
        get() {
            // read the state so Compose tracks changes
            tarifaallapot;
            return tarifae;
        }
        set(value) {
            tarifae = value;
            tarifaallapot = value;
            // Expects at least four comma-separated numbers, such as "a,b,c,d" stored into
            // tar_alap, tar_kezd, tar_idokoz and tar_ar. Extra parts are ignored. Setting an empty
            // string only stores it and does not stop the timer.
            if (tarifae != "") {
                try {
                    val r = tarifa.split(',');
                    tar_alap = r[0].toDouble();
                    tar_kezd = r[1].toDouble();
                    tar_idokoz = r[2].toDouble();
                    tar_ar = r[3].toDouble();
                    // Ticks once right away, then starts the timer; Start does nothing if the
                    // timer is already running.
                    Timer1_Tick();
                    timer1.Start();
                }
                catch (ex: Exception) {
                    // Too few parts or a non-number is caught here. Fields parsed before the
                    // failure keep their new values, and the timer is not started: "1,2" sets
                    // tar_alap and tar_kezd, then fails.
                    hiba(ex.message + hu.ixsavan.ixsavan.globals.stacktrace(ex));
                }
                OnPropertyChanged("bovitettbetuszin");
            }
        }

    var kapkedvez = 1;
    open fun hiba(hiba: String) {
        globals.hiba(hiba);
    }

    var tarifaatmenetistop = 0;

    var tar_alap: Double = 0.0;
    var tar_kezd: Double = 0.0;
    var tar_idokoz: Double = 0.0;
    var tar_ar: Double = 0.0;

    private var tar_startallapot by mutableStateOf<Int?>(null);
    var tar_starte: Int? = null;
    var tar_start: Int?
        get() {
            // read the state so Compose tracks changes
            tar_startallapot;
            return tar_starte;
        }
        set(value) {
            // Starting runs Start and then a tick. Stopping ticks once more and stops the timer,
            // but only when a tariff is set. Start is called even when tarifa is empty.
            if (tar_starte != value) {
                tar_starte = value;
                tar_startallapot = value;
                if (value == null) {
                    if (tarifa != "") {
                        Timer1_Tick();
                        timer1.Stop();
                    }
                }
                else {
                    timer1.Start();
                    Timer1_Tick();
                }
                OnPropertyChanged("bovitettbetuszin");
                OnPropertyChanged("termeknev_teljes");
            }
        }

    var tar_ido: Int? = null;

    /**
     * Empty in this class. Subclasses put the per-minute tariff work here.
     */
    open fun Timer1_Tick() {

    }


    // calls Timer1_Tick once a minute while running
    inner class percidozito {
        /**
         * Bound to the main looper, so every tick runs on the main thread.
         */
        val kezelo = Handler(Looper.getMainLooper());
        var fut = false;
        public fun Start() {
            // The fut guard stops repeated Start calls from queueing a second chain. The first
            // tick comes 60 s after Start.
            if (fut) return;
            fut = true;
            kezelo.postDelayed(lepes, 60 * 1000L);
        }

        public fun Stop() {
            fut = false;
            // Removes the pending post. The fut check in run covers a step that was already
            // dequeued.
            kezelo.removeCallbacks(lepes);
        }

        private val lepes: Runnable = object : Runnable {
            override fun run() {
                if (!fut) return;
                Timer1_Tick();
                // Reposts itself, giving one tick per minute until Stop.
                kezelo.postDelayed(this, 60 * 1000L);
            }
        };
    }

    val termekarmod: Double
        get() {
            var arany = 1.0;
            // The discount scales only the modifier sum, not termekar. termekar 1000,
            // modositoosszeg 200 and 10 percent give 1000 + 200 × 0.9 = 1180. A null or zero
            // percentage leaves the scale at 1.
            if ((kedvezmenyszazalek != null) && (kedvezmenyszazalek != 0.0)) arany = 1 - kedvezmenyszazalek!! / 100;
            return Math.Round(termekar + (modositoosszeg) * arany, alappenzkerek + 10, MidpointRounding.AwayFromZero);
        }

    private var kedvezmenyszazalekallapot by mutableStateOf<Double?>(null);
    /**
     * The getter reads the state mirror so Compose tracks the value. The setter notifies every
     * price that applies the discount.
     */
    var kedvezmenyszazalek: Double?
        get() {
            // read the state so Compose tracks changes
            kedvezmenyszazalekallapot;
            return kedvezmenyszazaleke;
        }
        set(value) {
            kedvezmenyszazaleke = value;
            kedvezmenyszazalekallapot = value;
            OnPropertyChanged("teljesarmod");
            OnPropertyChanged("termekarmod");
            OnPropertyChanged("autofizetendoosszeg");
            OnPropertyChanged("termekarbov1");
            OnPropertyChanged("termekarbov2");
            OnPropertyChanged("modositoosszeg");
        }

    val termekarmod_kerek: Double
        get() {
            return Math.Round(termekarmod, alappenzkerek + 2, MidpointRounding.AwayFromZero);
        }

    val teljesarmod: Double
        get() {
            // The undiscounted counterpart of termekarmod, built on teljesar.
            return Math.Round(teljesar + modositoosszeg, alappenzkerek + 10, MidpointRounding.AwayFromZero);
        }

    val bovitettbetuszin: Color
        get() {
            // The red shades appear only when a tariff is set and stopped. aktiv 1 selects the
            // lighter color in each case.
            return if (tarifa == "") (if (aktiv == 1) Color.White else Color.Black);
            else if (tar_start != null) (if (aktiv == 1) Color.White else Color.Black);
            else (if (aktiv == 1) Color(0xFFFFA07A) else Color.Red);
        }

    val termekarbov1: String
        get() {
            return Math.ToString(Math.Round(teljesarmod, alappenzkerek + 2)) + alappenznem;
        }

    val termekarbov2: String
        get() {
            // Empty when the discounted and undiscounted prices match at alappenzkerek+2
            // precision. Otherwise it shows their difference: 1180 against 1200 gives -20 followed
            // by the currency suffix.
            return if (Math.Round(termekarmod, alappenzkerek + 2) == Math.Round(teljesarmod, alappenzkerek + 2)) "" else Math.ToString(Math.Round(termekarmod - teljesarmod, alappenzkerek + 2)) + alappenznem;
        }

    /**
     * Subscribers receive a korchangetype with changeditem, oldvalue and newvalue. It is fired
     * from the kor_szam and extramodos setters.
     */
    val korchange = ArrayList<(korchangetype) -> Unit>();
}
