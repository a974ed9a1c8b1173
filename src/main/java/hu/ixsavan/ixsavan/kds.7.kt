package hu.ixsavan.ixsavan

import android.app.Activity
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class kds : FruitForm() {

    companion object {
        // hány lap kell, ha egy lapon oszl*2 elem fér el
        fun maxoldalszamol(db: Int, oszl: Int): Int
            = if (oszl<=0) 1 else (if (db % (oszl*2)==0) db/(oszl*2) else db/(oszl*2)+1)

        fun megnyit(ablak: Activity) {
            val k=App.kdsform
            // A fresh start is used when no live instance is held in App.kdsform or it is
            // finishing or destroyed; otherwise REORDER_TO_FRONT brings the existing one forward
            // instead of stacking a second copy.
            if ((k==null) || k.isFinishing || k.isDestroyed) ablak.startActivity(Intent(ablak,kds::class.java))
            else ablak.startActivity(Intent(ablak,kds::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }
    }

    @Composable
    private fun felsosav(){
        Box(modifier=Modifier.fillMaxWidth().padding(horizontal=5.dp).height(66.dp)
            .clip(RoundedCornerShape(topStart=0.dp,topEnd=0.dp,bottomStart=5.dp,bottomEnd=5.dp))
            .background(fruitszin.menuszurke),contentAlignment=Alignment.TopStart)
        {
            Text(idom,modifier=Modifier.padding(start=5.dp),fontSize=12.sp,fontWeight=FontWeight.Bold,color=Color.Black)
            Row(modifier=Modifier.fillMaxSize(),horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.Top) {
                // The logo's state depends on utolsoonline being positive; tapping it opens the
                // logout window.
                fruitlogo(utolsoonline>0,{ setLogoutablak(true) })
                Spacer(modifier=Modifier.weight(1f))
                Box(modifier=Modifier.padding(top=felsosav.gombteto)){
                    FeketeGomb(App.szava("Összesítés"),true,150,40,selected=kdsosszegzesaktiv,onClick={ kdsosszegzes_Click() })
                }
                Spacer(Modifier.width(10.dp))
                Box(modifier=Modifier.padding(top=felsosav.gombteto)){
                    FeketeGomb(App.szava("Vissza"),true,150,40,onClick={ vissza_Click() })
                }
                Spacer(Modifier.width(5.dp))
            }
            // This row is aligned to the top centre of the Box, so the pager and title sit over
            // the buttons row regardless of its contents.
            Row(modifier=Modifier.align(Alignment.TopCenter).padding(top=10.dp).height(50.dp),
                horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.CenterVertically) {
                lapozo(true,balralathato,balraszam,{ kds_balra_Click(true) })
                Text(App.szava("KDS"),fontSize=22.sp,fontWeight= FontWeight.Bold,color=fruitszin.sotetszurke,modifier=Modifier.padding(horizontal=10.dp))
                // Both arrows call kds_balra_Click; the Boolean selects the direction, true for
                // left and false for right.
                lapozo(false,jobbralathato,jobbraszam,{ kds_balra_Click(false) })
            }
        }
    }

}
