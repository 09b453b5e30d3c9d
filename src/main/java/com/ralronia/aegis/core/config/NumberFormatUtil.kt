/*
 * Rounds doubles to a number of significant digits, formats them with at most one decimal, and
 * counts their significant digits.
 */
package com.ralronia.aegis.core.config

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.Locale

internal object NumberFormatUtil {

    fun roundToSignificant(num: Double, significantDigits: Int): Double {

        fun zeros(n: Int): String {
            return "0".repeat(n)
        }

        if (significantDigits <= 0) return num

        if (num == 0.0) {
            if (significantDigits == 1) return "0.0".toDouble()
            val fraction = zeros(significantDigits-1)
            return "0.$fraction".toDouble()
        }

        // Rounding starts from num.toString(), the shortest decimal form; e.g. 1234.0 with 2
        // digits becomes "1200" and returns 1200.0.
        val roundedNumStr = BigDecimal(num.toString()).round(MathContext(significantDigits, RoundingMode.HALF_UP)).toPlainString()

        val isNegative = roundedNumStr.startsWith("-")
        var numStr = if (isNegative) roundedNumStr.substring(1) else roundedNumStr
        val zerosToAppend = significantDigits - numStr.replace(oldValue = ".", newValue = "").length
        if (zerosToAppend > 0) {
            if (numStr.contains(".").not()) numStr += "."
            numStr += zeros(zerosToAppend)
        }
        return if (isNegative) "-$numStr".toDouble() else numStr.toDouble()
    }

    /**
     * Whole values print without decimals, e.g. 3.0 gives "3"; others get one decimal with a dot,
     * e.g. 2.46 gives "2.5".
     */
    fun formatOneDecimal(num: Double): String {
        // return as integer
        if (num % 1 == 0.0) return String.format(Locale.US, "%d", BigDecimal(num).toBigInteger())
        // else return with 1 decimal place
        return String.format(Locale.US,"%.1f", num)
    }

    /**
     * Counts digits of the plain form after dropping trailing fractional zeros, so 12.5 gives 3
     * and 1200.0 gives 4; zero gives 0.
     */
    fun countSignificantDigits(num: Double): Int {
        if (num == 0.0) return 0
        return BigDecimal(Math.abs(num).toString()).stripTrailingZeros().toPlainString().replace(".", "").length
    }
}
