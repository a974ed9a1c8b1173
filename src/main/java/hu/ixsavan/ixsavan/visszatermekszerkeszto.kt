/*
 * Keeps an editable list of countdown products, each with a maximum count, and draws it as a list
 * above a numeric count field. feltolt loads the rows, valaszt selects one and copies its count
 * into the field, and darab_valt, novel and elozonaphoz change counts. The selected index kijelolt
 * and the field text darabmezo are Compose state that all of these methods share, so each change
 * keeps the field in step with the selected row.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class visszatermekszerkeszto {
    val lista = mutableStateListOf<visszatermektype>()
    /**
     * -1 means no row is selected, and then the count field is disabled.
     */
    var kijelolt by mutableStateOf(-1)
    var darabmezo by mutableStateOf("")

    fun feltolt(napidarab:Boolean){
        try{
            lista.clear()
            kijelolt=-1
            darabmezo=""

            // Reads only products with visszaszamlalos = 1 and a null inaktiv; a null count is
            // read as 0.
            adatbazis.ExecuteReader(adatbazis.kapcsolat(),"SELECT termekid, nev, IFNULL(visszaszamlalosdarab, 0) as visszaszamlalosdarab FROM termek  WHERE IFNULL(termek.visszaszamlalos, 0) = 1 AND inaktiv IS NULL ORDER BY leiras").use {c->
                while(c.moveToNext()) {
                    val id = globals.ertekl(c,"termekid")
                    // unless napidarab is set, the stored return count overrides the product default
                    lista.add(visszatermektype(id, App.ekezetconvert(adatbazis.mezo(c, "nev")), (adatbazis.mezo(c,"visszaszamlalosdarab").toDoubleOrNull()?.toInt() ?: 0).let { if(napidarab) it else termekvisszasync.termekvissza[id] ?: it }))
                }
            }
        }catch (e:Exception){
            // On failure, any rows added before the error stay in the list.
            globals.hiba(e.message+globals.stacktrace(e))
        }
    }

    fun valaszt(i:Int){
        kijelolt=i
        // An out-of-range index, including -1, gives null and empties the field.
        darabmezo=lista.getOrNull(kijelolt)?.maxdarab?.toString() ?: ""
    }

    fun novel(v:visszatermektype,mennyi:Int){
        v.maxdarab += mennyi
        if(lista.getOrNull(kijelolt)==v) darabmezo = v.maxdarab.toString()
    }

    fun darab_valt(s:String){
        darabmezo=s

        // Text such as "12a" stays in the field but leaves maxdarab unchanged, while " 7 " sets it
        // to 7.
        val i=s.trim().toIntOrNull()

        if(i!=null) {
            lista.getOrNull(kijelolt)?.maxdarab = i
        }
    }

    fun elozonaphoz(elozoek:List<termekvisszasync.termekvisszatype>){
        // Only positive amounts are added, to every row with the same termekid; for example, a
        // count of 3 plus 2 becomes 5.
        for (e in elozoek.filter { it.termekvisszadarab>0 })
            lista.filter { it.termekid==e.termekid }.forEach{ it.maxdarab+=e.termekvisszadarab}

        lista.getOrNull(kijelolt)?.also {
            darabmezo=it.maxdarab.toString()
        }
    }

    @Composable
    fun felulet(modifier:Modifier) {
        Column(modifier) {
            LazyColumn(Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(5.dp)).background(Color.White).padding(10.dp)) {
                // Each item gets the list and this editor and is drawn by its index.
                itemsIndexed(lista) { index, _ -> with(VisszatermekszerkeszetItemContent(lista, this@visszatermekszerkeszto)) { invoke(index) } }
            }
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(App.szava("Darab szám:"), Modifier.width(150.dp), Color(0xFF333333), 16.sp, fontWeight = FontWeight.Bold)
                // The field is editable only while a row is selected.
                bevitelimezo("", darabmezo, Modifier.weight(1f), KeyboardType.Number, kijelolt != -1, false, null, TextAlign.Start, mezo_valt = ::darab_valt)
            }
        }
    }
}
