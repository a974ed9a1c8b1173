/*
 * Handles round (kor) changes for a grid group of rows and takes its base split mode from the open
 * product form when there is one. When an item moves to another round, it is removed from the old
 * list by rendelesid and added to the new one. Under split mode 3 those lists are the form's own
 * per-grid lists. In any other mode they are this object's termekkorok.
 */
package hu.ixsavan.ixsavan

import hu.ixsavan.ixsavan.tableload.korchangetype
import hu.ixsavan.ixsavan.tableload.termekgridtype_alap

class termekgridtype : termekgridtype_alap() {
    override fun getalapbontas(): Int {
        return App.termekform?.alapbontas ?: super.getalapbontas()
    }

    override fun korchange(sender: korchangetype) {
        try {
            val form=App.termekform?:return
            val modositem = sender.changeditem?:return
            if (sender.newvalue != sender.oldvalue) {
                if (form.alapbontas == 3) {
                    // The lists are indexed by the round value plus one.
                    val regilista = form.termekgrid[sender.oldvalue + 1].termekek
                    for (j in 0 until regilista.size) {
                        if (regilista[j].rendelesid == modositem.rendelesid) {
                            // Only the first row with a matching rendelesid is removed. The break
                            // is needed because removeAt shifts the later indices.
                            regilista.removeAt(j)
                            break
                        }
                    }
                    // The moved item stops notifying this group's change listener.
                    modositem.korchange.remove(korchangefigyelo)
                    form.termekgrid[sender.newvalue + 1].termekek.add(modositem)
                    // If the old grid matched the active selection's vendeg, the active selection
                    // is looked up again.
                    if (sender.oldvalue + 1 == form.aktkek.vendeg) {
                        form.aktkekkereses()
                    }
                } else {
                    val regikor = termekkorok[sender.oldvalue + 1]
                    for (j in 0 until regikor.size) {
                        if (regikor[j].rendelesid == modositem.rendelesid) {
                            regikor.removeAt(j)
                            break
                        }
                    }
                    termekkorok[sender.newvalue + 1].add(modositem)
                }
            }

        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }
}
