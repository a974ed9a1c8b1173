package hu.ixsavan.ixsavan

/**
 * Codes outside 1..16 fall back to the first flag instead of failing.
 */
fun nyelvzaszlo(z: Int): Int = when (z) {
    1 -> R.drawable.nyelv1
    2 -> R.drawable.nyelv2
    3 -> R.drawable.nyelv3
    4 -> R.drawable.nyelv4
    5 -> R.drawable.nyelv5
    6 -> R.drawable.nyelv6
    7 -> R.drawable.nyelv7
    8 -> R.drawable.nyelv8
    9 -> R.drawable.nyelv9
    10 -> R.drawable.nyelv10
    11 -> R.drawable.nyelv11
    12 -> R.drawable.nyelv12
    13 -> R.drawable.nyelv13
    14 -> R.drawable.nyelv14
    15 -> R.drawable.nyelv15
    16 -> R.drawable.nyelv16
    else -> R.drawable.nyelv1
}
