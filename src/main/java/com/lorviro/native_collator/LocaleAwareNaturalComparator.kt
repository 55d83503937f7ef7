/*
 * Natural comparator over an ICU collator at SECONDARY strength with numeric collation. compare
 * orders every pair by the collator on the whole strings. Only where it ties on strings with
 * digits does it use compareWithNumeric, which reads digit runs as Long values through
 * extractNumber and collates other chars one at a time, so "v2" precedes "v02".
 */
package com.lorviro.native_collator

import android.icu.text.Collator
import android.icu.text.RuleBasedCollator
import android.icu.util.ULocale

import java.util.Comparator
import java.util.Locale

/**
 * 高性能本地化自然排序比較器
 * 
 * 特色：
 * 1. 數字段落使用數值比較
 * 2. 非數字段落使用本地化 Collator 排序
 * 3. 支援拼音排序、大小寫不敏感等本地化特性
 * 4. 完整的 Unicode 支援
 */
class LocaleAwareNaturalComparator(private val locale: Locale = Locale.getDefault()) : Comparator<String> {

    /**
     * 本地化排序器 - 使用 ICU Collator 支援拼音排序
     */
    private val collator: Collator = Collator.getInstance(ULocale.forLocale(locale)).apply {
        strength = Collator.SECONDARY  // 忽略大小寫
        // 對於中文等語言，啟用數值排序會讓數字按數值順序排列
        if (this is RuleBasedCollator) {
            // Numeric collation is requested only on RuleBasedCollator instances, and any
            // exception is swallowed so construction still succeeds.
            try {
                setNumericCollation(true)
            } catch (e: Exception) {
                // 某些語言可能不支援此選項，忽略錯誤
            }
        }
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

                // Equal values let both indexes jump past their runs.
                val comparison = num1.compareTo(num2)
                if (comparison != 0) return comparison

                i1 = newIndex1
                i2 = newIndex2
                continue
            }

            // 使用本地化 Collator 比較字元
            val char1 = str1.substring(i1, i1 + 1)
            val char2 = str2.substring(i2, i2 + 1)
            val comparison = collator.compare(char1, char2)
            if (comparison != 0) return comparison

            i1++
            i2++
        }

        // The side with characters left sorts later, so "v02" precedes "v2a"; when both ended,
        // the whole-length difference decides: "v2" vs "v02" gives 2 - 3 = -1, and case-only
        // differences tie at 0.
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

        while (i < str.length && str[i].isDigit()) {
            numberStr.append(str[i])
            i++
        }

        // Only a run too long for a Long gives null; it counts as larger than any that fits.
        return Pair(numberStr.toString().toLongOrNull() ?: Long.MAX_VALUE, i)
    }

    /**
     * 主要比較邏輯
     */
    override fun compare(s1: String?, s2: String?): Int {
        if (s1 == null && s2 == null) return 0
        if (s1 == null) return -1
        if (s2 == null) return 1

        // 快速檢查：如果字串都不包含數字，使用標準排序
        val hasDigit1 = s1.any { it.isDigit() }
        val hasDigit2 = s2.any { it.isDigit() }

        // Whole-string collation weighs letter differences anywhere before accent differences:
        // "áb" vs "ac" and "áb" vs "ac1" are both negative here, whereas the per-char walk would
        // decide at 'á' vs 'a'; so every pair takes the collator first, and the walk only breaks
        // its ties between strings with digits.
        val collated = collator.compare(s1, s2)
        if ((!hasDigit1 && !hasDigit2) || collated != 0) {
            // 純文字，或 Collator 已分出先後時，直接使用其結果
            return collated
        }

        // 含數字且 Collator 相同時使用自然排序比較
        return compareWithNumeric(s1, s2)
    }

    companion object {


        /**
         * 快速創建實例的工廠方法
         */
        fun forDefault() = LocaleAwareNaturalComparator(Locale.getDefault())
        fun forEnglish() = LocaleAwareNaturalComparator(Locale.US)
        fun forChinese() = LocaleAwareNaturalComparator(Locale.CHINA)
        fun forJapanese() = LocaleAwareNaturalComparator(Locale.JAPAN)
    }
}

/*
 * Extension functions sort string lists with the comparator SmartLocaleComparator.create builds
 * for a locale, defaulting to Locale.getDefault() read at each call.
 */

/**
 * 示例：使用 SmartLocaleComparator 进行 Locale-aware 的自然排序
 *
 * 特点：
 * 1. 处理重音符号（café vs cafe）
 * 2. 支持不同语言的排序规则
 * 3. Locale-aware（中文、日文、英文等）
 */

/**
 * 方案 1：返回按 locale 排序后的新列表
 */
fun List<String>.sortByLocale(
    locale: Locale = Locale.getDefault()
): List<String> {
    // sortedWith returns a new stable-sorted list, so the receiver stays unchanged.
    return this.sortedWith(SmartLocaleComparator.create(locale))
}

/**
 * 方案 2：按 locale 原地排序
 */
fun MutableList<String>.sortByLocaleInPlace(locale: Locale = Locale.getDefault()) {
    this.sortWith(SmartLocaleComparator.create(locale))
}
