/*
 * Reverses (stornos) a closed table order. It reads the order, its items, invoices, VAT rows,
 * payments, tips and VIP transactions, then writes mirror rows with fresh ids and negated amounts,
 * and cross-links each original row and its reversal through the storno id columns. Before
 * writing, vegrehajt may ask SabeeApp, a Teya card terminal, szamlazz.hu or a Prior cash register
 * to cancel or refund. insert and update only queue parameterized SQL in utasitasok, which is then
 * run in one local SQLite transaction or handed to adminiras. Id counters come from
 * globals.forgalommezok, are advanced locally, and are then saved to szinkron and back to the
 * counters.
 */
package hu.ixsavan.ixsavan

import android.database.sqlite.SQLiteDatabase

import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.vivovalasz

import java.io.IOException

/**
 * ablak is used for messages and invoice printing, asztalrendelesid is the order to reverse, and
 * szamlakid only labels the reopened order; helyi forces the local SQLite source even where a
 * server source exists.
 */
class szamlastornomunka(private val ablak:FruitForm, private val asztalrendelesid:Long, private val szamlakid:Long, private val helyi:Boolean=false) {

    /**
     * Set by vegrehajt from the data source type and read by insert and update. ujrafelutes forces
     * it to false because it always writes locally.
     */
    private var szerver:Boolean=false
    /**
     * vegrehajt adds the ugyfel_id of every VIP transaction it reverses here.
     */
    val vipugyfelek=HashSet<Long>()

    /**
     * One queued statement: SQL with ? placeholders and the positional values for them.
     */
    class utasitas(val sql:String, val parameterek:List<String?>)
    /**
     * Statements run in the order insert and update added them; ujrafelutes clears the list before
     * reusing it.
     */
    private val utasitasok=ArrayList<utasitas>()
    private val helyioszlopok=HashMap<String,Set<String>>()

    /**
     * A new source is opened on each call, so every caller closes it itself.
     */
    private fun forras():adatforras{ return if(helyi) sqliteforras(adatbazis.kapcsolat()) else adatforras.megnyit() }

    /**
     * Returns null when the order may be reversed, otherwise a message; a storno still waiting in
     * the adminirasvarakozo queue blocks a second attempt.
     */
    fun ellenoriz():String?{
        if (adminirasvarakozo.fuggo(asztalrendelesid)) return App.szava("A számla stornója mentésre vár, a szerver elérésekor mentődik.")
        val ds=forras()
        try {
            // Both queries run in one batch: e1[0] holds the workday status, e1[1] the count of
            // order or invoice rows that already carry a storno id.
            val e1=ds.kotegben{f->
                listOf(
                    f.query("SELECT munkanap.status FROM asztal_rendeles JOIN munkanap ON munkanapid = asztal_rendeles.munkanap_id WHERE asztalrendelesid = '${asztalrendelesid}'"),
                    f.query("SELECT COUNT(*) AS darab FROM asztal_rendeles LEFT JOIN rendeles_szamlak ON asztal_rendeles.asztalrendelesid = rendeles_szamlak.sz_asztal_rendeles_id WHERE asztalrendelesid = '${asztalrendelesid}' AND (astorno_id IS NOT NULL OR rendeles_szamlak.sstorno_id IS NOT NULL)")
                )
            }
            // Status 1 marks a closed workday; a missing row counts as 0, so it passes.
            if ((e1[0].firstOrNull()?.d("status")?:0.0).toInt()==1) return App.szava("Zárt munkanapos számla nem stornózható!")
            // No already-reversed rows means the storno is allowed.
            if ((e1[1].firstOrNull()?.d("darab")?:0.0).toInt()==0) return null
            return App.szava("")
        }
        finally{ ds.close() }
    }

