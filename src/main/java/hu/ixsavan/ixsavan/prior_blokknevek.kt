package hu.ixsavan.ixsavan

// A termekgridtype szavankénti nev-mezői helyett blokk-szintű fordított nevek + modid→fordított-nev lista.
class prior_blokknevek(db:Int) {
    val termeknev = Array(db) { "" }
    val termeknev_teljes = Array(db) { "" } // a termeknev resze -> forditott nevvel
    val kiszerelesnev = Array(db) { "" }
    val fizetosmodositonevek = Array(db) { "" } // a konkat nevek forditott modosito-darabjai
    val modositonevek = Array(db) { "" }
    val modositoford = HashMap<Long,String>() // modositoid -> forditott nev
}
