/*
 * Immutable pair of an integer result code and a PriorTran string, both fixed by the constructor.
 */
package hu.ixsavan.ixsavan

class szamlazzalmavalasz {
	val eredmeny: Int
	val PriorTran: String
	constructor(eredmeny: Int, PriorTran: String) {
		this.eredmeny = eredmeny
		this.PriorTran = PriorTran
	}
}