    @Throws(IOException::class)
    fun vegrehajt(ujrafelut:Int):String?{
        // Without the in-memory id counters no new ids can be assigned, so nothing is attempted.
        val fm=globals.forgalommezok?:return App.szava("Hiba történt!")

        val DBL=adatbazis.kapcsolat()

        val ds=forras()
        // This choice decides for the rest of the run whether inserts keep every column and
        // whether updates set modo or adjust syncfel.
        szerver=ds is szerverforras
        val id=asztalrendelesid
        // Subquery of the invoice ids linked to this order, reused to fetch the invoices, their
        // VAT rows, payments and tips.
        val szamlakszuro="(SELECT x_rendeles_szamlak_id FROM asztal_rendeles_szamlak WHERE x_asztal_rendeles_id = '${id}')"
        // The eight result lists come back in this fixed order, and the index reads below depend
        // on it; the source is closed even if a query throws.
        val adatok:List<List<Map<String,String?>>> =try{ ds.kotegben{f->
            listOf(
                f.query("SELECT * FROM asztal_rendeles WHERE asztalrendelesid = '${id}'"),
                f.query("SELECT * FROM rendeles WHERE asztal_rendeles_id = '${id}' ORDER BY menu_id, menu_id = rendelesid DESC, rendelesid, rendelesido"),
                f.query("SELECT * FROM rendeles_szamlak WHERE szamlakid IN ${szamlakszuro} ORDER BY szamlakid"),
                f.query("SELECT * FROM rendeles_szamlak_afa WHERE szamla_afaszamlakid IN ${szamlakszuro} ORDER BY szamlakafaid"),
                f.query("SELECT * FROM rendeles_kifizetes WHERE szamlak_id IN ${szamlakszuro} ORDER BY rendkifid"),
                f.query("SELECT * FROM borravalo WHERE szamlak_id IN ${szamlakszuro} ORDER BY borravaloid"),
                f.query("SELECT * FROM vip_tranzakcio WHERE asztalrendeles_id = '${id}' AND osszeg IS NOT NULL ORDER BY tranzakcioid"),
                f.query("SELECT fizetoeszkozid FROM fizetoeszkoz WHERE fpatkuld = 1")
            )
        } } finally{ ds.close() }
        val asztalrendeles=adatok[0]; val rendelesek=adatok[1]; val szamlak=adatok[2]; val afak=adatok[3]; val kifizetesek=adatok[4]
        // Ids of payment methods flagged fpatkuld = 1; together with penznem 1 they select which
        // payments and tips go into the Teya refund.
        val borravalok=adatok[5]; val viptranzakciok=adatok[6]; val fpatkuldok=adatok[7].map{ it.d("fizetoeszkozid") }.toSet()
        // An order that no longer exists needs no storno and gets no message.
        if (asztalrendeles.isEmpty()) return null
        // A filled astorno_id means this order is itself a reversal or already reversed, so it is
        // refused.
        if (asztalrendeles.any{ (it["astorno_id"]?:"")!="" }){
            return App.szava("")
        }
        // Records that an external refund or cancel already happened; it later decides whether a
        // server failure aborts or is queued.
        var periferiavolt=false
        val roomnumber=szamlak.firstOrNull { it.s("roomnumber")!="" }?.s("roomnumber")?:""
        val b=App.beallitasok
        if (roomnumber!=""&&b!=null&&b.ertek("previologin")!="") return App.szava("A Previo stornó Androidon még nincs kész.")
        if (roomnumber!=""&&b!=null&&b.ertek("sabeekey")!=""){
            // Only items not already reversed count: storno_id empty or 0.
            val elo = rendelesek.filter { !(it.s("storno_id")!="" && it.d("storno_id") != 0.0)  }
            val tetelek=ArrayList<Pair<Long,Double>>()
            for (r in elo){
                val menu=r.s("menu_id")
                // The menu header row (menu_id equal to its own rendelesid) is skipped, and
                // components take the header's quantity, e.g. a header with termek_db 2 makes each
                // of its components count as 2.
                if (menu!=""&& menu==r.s("rendelesid")) continue
                val termek = if (menu=="") r.d("termek_db") else elo.firstOrNull{ it.s("rendelesid")==menu }?.d("termek_db") ?: r.d("termek_db")
                tetelek.add(Pair(r.d("").toLong(),termek))
            }
            val szervizafak=(afak.filter { it.d("")!=0.0 }.map{it.d("")}.distinct())
            val hiba=sabeeapp.storno(b,roomnumber,tetelek,szervizafak)
            // A SabeeApp failure only shows a warning; the local storno still goes ahead.
            if (hiba!=null){
                App.uzenet(ablak,"Sikertelen SabeeApp storno! Kérlek ellenőrizd a tételeket a SabeeApp oldalán! ${if (hiba!="") " "+hiba else ""}",null)
            }
            periferiavolt=true
        }

        var teyatranszam:String?=null
        // The Teya invoice is the first one whose two transaction numbers both start with TEYA.
        val teyaszamla=szamlak.firstOrNull{ it.s("fp_tranzakcioszam").startsWith("TEYA")&&it.s("hp_tranzakcioszam").startsWith("TEYA") }
        if (App.beallitasok?.pos_csatlakoztatva==true&&teyaszamla!=null){
            // Refund amount, e.g. a 3000 payment in penznem 1 plus a 1500 payment in an unflagged
            // method gives 3000; tips are summed with the same filter.
            val kifizetes=kifizetesek.filter{ it.d("penznem")==1.0||fpatkuldok.contains(it.d("penznem")) }.sumOf{ it.d("rendkifiz_osszeg") }
            val borravalo=borravalok.filter{ it.d("penznem")==1.0||fpatkuldok.contains(it.d("penznem")) }.sumOf{ it.d("borravalo_osszeg") }
            if (kifizetes+borravalo>0){
                teyatranszam=fizetesmodok.teyastorno(ablak,DBL,teyaszamla.s("hp_tranzakcioszam").removePrefix("TEYA"),kifizetes,borravalo)
                // If the terminal refund fails, nothing is written and an empty string is
                // returned.
                if (teyatranszam==null) return ""
                periferiavolt=true
            }
        }

        var stornotranszam:String?=null
        val penztartipus=App.beallitasok?.ertek("penztartipus")?:""
        // Prefers the first invoice with a Prior transaction number, otherwise the first invoice.
        val elsoszamla=szamlak.firstOrNull{ it.s("prior_tranzakcioszam")!="" }?:szamlak.firstOrNull()
        val szamlazzszamla=szamlak.firstOrNull{ it.s("prior_tranzakcioszam").startsWith("") }
        if (szamlazzszamla!=null){
            // Any result other than 1 is only logged; the storno still proceeds.
            if (szamlazz.szamlazzhustorno(szamlazzszamla.s("prior_tranzakcioszam").removePrefix(""),szamlazzszamla.s("datum").take(10))!=1){
                globals.hiba("szamlazzhustorno sikertelen: ${szamlazz.hiba}")
            }
            periferiavolt=true
        }
        else if (elsoszamla!=null){
            if (App.beallitasok?.ertek("vonalkodpenztarport")?:""!=""&&setOf("3","6","11","14").contains(penztartipus)){
                val vonal=elsoszamla.s("prior_tranzakcioszam")
                // Keeps only the digits of the first ten characters, so a yyyy-mm-dd date becomes
                // eight digits.
                val szamladatum=elsoszamla.s("datum").take(10).filter{ it.isDigit() }

                // priorcashkozos.priortranbont derives the Prior transaction number and date that
                // the storno call receives.
                val (priortran,datum)=priorcashkozos.priortranbont(vonal,szamladatum)
                val az=elsoszamla.s("").toLongOrNull()?:App.gepid

                // Outside local mode, a Prior receipt issued on another terminal must be cancelled
                // there, and the message names that terminal's id.
                if (!helyi&&App.gepid!=az) return "${App.szava("")} $az${App.szava(". terminálon stornózható")}"

                // Counts slashes, e.g. "A/1/2" gives 2.
                val perjelszam=priortran.length-priortran.replace("/","").length
                // POSI_ numbers are never sent to the register, and in local mode the number needs
                // at least two slashes.
                if (priortran!=""&&datum!=""&&(!priortran.startsWith("POSI_")&&(!helyi||perjelszam>1))){
                    var fizvalassz:vivovalasz?=null
                    val v=if (penztartipus=="14") epriorcash.storno(priortran,datum,fizvalassz,rendelesek.size) else priorcash.storno(priortran,datum,fizvalassz,rendelesek.size)
                    // siker 1 is success and its transaction number goes onto the reversal
                    // invoice; in local mode siker 2 is tolerated and the storno continues without
                    // one; anything else aborts.
                    if (v.siker==1){
                        stornotranszam=v.transzam
                        periferiavolt=true
                    }
                    else if (!helyi||v.siker!=2){
                        return ""
                    }
                }
            }
        }

        // Working copies of the id counters; each new row takes the next value, and the counters
        // are saved only once all statements are built.
        var maxasztalrendelesid=fm.asztal_rendeles
        var maxrendelesid=fm.rendeles
        var maxszamlakid=fm.rendeles_szamlak
        var maxasztrend=fm.asztal_rendeles_szamlak
        var maxszlaafaid=fm.rendeles_szamlak_afa
        var maxrendkif=fm.rendeles_kifizetes
        var maxbor=fm.borravalo

        val most=globals.curtime()

        // Every copied order row gets this single new id.
        val stornoasztal=++maxasztalrendelesid
        for (sor in asztalrendeles){
            val uj=sor.toMutableMap()
            uj["asztalrendelesid"]=stornoasztal.toString()
            uj["elonyugta_nyomdb"]=null
            // Totals are negated through neg, which leaves values that do not parse unchanged.
            for(m in listOf("zaras_osszeg","zaras_borravalo","zaras_kedvezmeny","zaras_szervizdij")){ uj[m]=neg(sor[m]) }
            uj["gep_id"]=App.gepid.toString()
            uj["rendeles_user_id"]=globals.userid.toString()
            // The reversal points back to the original here, and the update below points the
            // original at the reversal.
            uj["astorno_id"]=id.toString()
            insert("asztal_rendeles",uj)
        }

        update("asztal_rendeles","astorno_id",stornoasztal.toString(),"asztalrendelesid",id.toString())

        // Maps old item ids to new ones so rkapcsid links can be rewritten; a link to an item not
        // yet copied finds no entry and becomes null.
        val rendelesparok=HashMap<String,Long>()
        var aktmenuid:Long?=null
        for (sor in rendelesek){
            ++maxrendelesid
            // Relies on the query order, which puts each menu header before its components;
            // aktmenuid carries the header's new id to the rows that follow.
            if (sor["menu_id"]==null) aktmenuid=null
            else if (sor["menu_id"]==sor["rendelesid"]) aktmenuid=maxrendelesid
            sor["rendelesid"]?.let{ rendelesparok[it]=maxrendelesid }
            val uj=sor.toMutableMap()
            uj["rendelesid"]=maxrendelesid.toString()
            uj["asztal_rendeles_id"]=stornoasztal.toString()
            uj["termek_db"]=neg(sor["termek_db"])
            uj["fizetett_ar"]=neg(sor["fizetett_ar"])
            uj["gep_id"]=App.gepid.toString()
            uj["menu_id"]=aktmenuid?.toString()
            uj["user_id"]=globals.userid.toString()
            uj["rkapcsid"]=sor["rkapcsid"]?.let{ rendelesparok[it]?.toString() }
            insert("rendeles",uj)
        }

        // Old invoice id to new invoice id, used later to attach reversed payments and tips.
        val szamlaparok=HashMap<String,Long>()
        val stornoszamlak=ArrayList<Long>()
        for (sor in szamlak){
            ++maxszamlakid
            val eredeti=sor.s("szamlakid")
            szamlaparok[eredeti]=maxszamlakid
            stornoszamlak.add(maxszamlakid)
            val uj=sor.toMutableMap()
            uj["szamlakid"]=maxszamlakid.toString()
            uj["sz_asztal_rendeles_id"]=stornoasztal.toString()
            uj[""]=if (sor[""]?.toDoubleOrNull()==10.0) "10" else null
            uj["szamla_vegosszeg"]=neg(sor["szamla_vegosszeg"])
            uj["szamla_kerekites"]=neg(sor["szamla_kerekites"])
            uj["gep_id"]=App.gepid.toString()
            uj["user_id"]=globals.userid.toString()
            uj["datum"]=most
            uj["helyszin_id"]=App.helyszin.toString()
            // Only the reversal of the Teya invoice carries the terminal refund number, and only
            // the Prior invoice's reversal carries the register storno number.
            uj["fp_tranzakcioszam"]=if (eredeti==teyaszamla?.s("szamlakid")) teyatranszam else null
            val priorszamladatum=elsoszamla?.s("szamlakid")
            uj["prior_tranzakcioszam"]=if (eredeti==priorszamladatum) stornotranszam else null
            uj["sstorno_id"]=eredeti
            // Text snapshots are negated in place: fields 2–4 of the VAT breakdown and field 1 of
            // the table split; an empty table split becomes null.
            if (sor.containsKey("nyomtatkep")) uj["nyomtatkep"]=nyomtatkepneg(sor.s("nyomtatkep"))
            if (sor.containsKey("afabontas")) uj["afabontas"]=mezoneg(sor.s("afabontas"),'~', setOf(2,3,4))
            if (sor.containsKey("asztalbontas")) uj["asztalbontas"]=sor.s("asztalbontas").replace("\r","").let{ if (it=="") null else mezoneg(it,'~',setOf(1)) }
            if (sor.containsKey("vegossz")) uj["vegossz"]=vegosszneg(sor.s("vegossz"))
            insert("rendeles_szamlak",uj)
            // The original invoice gets the id of its reversal in sstorno_id.
            update("rendeles_szamlak","sstorno_id",maxszamlakid.toString(),"szamlakid",eredeti)

            // Links the reversal invoice to the reversal order, as the fetch subquery expects.
            insert("asztal_rendeles_szamlak",linkedMapOf("asztrend_szamlak" to (++maxasztrend).toString(),"x_asztal_rendeles_id" to stornoasztal.toString(),"x_rendeles_szamlak_id" to maxszamlakid.toString()))

            // Each VAT row of this invoice is copied with a negated amount onto the new invoice
            // and order.
            for (a in afak.filter{ it.s("szamla_afaszamlakid")==eredeti }){
                ++maxszlaafaid
                val ua=a.toMutableMap()
                ua["szamlakafaid"]=maxszlaafaid.toString()
                ua["szamla_afaasztalrendelesid"]=stornoasztal.toString()
                ua["szamla_afaszamlakid"]=maxszamlakid.toString()
                ua["szamla_afa_osszeg"]=neg(a["szamla_afa_osszeg"])
                insert("rendeles_szamlak_afa",ua)
            }
        }

        // Runs after every invoice is in szamlaparok, so each payment finds its new invoice id.
        for (sor in szamlak){
            for (k in kifizetesek.filter{ it.s("szamlak_id")==sor.s("szamlakid") }){
                ++maxrendkif
                val uj=k.toMutableMap()
                uj["rendkifid"]=maxrendkif.toString()
                uj["asztal_rendeles_id"]=stornoasztal.toString()
                uj["szamlak_id"]=szamlaparok[sor.s("szamlakid")].toString()
                // rstorno_id links both ways: the copy names the original, and the update below
                // names the copy.
                uj["rstorno_id"]=k["rendkifid"]
                uj["rendkifiz_osszeg"]=neg(k["rendkifiz_osszeg"])
                uj["gep_id"]=App.gepid.toString()
                uj["user_id"]=globals.userid.toString()
                uj["rendeles_kifizetes_datum"]=most
                insert("rendeles_kifizetes",uj)
                update("rendeles_kifizetes","rstorno_id",maxrendkif.toString(),"rendkifid",k.s("rendkifid"))
            }
        }
        for (sor in szamlak){
            for (b in borravalok.filter{ it.s("szamlak_id")==sor.s("szamlakid") }){
                ++maxbor
                val uj=b.toMutableMap()
                uj["borravaloid"]=maxbor.toString()
                uj["asztal_rendeles_id"]=stornoasztal.toString()
                uj["szamlak_id"]=szamlaparok[sor.s("szamlakid")].toString()
                uj["bstorno_id"]=b["borravaloid"]
                uj["borravalo_osszeg"]=neg(b["borravalo_osszeg"])
                uj["gep_id"]=App.gepid.toString()
                uj["user_id"]=globals.userid.toString()
                insert("borravalo",uj)
                update("borravalo","bstorno_id",maxbor.toString(),"borravaloid",b.s("borravaloid"))
            }
        }

        // Saves the final counters so later ids continue after the ones used here.
        val szamlalok="UPDATE szinkron SET asztal_rendeles = '$maxasztalrendelesid', rendeles = '$maxrendelesid', rendeles_szamlak = '$maxszamlakid', asztal_rendeles_szamlak = '$maxasztrend', rendeles_szamlak_afa = '$maxszlaafaid', rendeles_kifizetes = '$maxrendkif', borravalo = '$maxbor'"

        var uzenet:String?=null
        // Locally, all queued statements and the counter update commit together; a throw rolls
        // everything back before the counters in memory change.
        if (!szerver){
            DBL.beginTransaction()
            try{
                for (u in utasitasok) DBL.execSQL(u.sql,u.parameterek.toTypedArray())
                DBL.execSQL(szamlalok)
                DBL.setTransactionSuccessful()
            }
            finally{ DBL.endTransaction() }
        }
        else DBL.execSQL(szamlalok)
        // In server mode these are stored before the send, so the ids count as used even if
        // sending fails.
        fm.asztal_rendeles=maxasztalrendelesid
        fm.rendeles=maxrendelesid
        fm.rendeles_szamlak=maxszamlakid
        fm.asztal_rendeles_szamlak=maxasztrend
        fm.rendeles_szamlak_afa=maxszlaafaid
        fm.rendeles_kifizetes=maxrendkif
        fm.borravalo=maxbor

        if (szerver){
            try{
                adminiras.kuld(utasitasok)
            }
            catch(ex:Exception){
                globals.hiba("szamlastorno adminiras: ${ex.message}${globals.stacktrace(ex)}")
                // With no external refund, a server failure aborts; after a refund the statements
                // are saved in adminirasvarakozo, which also makes ellenoriz block a repeat.
                if (!periferiavolt) return "${App.szava("A szerver nem érhető el, a számla nincs stornózva.")}\n${ex.message?:""}"
                adminirasvarakozo.ment(asztalrendelesid,utasitasok)
                uzenet=App.szava("A visszatérítés megtörtént, a stornó a szerver elérésekor mentődik.")
            }
        }

        // Each VIP transaction is reversed with a negated amount against the reversal order
        // through the local connection.
        for (v in viptranzakciok){
            val t=tranzakcioinserttype()
            t.ugyfel_id=v.d("ugyfel_id").toLong()
            vipugyfelek.add(t.ugyfel_id)
            t.asztalrendeles_id=stornoasztal
            t.osszeg=-1*v.d("osszeg")
            t.vt_penznem=v.d("vt_penznem").toLong()
            t.tranzakcio_tipus=v.d("tranzakcio_tipus").toInt()
            App.tranzakcioinsert(t,DBL)
        }

        // Mode 2 also reopens the same items on a new, unpaid order.
        if (ujrafelut==2) ujrafelutes(DBL,asztalrendeles,rendelesek)
        // Clears the remembered last order id if it was the one just reversed.
        if (termekfelutes.megmaradtutolsoasztalrendelesid==id) termekfelutes.megmaradtutolsoasztalrendelesid=-1

        // Prints every reversal invoice; a print error is logged and does not stop the rest.
        for (sz in stornoszamlak) try{ ablak.szamlanyomtatass("",sz,stornoasztal,0,null) } catch(ex:Exception){ globals.hiba("${ex.message}${globals.stacktrace(ex)}") }
        return uzenet
    }

