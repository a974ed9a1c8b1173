/*
 * Six constants, whose declaration order sets their ordinals from 0 to 5.
 */
package hu.ixsavan.ixsavan

enum class msgtipus {
    Ok,
    OkMegsem,
    IgenNem,
    IgenNemm,
    UjraTovabb,
    UjraMegsem,

}
