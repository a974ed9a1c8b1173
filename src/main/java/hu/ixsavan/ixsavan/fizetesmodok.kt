/*
 * Runs card payments and refunds through Teya. teyav2fizet adds up the amounts that go to the card
 * and the tips, then opens a teya dialog with ShowDialog. It reports the result through
 * vevokijelzo.statusvaltozas. On success it may rewrite the tip list, and it fills a fizetesvalasz
 * with prefixed transaction ids and card details. teyastorno sends a refund request in minor units
 * through teyahttp. It returns a prefixed transaction id, or it shows a message and returns null.
 * fizetesvalasz carries the payment result back to the caller; it starts with the caller's inputs
 * and counts as a success.
 */
package hu.ixsavan.ixsavan

import android.database.sqlite.SQLiteDatabase

import hu.ixsavan.ixsavan.tableload.MidpointRounding
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.fizetestype
import hu.ixsavan.ixsavan.tableload.vivovalasz

import java.io.IOException

object fizetesmodok {
	@Throws(InterruptedException::class)
	fun teyav2fizet(van_visa_fizetes: Double, fizetoeszkozok: MutableList<fizetestype>, borravalo: MutableList<fizetestype>, aktform: FruitForm, FPtran: String, HPtran: String, fizvalassz: vivovalasz?, visszajaro: Int): fizetesvalasz {
		// The result starts from the caller's ids, reply and change. Any path that skips the
		// dialog therefore returns these values unchanged, with siker 1.
		val valasztchg = fizetesvalasz()
		valasztchg.FPtran = FPtran
		valasztchg.HPtran = HPtran
		valasztchg.fizvalassz = fizvalassz
		valasztchg.visszajaro = visszajaro
		// Nothing happens unless the card amount is positive and the saltpayvisa setting is "2".
		if(van_visa_fizetes > 0.0) {
			var teyaform: teya? = null
			if(App.beallitasok?.ertek("saltpayvisa") == "2") {
				teyaform = teya(0, aktform)
			}
			if(teyaform != null) {
				var teyaosszesen: Double = 0.0
				var borravaloosszesen: Double = 0.0
				for(f: fizetestype in fizetoeszkozok) {
					// An entry counts toward the card total when its penznem is 1 or its fpatkuld
					// is 1. For example, an entry of 3000 with penznem 1 plus an entry of 500 with
					// penznem 2 and fpatkuld 0 give a total of 3000.
					if((f.penznem == 1L) || (f.fpatkuld.toInt() == 1)) {
						teyaosszesen += f.osszeg
					}
				}
				// Tips are added only when visszajaro is 0, so when change is due the tip total
				// stays 0.
				if(visszajaro == 0) {
					if(borravalo.isNotEmpty()) {
						for(f: fizetestype in borravalo) {
							if((f.penznem == 1L) || (f.fpatkuld.toInt() == 1)) {
								borravaloosszesen += f.osszeg
							}
						}
					}
				}
				// The amounts are rounded to App.alappenzkerek decimals, with halves rounded away
				// from zero. The hp* strings use the unrounded totals with App.alappenznem
				// appended.
				teyaform.osszeg = Math.Round(teyaosszesen, App.alappenzkerek, MidpointRounding.AwayFromZero)
				teyaform.borravalooszeg = Math.Round(borravaloosszesen, App.alappenzkerek, MidpointRounding.AwayFromZero)
				teyaform.hposszeg = Math.ToString(teyaosszesen) + App.alappenznem
				teyaform.hpborravalo = Math.ToString(borravaloosszesen) + App.alappenznem
				teyaform.hposszesen = Math.ToString(teyaosszesen + borravaloosszesen) + App.alappenznem
				teyaform.ShowDialog()
				// When siker is 0 the retry message is shown. Any other value sends the amount
				// plus the tip and the tip alone; for example, 3000 and 500 send [3500, 500].
				if(teyaform.siker == 0) {
					vevokijelzo.statusvaltozas(3, doubleArrayOf(), App.szava("Kérjük, próbálja újra, vagy válasszon más fizetési módot."))
				}
				else {
					vevokijelzo.statusvaltozas(2, doubleArrayOf(teyaform.osszeg + teyaform.borravalooszeg, teyaform.borravalooszeg))
				}
				// On failure, the product form refreshes its data on the UI thread if it is the
				// active form. The reply then goes back with siker 0 and the caller's ids.
				if(teyaform.siker == 0) {
					if(aktform === App.termekform) {
						val f = App.termekform
						f?.runOnUiThread {
							f.adatvaltozas()
						}
					}
					valasztchg.siker = 0
					return valasztchg
				}
				try {
					// On a tip update, the first tip entry with penznem 1 gets the new amount. If
					// there is none, the first entry with fpatkuld 1 gets it. If neither exists
					// and the tip is positive, a new penznem-1 entry with rate 1.0 is added. A
					// zero tip still overwrites an existing entry.
					if(teyaform.kellborravaloupdate == 1) {
						// A positive tip clears the change to be returned.
						if(teyaform.borravalooszeg > 0) {
							valasztchg.visszajaro = 0
						}
						var borravalomegvan: Boolean = false
						if(borravalomegvan == false) {
							if(borravalo.isNotEmpty()) {
								for(f: fizetestype in borravalo) {
									if((f.penznem == 1L)) {
										borravalomegvan = true
										f.osszeg = teyaform.borravalooszeg
										break
									}
								}
							}
						}
						if(borravalomegvan == false) {
							if(borravalo.isNotEmpty()) {
								for(f: fizetestype in borravalo) {
									if((f.fpatkuld.toInt() == 1)) {
										borravalomegvan = true
										f.osszeg = teyaform.borravalooszeg
										break
									}
								}
							}
						}
						if(borravalomegvan == false && teyaform.borravalooszeg > 0) {
							val b: fizetestype = fizetestype()
							b.penznem = (1).toLong()
							b.osszeg = teyaform.borravalooszeg
							b.arfolyam = 1.0
							borravalo.add(b)
						}
					}
				}
				catch(ex: Exception) {
					// Errors while adjusting the tips are only logged, so the ids and the reply
					// below are still filled in.
					globals.hiba(ex.message + globals.stacktrace(ex))
				}
				// Both ids get the TEYA prefix. They replace the caller's ids even when no
				// transaction reply came back.
				valasztchg.FPtran = "TEYA" + teyaform.tranzid
				valasztchg.HPtran = "TEYA" + teyaform.gateway_payment_id
				// A missing requested amount becomes 0.0. Auth, response code, brand and card
				// number keep their defaults when absent. If building the reply throws, the
				// caller's fizvalassz is kept.
				if(teyaform.tranzakciovalasz != null) {
					try {
						val vviv: vivovalasz = vivovalasz()
						vviv.datum = teyaform.tranzakciovalasz?.created_at
						vviv.tid = teyaform.tranzakciovalasz?.terminal_id
						vviv.fizosszeg = when(teyaform.tranzakciovalasz?.requested_amount?.amount) { null->0.0; else -> (teyaform.tranzakciovalasz?.requested_amount?.amount)!!.toDouble()  }
						if((teyaform.tranzakciovalasz?.metadata?.payment_method_details?.authorisation_code != null)) {
							vviv.auth = teyaform.tranzakciovalasz?.metadata?.payment_method_details?.authorisation_code!!
						}
						if((teyaform.tranzakciovalasz?.metadata?.payment_method_details?.response_code != null)) {
							vviv.respMessageResp = teyaform.tranzakciovalasz?.metadata?.payment_method_details?.response_code!!
						}
						vviv.transzam = teyaform.tranzakciovalasz?.transaction_id
						if((teyaform.tranzakciovalasz?.metadata?.payment_method_details?.card?.brand != null)) {
							vviv.cardtype = teyaform.tranzakciovalasz?.metadata?.payment_method_details?.card?.brand
						}
						if((teyaform.tranzakciovalasz?.metadata?.payment_method_details?.card?.last4 != null)) {
							// Only the last four digits are kept, placed after a fixed masked
							// prefix.
							vviv.cardnum = "**** **** **** " + teyaform.tranzakciovalasz?.metadata?.payment_method_details?.card?.last4
						}
						valasztchg.fizvalassz = vviv
					}
					catch(ex: Exception) {
						globals.hiba(ex.message + globals.stacktrace(ex))
					}
				}
			}
		}
		return valasztchg
	}
	
