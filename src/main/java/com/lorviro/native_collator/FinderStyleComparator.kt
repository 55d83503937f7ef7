/*
 * Sorts strings in a natural, Finder-like order. compare normalizes both inputs to NFC and passes
 * them to compareFinderStyle, which walks the two strings by index. Runs of ASCII digits are
 * compared by numeric value through extractNumericSegment and compareNumericValues. Other
 * characters are compared one at a time, case-blind, by letterCollator; when the walk ends level,
 * the locale's two-stage ICU collator held in textCollator lets case decide. Each segment helper
 * returns a SegmentCompareResult carrying both advanced indexes, so the walk resumes past whatever
 * the segment consumed.
 */
package com.lorviro.native_collator

import android.icu.text.Collator
import android.icu.util.ULocale

import java.text.Normalizer
import java.util.Comparator
import java.util.Locale

/**
 * Finder 風格比較器
 * 
 * 特色：
 * 1. 使用索引遍歷比較
 * 2. 支援完整 locale（包含 country）
 * 3. 本地化排序（拼音、音序等）
 */
class FinderStyleComparator(private val locale: Locale = Locale.getDefault()) : Comparator<String> {

    /**
     * 數字段落：去除前導零後的數值、原始長度與結束索引
     */
    data class NumericSegment(val numericValue: String, val originalLength: Int, val endIndex: Int)

    /**
     * 段落比較結果
     */
    data class SegmentCompareResult(val comparisonResult: Int, val newIndex1: Int, val newIndex2: Int)

    /**
     * 文字排序器 - 使用 ICU 實現
     */
    private val textCollator = createTextCollator()

    /**
     * 逐字比較用的排序器（忽略大小寫），大小寫只在其餘全部相同時由 textCollator 決定
     */
    private val letterCollator = Collator.getInstance(ULocale.forLocale(locale)).apply {
        strength = Collator.SECONDARY
    }

    /**
     * 創建文字排序器（使用兩階段比較以正確處理大小寫）
     */
    private fun createTextCollator(): Comparator<String> {
        /**
         * Always returns the ICU variant; JavaTextCollator offers the same two-stage scheme over
         * java.text.Collator.
         */
        return IcuTextCollator(locale)
    }

    /**
     * ICU 排序器實現（兩階段比較：先忽略大小寫，再區分大小寫）
     */
    class IcuTextCollator(locale: Locale) : Comparator<String> {
        private val collator = Collator.getInstance(ULocale.forLocale(locale)).apply {
            // SECONDARY strength ignores case but still separates accents, so "a" and "A" tie here
            // while "a" and "á" do not.
            strength = Collator.SECONDARY  // 忽略大小寫
        }
        private val caseSensitiveCollator = Collator.getInstance(ULocale.forLocale(locale)).apply {
            // TERTIARY strength also weighs case, so this collator only breaks ties the first one
            // leaves.
            strength = Collator.TERTIARY  // 開始關注大小寫
        }

        override fun compare(s1: String?, s2: String?): Int {
            val str1 = s1 ?: ""
            val str2 = s2 ?: ""
            
            // 第一階段：忽略大小寫的比較
            val primaryResult = collator.compare(str1, str2)
            // A letter or accent difference settles the order before case is looked at, so "a" vs
            // "B" is decided by the letters alone.
            if (primaryResult != 0) {
                return primaryResult
            }
            
            // 第二階段：其餘相同時，考慮大小寫
            // Strings equal even at TERTIARY strength return 0.
            return caseSensitiveCollator.compare(str1, str2)
        }
    }

    /**
     * Java Collator 排序器實現（兩階段比較：先忽略大小寫，再區分大小寫）
     */
    class JavaTextCollator(locale: Locale) : Comparator<String> {
        private val collator = java.text.Collator.getInstance(locale).apply {
            strength = java.text.Collator.SECONDARY  // 忽略大小寫
            // Canonical decomposition makes precomposed and combining-mark forms of the same text
            // collate alike.
            decomposition = java.text.Collator.CANONICAL_DECOMPOSITION
        }
        private val caseSensitiveCollator = java.text.Collator.getInstance(locale).apply {
            strength = java.text.Collator.TERTIARY  // 開始關注大小寫
            decomposition = java.text.Collator.CANONICAL_DECOMPOSITION
        }