    /**
     * Copies the order and its items onto a new open order, keeping quantities but clearing
     * payment, closing and storno fields. It must run after vegrehajt has saved its counters, or
     * the new ids would clash.
     */
    private fun ujrafelutes(DBL:SQLiteDatabase, asztalrendeles:List<Map<String,String?>>, rendelesek:List<Map<String,String?>>){
        val fm=globals.forgalommezok?:return
        utasitasok.clear()
        szerver=false
        var maxasztalrendelesid=fm.asztal_rendeles
        var maxrendelesid=fm.rendeles

        val ujasztal=++maxasztalrendelesid
        for (sor in asztalrendeles){
            val uj=sor.toMutableMap()
            uj["helyszin_id"]=App.helyszin.toString()
            uj["asztalrendelesid"]=ujasztal.toString()
            // Closing totals, status, storno link and end time are cleared so the copy counts as
            // an open order.
            for (m in listOf("elonyugta_nyomdb","zaras_osszeg","zaras_borravalo","zaras_kedvezmeny","","status","","astorno_id","vegeido","invoiced")){ uj[m]=null }
            uj["gep_id"]=App.gepid.toString()
            uj[""]=App.ekezetconvert_vissza(App.szava("Stornó")+szamlakid)
            uj[""]=globals.curtime()
            uj["rendeles_user_id"]=globals.userid.toString()
            insert("asztal_rendeles",uj)
        }

        val rendelesparok=HashMap<String,Long>()
        var aktmenuid:Long?=null
        for (sor in rendelesek){
            ++maxrendelesid
            sor["rendelesid"]?.let{ rendelesparok[it]=maxrendelesid }
            if (sor["menu_id"]==null) aktmenuid=null
            else if (sor["menu_id"]==sor["rendelesid"]) aktmenuid=maxrendelesid
            val uj=sor.toMutableMap()
            uj["rendelesid"]=maxrendelesid.toString()
            uj["asztal_rendeles_id"]=ujasztal.toString()
            uj["fizetve"]=null
            uj["fizetett_ar"]=null
            uj["gep_id"]=App.gepid.toString()
            uj["user_id"]=globals.userid.toString()
            uj["menu_id"]=aktmenuid?.toString()
            uj["rkapcsid"]=sor["rkapcsid"]?.let{ rendelesparok[it]?.toString() }
            insert("rendeles",uj)
        }

        // Only the order and item counters change here, in their own local transaction.
        DBL.beginTransaction()
        try{
            for (u in utasitasok) DBL.execSQL(u.sql,u.parameterek.toTypedArray())
            DBL.execSQL("UPDATE szinkron SET asztal_rendeles = '${maxasztalrendelesid}', rendeles = '${maxrendelesid}'")
            DBL.setTransactionSuccessful()
        }
        finally{ DBL.endTransaction() }
        fm.asztal_rendeles=maxasztalrendelesid
        fm.rendeles=maxrendelesid
    }

