/*
 * Compares strings naturally with a java.text.Collator. compareWithNumeric walks both strings,
 * reading digit runs as Long values through extractNumber and collating every other char singly at
 * SECONDARY strength, so case never changes the order.
 */
package com.lorviro.native_collator

import java.text.Collator
import java.util.Comparator
import java.util.Locale

class LegacyLocaleAwareComparator(private val locale: Locale = Locale.getDefault()) : Comparator<String> {

    private val collator: Collator = Collator.getInstance(locale).apply {
        strength = Collator.SECONDARY  // 忽略大小寫
        decomposition = Collator.CANONICAL_DECOMPOSITION
    }


    /**
     * 自然排序比較：處理數字和字母混合的排序
     */
    private fun compareWithNumeric(str1: String, str2: String): Int {
        var i1 = 0
        var i2 = 0

        while (i1 < str1.length && i2 < str2.length) {
            val c1 = str1[i1]
            val c2 = str2[i2]

            // 同時為數字，可以使用數字比較
            if (c1.isDigit() && c2.isDigit()) {
                val (num1, newIndex1) = extractNumber(str1, i1)
                val (num2, newIndex2) = extractNumber(str2, i2)

                // Equal values resume after each run, so "a01" and "a1" tie at this point.
                val comparison = num1.compareTo(num2)
                if (comparison != 0) return comparison

                i1 = newIndex1
                i2 = newIndex2
                continue
            }

            // 使用本地化 Collator 比較字元
            val char1 = str1.substring(i1, i1 + 1)
            val char2 = str2.substring(i2, i2 + 1)
            // A letter meeting a digit is also collated here; there is no digit-first rule.
            val comparison = collator.compare(char1, char2)
            if (comparison != 0) return comparison

            i1++
            i2++
        }

        // The side with characters left sorts later, so "a01" precedes "a1b"; when both ended,
        // total lengths break ties: "file01" vs "file1" returns 6 - 5 = 1, and "A" vs "a"
        // returns 0.
        val remaining = (str1.length - i1) - (str2.length - i2)
        return if (remaining != 0) remaining else str1.length - str2.length
    }

    /**
     * 從指定位置開始提取數字
     * @return Pair<數字值, 結束索引>
     */
    private fun extractNumber(str: String, startIndex: Int): Pair<Long, Int> {
        var i = startIndex
        val numberStr = StringBuilder()

        // This is the standard Unicode isDigit, so runs can include non-ASCII decimal digits.
        while (i < str.length && str[i].isDigit()) {
            numberStr.append(str[i])
            i++
        }

        // Only a run too long for a Long gives null; it counts as larger than any that fits.
        return Pair(numberStr.toString().toLongOrNull() ?: Long.MAX_VALUE, i)
    }
    /**
     * Nulls sort before any string; no normalization is applied.
     */
    override fun compare(s1: String?, s2: String?): Int {
        if (s1 == null && s2 == null) return 0
        if (s1 == null) return -1
        if (s2 == null) return 1

        // 執行自然排序或混合排序比較
        return compareWithNumeric(s1, s2)
    }
}
