/*
 * Keeps the items in a Compose snapshot list, so readers of size and get see changes. After each
 * override has changed the list, it notifies the handlers in valtozas synchronously.
 */
package hu.ixsavan.ixsavan.tableload

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Compose-állapotlistára (`elemek`) épülő lista.
 * Kiterjeszti az `AbstractMutableList`-et, így hétköznapi listaként használható
 * (indexelhető, bejárható).
 *
 * Minden módosítás után egy [listavaltozas] eseménnyel értesíti a
 * `valtozas` listába feliratkozottakat.
 */
class fruitlista<T> : AbstractMutableList<T>() {
    private val elemek: SnapshotStateList<T> = mutableStateListOf()
    val valtozas = ArrayList<(listavaltozas<T>) -> Unit>()

    /**
     * Loops over a copy, so a handler may add or remove handlers in valtozas during notification
     * without a ConcurrentModificationException.
     */
    private fun ertesit(e: listavaltozas<T>) = valtozas.toTypedArray().forEach { it.invoke(e) }

    override val size get() = elemek.size
    override fun get(index: Int) = elemek[index]

    /**
     * AbstractMutableList's add(element) and addAll call this method, so appending to a three-item
     * list reports Add at index 3.
     */
    override fun add(index: Int, element: T) {
        elemek.add(index, element)
        ertesit(listavaltozas(listavaltozastipus.Add, listOf(element), index))
    }

    override fun removeAt(index: Int): T {
        val regi = elemek.removeAt(index)
        ertesit(listavaltozas(listavaltozastipus.Remove, regielemek = listOf(regi), regikezdoindex = index))
        return regi
    }

    override fun set(index: Int, element: T): T {
        val regi = elemek.set(index, element)
        ertesit(listavaltozas(listavaltozastipus.Replace, listOf(element), index, listOf(regi), index))
        return regi
    }

    /**
     * Reports one Reset with empty lists and -1 indices, not one Remove per element.
     */
    override fun clear() {
        elemek.clear()
        ertesit(listavaltozas(listavaltozastipus.Reset))
    }
}
