/*
 * Plain mutable holder with no logic. Numeric fields default to zero, while text, list and grid
 * fields default to null, so readers must treat null as unset.
 */
package hu.ixsavan.ixsavan

import hu.ixsavan.ixsavan.tableload.afabonttype

class printparameters {
      var  margo : Int =0
      var  logo: String? = null
      var  fejlecrendez:Int = 0
      var  fejlec: String? = null
      var  forintkiemel:Int =0
      var  vanhotel:Int =0
      var  eleje_sor_szam:Int =0
      var  vege_sor_szam:Int =0
      var  lablecrendez:Int =0
      var  lablec: String? = null
      var  fejlec2rendez:Int =0
      var  fejlec2: String? = null
      var  szamlainforendez:Int =0
      var  szamlainfo: String? = null
      var  aktnyelv : Int =0
      var  jalvelia: String? = null
      var  asztalrendelesid : Long =0
      var  szamlaosszeg:  Double=0.0
      var  szervizszazalek:Double=0.0
      /**
       * Nullable, unlike szervizszazalek, so a missing value can be told apart from 0.0.
       */
      var  szervizdij_ertek: Double? =null
      var  fizetoeszkozok: String? = null
      var  visszajaro: Int = 0
      var  repoharqrkod: String? = null
      var  hazhozszallitas:Int = 0
      var  extraszoveg: String? = null
      var  eurokiemel: Int = 0
      var  nyomtatasikep: String? = null
      /**
       * Null means no list was set, which is different from an empty list.
       */
      var  afalist: MutableList<afabonttype>? = null
      var  fizetgrid: termekgridtype? = null
      var  asztal_id:Long=0
      var  kerekiteszosszeg: Double =0.0
      var  borravalo : Double =0.0
      var  foodora_rsz_dij:Double =0.0
      var  foodora_kedvezmeny:Double =0.0
      var  wolt_kedvezmeny:Double =0.0
  }
