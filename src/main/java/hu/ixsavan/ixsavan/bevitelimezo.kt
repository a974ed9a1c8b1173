/*
 * Shared Compose input widgets: a bordered text field with an optional header, placeholder and
 * icon, a one-field dialog built on it, two checkbox rows and a plain text helper. None of these
 * holds a value of its own. The caller passes in the current text or flag, gets changes back
 * through a callback, and must pass the new value back before the display updates. inputbox places
 * bevitelimezo inside felugro, and both checkbox variants toggle by handing back the negation of
 * ertek.
 */
package hu.ixsavan.ixsavan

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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Beviteli mező: fölötte a fejlec_felirat (ha van), üresen a cimke látszik, ikon = bal oldali kép;
 * password elrejti a szöveget; Enter az onEnterHandler-t, a fókusz elvesztése az onFocusLost-ot hívja.
 */
@Composable
fun bevitelimezo(
    fejlec_felirat: String, szoveg: String, modifier: Modifier = Modifier, keyboardType: KeyboardType = KeyboardType.Text,
    enabled: Boolean = true, password: Boolean = false, ikon: Int? = null, textAlign: TextAlign = TextAlign.Start,
    cimke: String = "", multiline: Boolean = false, onEnterHandler: (() -> Unit)? = null, onFocusLost: (() -> Unit)? = null,
    mezo_valt: (String) -> Unit
) {
    val billentyuzet = LocalSoftwareKeyboardController.current
    // Keyed on Unit, so the effect from KeyboardHideEffect is set up once when the field enters
    // composition and disposed once when it leaves.
    DisposableEffect(Unit, effect = KeyboardHideEffect(billentyuzet))
    // This is a plain remembered array rather than Compose state, because it only carries the last
    // focus flag between callbacks and writing it must not trigger recomposition.
    val fokusz = remember { booleanArrayOf(false) }
    val alak = RoundedCornerShape(5.dp)
    Column(modifier) {
        // An empty header is skipped entirely; inputbox and dbsettings both pass "".
        if (fejlec_felirat != "") Text(fejlec_felirat, color = fruitszin.sotetszurke, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // password switches only a Text keyboard to Password, so password with KeyboardType.Number
        // keeps the number pad and is still masked by PasswordVisualTransformation. Single-line
        // fields request ImeAction.Done, whose onDone hides the keyboard and then calls
        // onEnterHandler. Multiline fields keep the Default action, so Enter inserts a newline and
        // onEnterHandler is not reached.
        BasicTextField(
            szoveg, { mezo_valt(it) },
            Modifier.fillMaxWidth().weight(1f, multiline).onFocusChanged {
                // onFocusChanged also reports the initial unfocused state, so onFocusLost fires
                // only on a real focused-to-unfocused step (false, true, false) and never on that
                // first callback.
                if (fokusz[0] && !it.isFocused) onFocusLost?.invoke()
                fokusz[0] = it.isFocused
            },
            enabled = enabled, singleLine = !multiline,
            textStyle = TextStyle(color = Color.Black, fontSize = 18.sp, textAlign = textAlign),
            keyboardOptions = KeyboardOptions(keyboardType = if (password && keyboardType == KeyboardType.Text) KeyboardType.Password else keyboardType,
                imeAction = if (multiline) ImeAction.Default else ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { billentyuzet?.hide(); onEnterHandler?.invoke() }),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            decorationBox = { mezo ->
                Row((if (multiline) Modifier.fillMaxSize() else Modifier.fillMaxWidth()).background(if (enabled) Color.White else fruitszin.halvanyszurke, alak).border(1.dp, fruitszin.sotetszurke, alak)
                    .padding(horizontal = 8.dp, vertical = 6.dp), Arrangement.spacedBy(6.dp), if (multiline) Alignment.Top else Alignment.CenterVertically) {
                    if (ikon != null) Image(kepfesto(ikon), null, Modifier.size(24.dp))
                    Box(Modifier.weight(1f)) {
                        // The placeholder is drawn first, so the input composed after it lies on
                        // top. It shows only while szoveg is empty and cimke is not, in the same
                        // size and alignment as typed text.
                        if (szoveg == "" && cimke != "") Text(cimke, Modifier.fillMaxWidth(), color = Color.Gray, fontSize = 18.sp, textAlign = textAlign)
                        mezo()
                    }
                }
            }
        )
    }
}

/** Párbeszédablak egy mezővel (pl. pin kód); jelszo elrejti a beírtat. */
@Composable
fun inputbox(cim: String, ertek: String, jelszo: Boolean, valtozas: (String) -> Unit, ok: () -> Unit, megsem: () -> Unit) {
    felugro(420, 230) {
        Column(Modifier.fillMaxSize().padding(20.dp), Arrangement.spacedBy(15.dp)) {
            Text(cim, color = fruitszin.sotetszurke, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Enter in the field and the Ok button both go through InputboxOkAction(ok), so both
            // confirm the same way. The empty header keeps the field untitled because cim is
            // already shown above it.
            bevitelimezo("", ertek, Modifier.fillMaxWidth().height(50.dp), password = jelszo, onEnterHandler = InputboxOkAction(ok), mezo_valt = valtozas)
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                kisgomb(App.szava("Ok"), 130, onClick = InputboxOkAction(ok))
                kisgomb(App.szava("Mégsem"), 130, onClick = InputboxCancelAction(megsem))
            }
        }
    }
}

/** Jelölőnégyzet, előtte a kép, utána a szöveg. */
@Composable
fun checkbox(szoveg: String, ertek: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row is the click target and reports !ertek. The image changes only once the caller
    // passes the new value back.
    Row(Modifier.nemvillanokatt { vedett { onCheckedChange(!ertek) } }, Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        Image(kepfesto(if (ertek) R.drawable.checkbox_on else R.drawable.checkbox_off), null, Modifier.size(30.dp))
        Text(szoveg, color = fruitszin.sotetszurke, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/** Jelölőnégyzet felirattal elöl; enabled = false esetén halvány és nem kattintható. */
@Composable
fun checkbox2(szoveg: String, ertek: Boolean, enabled: Boolean = true, onValueChange: (Boolean) -> Unit) {
    // When disabled, the row is drawn at 40% opacity and its click lambda does nothing, so
    // onValueChange is never called. The text comes before the image here, the reverse of
    // checkbox.
    Row(Modifier.alpha(if (enabled) 1f else 0.4f).nemvillanokatt { if (enabled) vedett { onValueChange(!ertek) } }, Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        Text(szoveg, color = fruitszin.sotetszurke, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Image(kepfesto(if (ertek) R.drawable.checkbox_on else R.drawable.checkbox_off), null, Modifier.size(30.dp))
    }
}

/** Egyszerű szöveg; maxsor <= 0: nincs sorkorlát. */
@Composable
fun txt(szoveg: String, felkover: Boolean, kozepre: Boolean, maxsor: Int) {
    // For example, maxsor 3 allows at most three lines, while 0 or a negative value becomes
    // Int.MAX_VALUE.
    Text(szoveg, color = fruitszin.sotetszurke, fontSize = 16.sp, fontWeight = if (felkover) FontWeight.Bold else FontWeight.Normal,
        textAlign = if (kozepre) TextAlign.Center else TextAlign.Start, maxLines = if (maxsor > 0) maxsor else Int.MAX_VALUE)
}