    /**
     * Queues an INSERT with one ? per kept column. The modo and sync columns are always dropped,
     * and locally so are keys the table lacks.
     */
    private fun insert(tabla:String, sor:Map<String,String?>){
        val helyi=if (szerver) null else helyioszlopok.getOrPut(tabla){
            val o=HashSet<String>()
            adatbazis.kapcsolat().rawQuery("PRAGMA table_info(${tabla})",null).use{ c-> while (c.moveToNext()) o.add(c.getString(1)) }
            o
        }
        val oszlopok=sor.keys.filter{ it!="modo"&&it!="syncfel"&&it!="syncido"&&it!=""&&(helyi==null||helyi.contains(it)) }
        val s="INSERT INTO $tabla (${oszlopok.joinToString(", ")}) VALUES (${oszlopok.joinToString(", "){ "?" }})"
        val list=oszlopok.map{ sor[it] }
        utasitasok.add(utasitas(s,list))
    }

    /**
     * Server updates also set modo to this terminal's id. Local updates move syncfel 1 to 2 and 3
     * to 4 and keep 2, 4 and NULL; any other value becomes NULL, since the CASE has no ELSE.
     */
    private fun update(tabla:String, mezo:String, ertek:String, idmezo:String, id:String){
        if (szerver){
            utasitasok.add(utasitas("UPDATE $tabla SET modo = ?, $mezo = ? WHERE $idmezo = ?",listOf(App.gepid.toString(),ertek,id)))
        }
        else{
            utasitasok.add(utasitas("UPDATE $tabla SET syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel IS NULL THEN NULL WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END, $mezo = ? WHERE $idmezo = ?",listOf(ertek,id)))
        }
    }

