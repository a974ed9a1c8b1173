package hu.ixsavan.ixsavan.tableload

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

object Math {
    fun Round(x: Double): Double {
        // Ugyanaz a viselkedés, mint C#-ban a Math.Round(double) (alap: ToEven)
        return java.lang.Math.rint(x)
    }

    fun Round(x: Double, tizedes: Int): Double {
        // C# Math.Round(double value, int digits) - alap: MidpointRounding.ToEven
        if (x.isNaN() || x.isInfinite()) return x

        // extrém nagy értékeknél a scale-elés melléfoghat -> ilyenkor visszaadjuk eredetit
        if (java.lang.Math.abs(x) >= 1e16) return x

        // For example, x = 2.345 and tizedes = 2 gives rint(234.5) / 100 = 2.34, because ties go
        // to even.
        val p = java.lang.Math.pow(10.0, tizedes.toDouble())
        return java.lang.Math.rint(x * p) / p
    }

    fun Round(x: Double, tizedes: Int, mod: MidpointRounding): Double {
        // C# Math.Round(double value, int digits, MidpointRounding mode)
        // NaN, végtelen és extrém nagy értékeknél nincs 15 jegyre vágás
        if (x.isNaN() || x.isInfinite() || java.lang.Math.abs(x) > 7.9e27) {
            // Beyond this range there is no 15-digit cut, so the binary value is rounded directly.
            return if (mod == MidpointRounding.ToEven || x.isNaN() || x.isInfinite()) Round(x, tizedes)
            else BigDecimal(x).setScale(tizedes, RoundingMode.HALF_UP).toDouble()
        }

        // 15 értékes jegyre vágjuk a double-pontosságból
        val bd = BigDecimal(x).round(MathContext(15, RoundingMode.HALF_EVEN))

        val rm = if (mod == MidpointRounding.AwayFromZero) RoundingMode.HALF_UP else RoundingMode.HALF_EVEN
        return bd.setScale(tizedes, rm).toDouble()
    }

    fun Round(x: Double, mod: MidpointRounding): Double {
        // 0 tizedesjegyre, a megadott móddal
        return Round(x, 0, mod)
    }

    fun ToString(x: Double): String {
        // 15 értékes jegyre kerekít, a fölösleges tizedesjegyeket leveszi,
        // exponens és ezreselválasztó nélkül
        if (x.isNaN() || x.isInfinite()) return x.toString()
        // Stops "0E-…"-style output for zero.
        if (x == 0.0) return "0"

        val bd = BigDecimal(x)
            .round(MathContext(15, RoundingMode.HALF_EVEN))
            .stripTrailingZeros()

        val s = bd.toPlainString() // pl. "181999.749600" -> "181999.7496"
        return s
    }
}
