/*
 * Renders one group from a list of groups as a Compose column of text rows, picked by index. The
 * class keeps the group list and an owner object. A lazy list calls the invoke operator with each
 * item's index. It lays out every line of the chosen group using one layout, chosen by the group's
 * fajta value. For kinds 1, 5 and 7, a line whose vonal flag is set is followed by a separator
 * drawn by owner.napizarasvonal(). Nothing is changed: the code only reads the groups and emits
 * UI.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AdminNapizarasdocItemsIndexed (data:List<admin.napizarascsoport>, ownerArg: admin){
    /**
     * Holds the list that was passed in, and invoke indexes it directly, so the caller must pass
     * an index inside its bounds.
     */
    val items = data
    /**
     * Used only to draw the separator after a line in kinds 1, 5 and 7.
     */
    val owner=ownerArg

        @Composable
        public operator fun invoke(scope: LazyItemScope, index: Int) {
            // An index outside the list throws here, before anything is drawn.
            val cs: admin.napizarascsoport = items[index]
            // The whole group is indented by the first line's margbal, so a group with an empty
            // sorok list throws when it is composed.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = cs.sorok[0].margbal.dp
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
               // Lines are drawn in list order, and fajta is read from the group, so every line of
               // a group shares one layout. Any fajta value other than 1 to 7 turns each line into
               // a 17dp blank spacer, so an unknown group of 3 lines takes 51dp of empty space.
               for (a in cs.sorok) {
                   // Weight comes from the line's felkover flag and is used by kinds 2 to 7; kind
                   // 1 ignores it.
                   val suly = if (a.felkover) FontWeight.Bold else FontWeight.Normal
                   // the group's kind selects the column layout of each line
                   when (cs.fajta) {
                       // Kind 1 shows a single text that is always bold, whatever felkover says; a
                       // null oszlop1 shows as an empty text.
                       1 -> {
                           Text(text= a.oszlop1?:"",
                               color = Color.Black,
                               fontSize = 14.sp,
                               fontWeight = FontWeight.Bold
                           )
                           // The separator is emitted inside the column right after the text, so
                           // it appears below that line.
                           if (a.vonal)
                           {owner.napizarasvonal()}
                       }
                       2 -> {
                           // In kind 2 the weights split the width 1.5 to 1, so the left label
                           // gets 60% and the right-aligned value gets 40%.
                           Row(
                               modifier = Modifier
                                   .fillMaxWidth(),
                               horizontalArrangement = Arrangement.Start,
                               verticalAlignment = Alignment.Top
                           ) {
                               Text(text= a.oszlop2a?:"",
                                   modifier =  Modifier.weight(1.5f),
                                   color = Color.Black,
                                   fontSize = 14.sp,
                                   fontWeight = suly
                               )
                               // Kinds 2 and 3 both read oszlop2bb for the right-hand value, so a
                               // line can show the same value under either kind.
                               Text(text= a.oszlop2bb?:"",
                                   modifier =  Modifier.weight(1f),
                                   color = Color.Black,
                                   fontSize = 14.sp,
                                   fontWeight = suly,
                                   textAlign = TextAlign.End
                               )
                           }
                       }
                       3 -> {
                           // Kind 3 draws smaller 12sp text in two equal halves.
                           Row(
                               modifier = Modifier
                                   .fillMaxWidth(),
                               horizontalArrangement = Arrangement.Start,
                               verticalAlignment = Alignment.Top
                           ) {
                               // This line's own margbal is added to the group-level indent taken
                               // from the first line. With a first-line margbal of 8 and a line
                               // margbal of 16, the text starts 24dp in, and the first line itself
                               // ends up 16dp in.
                               Text(text= a.oszlop2ab?:"",
                                   modifier =  Modifier.weight(1f)
                                               .padding(start = a.margbal.dp),
                                   color = Color.Black,
                                   fontSize = 12.sp,
                                   fontWeight = suly
                               )
                               Text(text= a.oszlop2bb?:"",
                                   modifier =  Modifier.weight(1f),
                                   color = Color.Black,
                                   fontSize = 12.sp,
                                   fontWeight = suly,
                                   textAlign = TextAlign.End
                               )
                           }
                       }
                       4 -> {
                           // Kind 4 splits the width into equal halves, using the oszlop2ac and
                           // oszlop2bc fields, with the value aligned right.
                           Row(
                               modifier = Modifier
                                   .fillMaxWidth(),
                               horizontalArrangement = Arrangement.Start,
                               verticalAlignment = Alignment.Top
                           ) {
                               Text(text= a.oszlop2ac?:"",
                                   modifier =  Modifier.weight(1f),
                                   color = Color.Black,
                                   fontSize = 14.sp,
                                   fontWeight = suly
                               )
                               Text(text= a.oszlop2bc?:"",
                                   modifier =  Modifier.weight(1f),
                                   color = Color.Black,
                                   fontSize = 14.sp,
                                   fontWeight = suly,
                                   textAlign = TextAlign.End
                               )
                           }
                       }

                       5 -> {
                           // In kind 5 the padding sits on the whole row. Each line is indented by
                           // its own margbal on top of the group indent, and margalso adds space
                           // below the row and before any separator.
                           Row(
                               modifier = Modifier
                                   .fillMaxWidth()
                                   .padding(
                                       start = a.margbal.dp,
                                       bottom = a.margalso.dp
                                   ),
                               horizontalArrangement = Arrangement.Start,
                               verticalAlignment = Alignment.Top
                           ) {
                              // The weights 1 and 2 give the first text one third of the width and
                              // the second two thirds. Neither text is right-aligned.
                              Text(text= a.oszlop2ad?:"",
                                  modifier =  Modifier.weight(1f),
                                  color = Color.Black,
                                  fontSize = 14.sp,
                                  fontWeight = suly
                              )
                              Text(text= a.oszlop2bd?:"",
                                  modifier =  Modifier.weight(2f),
                                  color = Color.Black,
                                  fontSize = 14.sp,
                                  fontWeight = suly
                              )
                          }
                          // The separator comes after the row's bottom padding, so margalso
                          // separates the text from the line.
                          if (a.vonal)
                          {owner.napizarasvonal()}
                      }

                      6 -> {
                          // Kind 6 lays out three equal columns, aligned left, centred and right.
                          Row(
                              modifier = Modifier
                                  .fillMaxWidth(),
                              horizontalArrangement = Arrangement.Start,
                              verticalAlignment = Alignment.Top
                          ) {
                              Text(text= a.oszlop3a?:"",
                                  modifier =  Modifier.weight(1f),
                                  color = Color.Black,
                                  fontSize = 14.sp,
                                  fontWeight = suly
                              )
                              Text(text= a.oszlop3b?:"",
                                  modifier =  Modifier.weight(1f),
                                  color = Color.Black,
                                  fontSize = 14.sp,
                                  fontWeight = suly,
                                  textAlign = TextAlign.Center
                              )
                              Text(text= a.oszlop3c?:"",
                                  modifier =  Modifier.weight(1f),
                                  color = Color.Black,
                                  fontSize = 14.sp,
                                  fontWeight = suly,
                                  textAlign = TextAlign.End
                              )
                          }
                      }

                      7 -> {
                          // Kind 7 also uses three equal columns, but its middle text keeps the
                          // default alignment instead of being centred as in kind 6.
                          Row(
                              modifier = Modifier
                                  .fillMaxWidth(),
                              horizontalArrangement = Arrangement.Start,
                              verticalAlignment = Alignment.Top
                          ) {
                              Text(text= a.oszlop3a2?:"",
                                  modifier =  Modifier.weight(1f),
                                  color = Color.Black,
                                  fontSize = 14.sp,
                                  fontWeight = suly
                              )
                              Text(text= a.oszlop3b2?:"",
                                  modifier =  Modifier.weight(1f),
                                  color = Color.Black,
                                  fontSize = 14.sp,
                                  fontWeight = suly
                              )
                              Text(text= a.oszlop3c2?:"",
                                  modifier =  Modifier.weight(1f),
                                  color = Color.Black,
                                  fontSize = 14.sp,
                                  fontWeight = suly,
                                  textAlign = TextAlign.End
                              )
                          }
                          // Only kinds 1, 5 and 7 check vonal, so the flag has no effect on lines
                          // of the other kinds.
                          if (a.vonal)
                          {owner.napizarasvonal()}
                      }
                      else ->  {Spacer(modifier = Modifier.height(17.dp))}
                      }
               }
           }

    }
}
