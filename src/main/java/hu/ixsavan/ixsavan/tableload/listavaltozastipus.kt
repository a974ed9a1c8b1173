package hu.ixsavan.ixsavan.tableload

// A listavaltozas fajtái.
enum class listavaltozastipus {
    /**
     * Add, Remove and Replace give indexes; Reset gives none.
     */
    Add,
    Remove,
    Replace,
    Reset
}
