/*
 * Wraps a mutable list of tableversumfoglalastype entries under data, which starts empty.
 */
package hu.ixsavan.ixsavan

class tableversumfoglalaslisttype
{
    val data = ArrayList<tableversumfoglalastype>()
}
