/*
 * Holds a fokat and alkat string pair, both required and unchangeable after construction.
 */
package hu.ixsavan.ixsavan

class ntakkategoria {
    val fokat: String
    val alkat: String

    constructor(fokat: String, alkat: String) {
        this.fokat = fokat
        this.alkat = alkat
    }
}
