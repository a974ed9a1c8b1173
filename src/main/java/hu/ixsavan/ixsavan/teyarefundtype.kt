package hu.ixsavan.ixsavan

// Refund request body of the Teya POS-link (fizetesmodok.teyastorno); the amount is in minor units.
class teyarefundtype {
  var amount: Int = 0
  var gateway_payment_id: String? = null
}