	/*

Visa storno
*/
	fun teyastorno(ablak: FruitForm, DB2: SQLiteDatabase?, gateway_payment_id: String, osszeg: Double, borravalo: Double): String? {
		// The amount and the tip are turned into minor units, with halves rounded away from zero;
		// for example, 12.34 and 0.5 give 1284.
		val amount: Int = Math.Round(100 * borravalo + 100 * osszeg, 0, MidpointRounding.AwayFromZero).toInt()
		var req: teyarefundtype? = null
		var json: String? = null
		var wresp: teyahttp.valasz? = null
		var httpsresp: teyarefundvalasztype? = null
		try {
			globals.teyarefresh(DB2)
			val url: String = teyahttp.apicim("poslink/v1/refunds")
			req = teyarefundtype()
			req.amount = amount
			req.gateway_payment_id = gateway_payment_id
			json = teyahttp.gson.toJson(req)
			globals.teyalog("===> REFUND " + url + " " + json)
			// If the teyaatoken setting is missing, the request is sent with an empty bearer
			// token.
			wresp = teyahttp.keres("POST", url, "application/json", json, "Bearer " + (App.beallitasok?.ertek("teyaatoken") ?: ""), 1000*15)
			// Only an explicit sikeres of false counts as a failure here. A null response goes on
			// to parsing, and its null body then fails the status check.
			if(wresp?.sikeres == false) {
				json = teyahttp.hibaszoveg(wresp)
				globals.teyalog("<=== SIKERTELEN REFUND " + json)
				App.uzenet(ablak, json, null)
				return null
			}
			globals.teyalog("<===" + wresp?.szoveg)
			httpsresp = teyahttp.gson.fromJson(wresp?.szoveg, teyarefundvalasztype::class.java)
			// Any status other than SUCCESSFUL, including a body that did not parse, shows a
			// failure message and returns null.
			if(httpsresp?.status != "SUCCESSFUL") {
				App.uzenet(ablak, App.szava("Teya stornó sikertelen!"), null)
				return null
			}
			return "TEYA" + httpsresp?.transaction_id
		}
		catch(ex: IOException) {
			globals.teyalog("<=== SIKERTELEN REFUND " + ex.message)
			App.uzenet(ablak, ex.message ?: App.szava("Kapcsolódás sikertelen!"), null)
			return null
		}
		catch(ex: Exception) {
			// Other errors are only logged, and the method returns null without showing a message.
			globals.hiba(ex.message + globals.stacktrace(ex))
		}
		return null
	}
	
	/**
	 * siker stays 1 unless the dialog reports failure, in which case teyav2fizet sets it to 0.
	 */
	class fizetesvalasz {
		var fizvalassz: vivovalasz? = null
		var visszajaro: Int = 0
		var siker: Int = 1
		var FPtran: String = ""
		var HPtran: String = ""
	}
}