        /**
         * Null is treated exactly like an empty string.
         */
        override fun compare(s1: String?, s2: String?): Int {
            val str1 = s1 ?: ""
            val str2 = s2 ?: ""
            
            // 第一階段：忽略大小寫的比較
            val primaryResult = collator.compare(str1, str2)
            if (primaryResult != 0) {
                return primaryResult
            }
            
            // 第二階段：其餘相同時，考慮大小寫
            return caseSensitiveCollator.compare(str1, str2)
        }
    }
    /**
     * Nulls sort before any string and two nulls tie; equal contents return 0 before any
     * normalization work.
     */
    override fun compare(s1: String?, s2: String?): Int {
        // 處理 null 值
        if (s1 == null && s2 == null) return 0
        if (s1 == null) return -1
        if (s2 == null) return 1
        if (s1 == s2) return 0

        // Unicode 標準化（NFC - 規範合成）
        val normalized1 = Normalizer.normalize(s1, Normalizer.Form.NFC)
        // NFC matters because the walk compares single chars: a decomposed "é" (e plus a combining
        // accent) would otherwise meet a precomposed "é" as two chars and mismatch.
        val normalized2 = Normalizer.normalize(s2, Normalizer.Form.NFC)

        // 執行 Finder 風格比較
        return compareFinderStyle(normalized1, normalized2)
    }

    /**
     * 核心比較邏輯 - 使用索引遍歷
     */
    private fun compareFinderStyle(s1: String, s2: String): Int {
        var index1 = 0
        var index2 = 0

        // The loop ends as soon as either string is exhausted; leftover characters are judged
        // after it.
        while (index1 < s1.length && index2 < s2.length) {
            val char1 = s1[index1]
            val char2 = s2[index2]

            // 快速路徑：兩個都是數字
            if (char1.isDigit() && char2.isDigit()) {
                // Both sides start a digit run: "file2" vs "file10" reach here at index 4 and
                // return negative because "2" has fewer significant digits than "10".
                val result = compareNumericSegments(s1, index1, s2, index2)
                if (result.comparisonResult != 0) return result.comparisonResult
                
                // Reached only when the runs tie in value, in trailing text and in digit count, so
                // both runs are skipped whole.
                index1 = result.newIndex1
                index2 = result.newIndex2
                continue
            }

            // 快速路徑：一個是數字，一個不是（Finder 規則：數字優先於字母）
            if (char1.isDigit()) {
                // A digit meeting a letter sorts first, so "1a" precedes "a1"; against punctuation
                // or another non-letter, the collator decides from the two chars.
                return if (char2.isLetter()) -1 else compareChars(char1, char2)
            }
            if (char2.isDigit()) {
                return if (char1.isLetter()) 1 else compareChars(char1, char2)
            }

            // 兩個都是非數字，使用本地化比較
            val result = compareCharSegments(s1, index1, s2, index2)
            // Zero means the non-digit runs matched until a digit or the end on both sides.
            if (result.comparisonResult != 0) return result.comparisonResult
            
            index1 = result.newIndex1
            index2 = result.newIndex2
        }

        // 處理剩餘字串長度
        if (index1 < s1.length) return 1
        // The string with characters left over sorts after the one that ended.
        if (index2 < s2.length) return -1

        // Level all the way, so only case is left: "beta" vs "Beta" is negative, lower case first.
        return textCollator.compare(s1, s2)
    }

    /**
     * 數字段落比較
     */
    private fun compareNumericSegments(
        s1: String, startIndex1: Int,
        s2: String, startIndex2: Int
    ): SegmentCompareResult {
        // 提取數字並計算新索引
        val num1 = extractNumericSegment(s1, startIndex1)
        // Only '0'..'9' count here, through the companion's isDigit, so digits from other scripts
        // take the character path instead.
        val num2 = extractNumericSegment(s2, startIndex2)
        
        // 比較數字值（已去除前導零）
        val numericComparison = compareNumericValues(num1.numericValue, num2.numericValue)
        // Value wins first: "9" vs "10" gives 1 - 2 = -1.
        if (numericComparison != 0) {
            return SegmentCompareResult(numericComparison, num1.endIndex, num2.endIndex)
        }
        
        // 數字值相同時，按 Finder 規則進行後續比較
        val hasMoreChars1 = num1.endIndex < s1.length
        // With equal values, the side whose string continues after its digits sorts later, so "4"
        // precedes "4dx".
        val hasMoreChars2 = num2.endIndex < s2.length
        
        // 規則：較短的數字字串優先（如 "4" < "4dx"）
        if (!hasMoreChars1 && hasMoreChars2) {
            return SegmentCompareResult(-1, num1.endIndex, num2.endIndex)
        }
        if (hasMoreChars1 && !hasMoreChars2) {
            return SegmentCompareResult(1, num1.endIndex, num2.endIndex)
        }
        
        // 數值相同時，依原始長度（含前導零）比較
        val lengthComparison = num1.originalLength - num2.originalLength
        // Same value and both strings continue or both end: more leading zeros sort later, so
        // "007" vs "7" yields 3 - 1 = 2 and "7" comes first.
        if (lengthComparison != 0) {
            return SegmentCompareResult(lengthComparison, num1.endIndex, num2.endIndex)
        }
        
        // Zero lets the main loop continue with both indexes past the runs.
        return SegmentCompareResult(0, num1.endIndex, num2.endIndex)
    }