    companion object{
        /**
         * Accepts a comma decimal, e.g. " 12,5 " gives 12.5; text that does not parse gives null.
         */
        private fun szam(s:String)=s.trim().replace(',','.').toDoubleOrNull()

        /**
         * E.g. "1500" becomes -1500 formatted by Math.ToString; null or non-numeric input is
         * returned as given.
         */
        fun neg(s:String?):String?{
            val d=s?.let{ szam(it) }
            return d?.let{ Math.ToString(-it) } ?: s
        }

        /**
         * Splits each line on elvalaszto and negates only numeric fields whose index is in mezok,
         * e.g. "A~x~100~27" with {2,3} gives 100 and 27 negated.
         */
        fun mezoneg(szoveg:String, elvalaszto:Char, mezok:Set<Int>):String{
            val sb=StringBuilder()
            for (sor in szoveg.replace("\r","").split(*charArrayOf())){
                if (sb.isNotEmpty()) sb.append("\r\n")
                val m=sor.split(elvalaszto).toMutableList()
                for (z in m.indices){
                    if (!mezok.contains(z)) continue
                    szam(m[z])?.let{ m[z]=Math.ToString(-it) }
                }
                sb.append(m.joinToString(elvalaszto.toString()))
            }
            return sb.toString()
        }

        /**
         * Negates field 1 when it is filled, otherwise field 3, and joins the fields again with
         * "~".
         */
        fun nyomtatkepneg(szoveg:String):String{
            val sb=StringBuilder()
            for (sor in szoveg.replace("\r","").split(*charArrayOf())){
                if (sb.isNotEmpty()) sb.append("\r\n")
                val m=sor.split(*charArrayOf()).toMutableList()
                if (m.size>1&&m[1]!=""){ szam(m[1].replace(""                ,""))?.let{ m[1]=Math.ToString(-it)+"" } }
                if (m.size>3&&m[3]!=""&&m[1]==""){ szam(m[3])?.let{ m[3]=Math.ToString(-it) } }
                sb.append(m.joinToString("~"))
            }
            return sb.toString()
        }

        /**
         * Negates only the first field. When it holds the base currency, spaces and the currency
         * are stripped before parsing and App.alappenznem is appended again; the fields are then
         * joined with "|".
         */
        fun vegosszneg(szoveg:String):String{
            val sb=StringBuilder()
            val alappenznem=App.alappenznem.replace(" ","")
            for (sor in szoveg.replace("\r","").split(*charArrayOf())){
                if (sb.isNotEmpty()) sb.append("\r\n")
                val m=sor.split(*charArrayOf()).toMutableList()
                val t=m[0]
                if (t.indexOf('(')!=-1&&t.indexOf("")!=-1){ szam(t.replace("(","").replace(")","").replace(""                ,""))?.let{ m[0]="("+Math.ToString(-it)+"" } }
                else if (alappenznem!=""&&t.indexOf(alappenznem)!=-1){ szam(t.replace(" ","").replace(alappenznem,""))?.let{ m[0]=Math.ToString(-it)+App.alappenznem } }
                else szam(t)?.let{ m[0]=Math.ToString(-it) }
                sb.append(m.joinToString("|"))
            }
            return sb.toString()
        }
    }
}
