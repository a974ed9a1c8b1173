/*
 * Builds a Compose payment keypad hosted in a ComposeView. Three rows of digits and a fourth row
 * of ".", "0" and an optional "ÉRT" key all go through gombklikk. When borravalogomblathato is
 * set, each row also gets an osszeggomb. An osszeggomb rounds the amount held in fizetosszeg to
 * one of its own multiples, writes it back through setFizetosszeg and then calls visszajaro.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.ixsavan.App.Companion.szava

// Foreign part of the payment screen, left out of the build: a dependency-injected order screen,
// a ComposeView host and a second keypad with quick-note buttons (gombklikk, osszeggomb). The real
// screen (felulet, billentyuzet, racsgomb) stands in fizetes.kt.
class fizetes {
private val f=I.inject<termekfelutes>(); var szamlaadat=szamlaadat()
 /**
  * App.app must be set before this class is built; the !! throws otherwise.
  */
 val cview = ComposeView(App.app!!).apply {
            setContent {
				felulet()
            }
        }


@Composable private fun billentyuzet() {
Column(Modifier.fillMaxSize()){
Row(Modifier.fillMaxWidth().height(wminsh(92.dp,92)),horizontalArrangement=Arrangement.SpaceEvenly){

FeketeGomb("7",true,116,90,onClick={gombklikk("7")})

FeketeGomb("8",true,116,90,onClick={gombklikk("8")})

FeketeGomb("9",true,116,90,onClick={gombklikk("9")})

if(borravalogomblathato){
osszeggomb(1000,nagyfizetenabled)
}
}
Spacer(Modifier.height(10.dp))
Row(Modifier.fillMaxWidth().height(wminsh(92.dp,92)),horizontalArrangement=Arrangement.SpaceEvenly){

FeketeGomb("4",true,116,90,onClick={gombklikk("4")})

FeketeGomb("5",true,116,90,onClick={gombklikk("5")})

FeketeGomb("6",true,116,90,onClick={gombklikk("6")})

if(borravalogomblathato){
osszeggomb(2000,nagyfizetenabled)
}
}
Spacer(Modifier.height(10.dp))
Row(Modifier.fillMaxWidth().height(wminsh(92.dp,92)),horizontalArrangement=Arrangement.SpaceEvenly){

FeketeGomb("1",true,116,90,onClick={gombklikk("1")})

FeketeGomb("2",true,116,90,onClick={gombklikk("2")})

FeketeGomb("3",true,116,90,onClick={gombklikk("3")})

if(borravalogomblathato){
osszeggomb(5000,nagyfizetenabled)
}
}
Spacer(Modifier.height(10.dp))
Row(Modifier.fillMaxWidth().height(wminsh(92.dp,92)),horizontalArrangement=Arrangement.SpaceEvenly){

FeketeGomb(".",true,116,90,onClick={gombklikk(".")})

FeketeGomb("0",true,116,90,onClick={gombklikk("0")})
// When elvborlathato is true, the third slot of this row stays empty and no "ÉRT" key is shown.
if(elvborlathato){

}else{
// This key sends "-1" to gombklikk instead of a digit string.
FeketeGomb("ÉRT",true,116,90,onClick={gombklikk("-1")})	
}

if(borravalogomblathato){
osszeggomb(10000,nagyfizetenabled)
}
}
}
}

// Button that sets the amount to a multiple of osszeg
@Composable private fun osszeggomb(osszeg:Int,en:Boolean){
// The button is enabled only when visszajaroaktiv is false, or when szamitlassu of the current
// text is above zero; como is never read.
fun gombklik2(como:Int):Boolean{
var i=false
if(visszajaroaktiv){
if(szamitlassu(szovegbol(fizetosszeg))<=0){
i=false
}else{
i=true
}
}else{
i=true
}
return i
}
// Adds osszeg before dividing, so with 2500 and osszeg 1000: gjt 3500, egy 3, result 4000.
fun felzart():Int{
var gjt=szamboleszt(szovegbol(fizetosszeg))+osszeg
var egy=(gjt/osszeg);
var ki=(egy+1)*osszeg
return ki
}
// Same steps as felzart without the +1, so 2500 with osszeg 1000 gives 3000.
fun alzart():Int{
var gjt=szamboleszt(szovegbol(fizetosszeg))+osszeg
var egy=(gjt/osszeg);
var ki=(egy)*osszeg
return ki
}
FeketeGomb(if(osszeg < 1000) szava("%d0",(osszeg / 100)) else szava("%1 ezres", (osszeg / 1000)),en&&gombklik2(osszeg),116,90,onClick={
var ki=0
var szm1=szamboleszt(szovegbol(fizetosszeg))
if((!visszajaroaktiv)&&szovegbol(fizetosszeg).isEmpty()){
// With no amount entered and visszajaroaktiv false, the amount becomes the button's face value.
ki=osszeg
}else{
// If szamitlassu gives zero for the text joined with either candidate, the lower candidate wins.
if((szamitlassu(szovegbol(fizetosszeg)+felzart().toString())==0)||(szamitlassu(szovegbol(fizetosszeg)+alzart().toString())==0)){
	ki=alzart()
}else{
	if(visszajaroaktiv){
	// Adding 3000 makes sure a press that lands on the current amount still changes it.
	ki=alzart();if(ki==szm1)ki+=3000
	}else{
	ki=felzart();if(ki==szm1)ki+=3000
	}
}
}
setFizetosszeg(szamtolszoveg(ki))
visszajaro()
})
}
}
