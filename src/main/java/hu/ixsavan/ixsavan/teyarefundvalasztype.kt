package hu.ixsavan.ixsavan

// Refund reply of the Teya POS-link (fizetesmodok.teyastorno); any field may be absent.
class teyarefundvalasztype {
  var status: String? = null
  var transaction_id: String? = null
}
