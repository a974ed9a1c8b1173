package hu.ixsavan.ixsavan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class asztal {
	/**
	 * Stays -1 until an index is assigned.
	 */
	var index: Int = -1

	/**
	 * Fields held in mutableStateOf trigger recomposition in Compose when changed; the plain
	 * fields do not.
	 */
	var status by mutableStateOf(0)

	var asztal_id: Long = -1L

	var torlendo: Int = 0;

	var aktiv by mutableStateOf(0)

	var tipus by mutableStateOf(1)

	/// <summary>
	/// <para>Asztal neve.</para>
	/// </summary>
	var nev by mutableStateOf("")

	/// <summary>
	/// <para>Asztal pozíciója.</para>
	/// </summary>
	var x by mutableStateOf(0.0)

	/// <summary>
	/// <para>Asztal pozíciója.</para>
	/// </summary>
	var y by mutableStateOf(0.0)

	/// <summary>
	/// <para>Asztal szélessége.</para>
	/// </summary>
	var w by mutableStateOf(70.0)

	/// <summary>
	/// <para>Asztal magassága.</para>
	/// </summary>
	var h by mutableStateOf(70.0)

	/// <summary>
	/// <para>Asztal emeletének száma.</para>
	/// </summary>
	var emelet: Int = 0

	/// <summary>
	/// <para>Az asztal látható-e.</para>
	/// </summary>
	var lathato by mutableStateOf(true)

	var nincsszerviz: Int = 0

	var jogszintek: String = ""

	var szekszam: Int = 0

	/// <summary>
	/// <para>Asztal foglalt-e.</para>
	/// </summary>
	var foglalt by mutableStateOf(0)

	var foglalasiido by mutableStateOf("")

	var atulkeres: Int = 0

	/**
	 * Null means no value, unlike asztal_id whose default is -1.
	 */
	var avip_id: Long? = null

	var kellment = 0
}
