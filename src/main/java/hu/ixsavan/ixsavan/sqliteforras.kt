package hu.ixsavan.ixsavan

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Helyi SQLite adatbázisra épülő adatforrás.
 */
class sqliteforras: adatforras {
	private val DB: SQLiteDatabase

	override val mysql = false

	constructor(DB: SQLiteDatabase) {
		this.DB = DB
	}

	override fun exec(sql: String) {
		DB.execSQL(sql)
	}
	override fun query(sql: String): List<Map<String, String>> {
		val sorok = ArrayList<HashMap<String, String?>>()

		// The cursor is closed by use even if reading fails.
		DB.rawQuery(sql, null).use { c: Cursor ->
			while (c.moveToNext()) {
				val sor = HashMap<String, String?>()
				for (i in 0 until c.columnCount) {
					// Every value is returned as a string; SQL NULL stays null and floats go
					// through hu.ixsavan.ixsavan.tableload.Math.ToString.
					sor[c.getColumnName(i)] = when (c.getType(i)) {
						Cursor.FIELD_TYPE_NULL -> null
						Cursor.FIELD_TYPE_FLOAT -> hu.ixsavan.ixsavan.tableload.Math.ToString(c.getDouble(i))
						else -> c.getString(i)
					}
				}
				sorok.add(sor)
			}
		}

		// SQL NULL stays null in the row (read with nul())
		@Suppress("UNCHECKED_CAST")
		return sorok as List<Map<String, String>>
	}
	/**
	 * Does nothing; the database passed in is not closed here.
	 */
	override fun close() { }
}