    /**
     * 字元段落比較 - 使用本地化 Collator
     */
    private fun compareCharSegments(
        s1: String, startIndex1: Int, 
        s2: String, startIndex2: Int
    ): SegmentCompareResult {
        var i1 = startIndex1
        var i2 = startIndex2
        
        // 逐字符比較，直到遇到數字或字串結束
        while (i1 < s1.length && !s1[i1].isDigit() && i2 < s2.length && !s2[i2].isDigit()) {
            val char1 = s1[i1]
            val char2 = s2[i2]
            
            // Each char is collated alone and case-blind: in "aZ" vs "Ab", 'a' vs 'A' ties and
            // 'Z' vs 'b' decides.
            val result = letterCollator.compare(char1.toString(), char2.toString())
            if (result != 0) {
                return SegmentCompareResult(result, i1, i2)
            }
            
            i1++
            i2++
        }
        
        // 一方仍是非數字字元而另一方已到數字或結尾時，非數字的一方排後
        if (i1 < s1.length && !s1[i1].isDigit()) {
            // The left side still has text while the right side reached a digit or its end, so
            // "ab" vs "a" and "ab" vs "a1" both give 1.
            return SegmentCompareResult(1, i1, i2)
        }
        if (i2 < s2.length && !s2[i2].isDigit()) {
            return SegmentCompareResult(-1, i1, i2)
        }
        
        // Both sides stopped at a digit or an end together, so the main loop decides what comes
        // next.
        return SegmentCompareResult(0, i1, i2)
    }

    /**
     * 單字元比較 - 使用本地化 Collator
     */
    private fun compareChars(char1: Char, char2: Char): Int {
        // Reached only when one side is a digit and the other is not a letter.
        return textCollator.compare(char1.toString(), char2.toString())
    }

    /**
     * 提取數字段落並返回新索引
     */
    private fun extractNumericSegment(s: String, startIndex: Int): NumericSegment {
        val digitsBuilder = StringBuilder()
        var index = startIndex
        
        while (index < s.length && s[index].isDigit()) {
            digitsBuilder.append(s[index])
            index++
        }
        
        val originalPart = digitsBuilder.toString()
        val originalLength = originalPart.length
        // Dropping leading zeros lets values compare by digit count; an all-zero run like "000"
        // becomes "0" with originalLength 3.
        val raw = originalPart.trimStart('0')
        val numericValue = if (raw.isEmpty()) "0" else raw
        
        // endIndex is the first position after the run, or the string length.
        return NumericSegment(numericValue, originalLength, index)
    }
    
    /**
     * 比較數字值（字串形式，避免 Long 轉換 Exception）
     */
    private fun compareNumericValues(num1: String, num2: String): Int {
        // 長度不同時，較短的較小（因為已去除前導零）
        if (num1.length != num2.length) {
            // With no leading zeros, more digits means a larger value: "123" vs "45" gives 3 - 2 =
            // 1. Equal lengths fall to string order, which matches numeric order for digit-only
            // text and never overflows.
            return num1.length - num2.length
        }

        // 長度相同時，字串比較即可
        // (因為是純數字組，字串比較等同數值比較，且避免了 Long 溢位)
        return num1.compareTo(num2)
    }

    /**
     * Declaring isDigit here takes precedence over the standard Unicode Char.isDigit inside the
     * class, so only '0'..'9' start numeric runs, while isLetter stays Unicode-wide.
     */
    companion object {
        /**
         * ASCII 數字檢查（'0'..'9'）
         */
        @Suppress("NOTHING_TO_INLINE")
        private inline fun Char.isDigit(): Boolean {
            return this in '0'..'9'
        }

        /**
         * 快速創建實例的工廠方法
         */
        fun forDefault() = FinderStyleComparator(Locale.getDefault())
        /**
         * Each call builds a new instance with its own collators.
         */
        fun forEnglish() = FinderStyleComparator(Locale.US)
        fun forChinese() = FinderStyleComparator(Locale.CHINA)
        fun forJapanese() = FinderStyleComparator(Locale.JAPAN)
    }
}
