/*
 * Robolectric tests that pin the ordering rules of three string comparators and of the sort
 * helpers built on them, for US and Chinese locales. Each expected list is a worked example: digit
 * runs compare by value, case is either ignored or ranked, and accents and pinyin follow the
 * locale.
 */
package com.lorviro.native_collator

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComparatorsTest {

    @Test
    fun localeAwareNaturalComparatorOrdersDigitRunsAccentsAndPinyin() {
        val english = LocaleAwareNaturalComparator(Locale.US)
        assertEquals(
            listOf("track1.mp3", "Track2.mp3", "track10.mp3"),
            listOf("track10.mp3", "Track2.mp3", "track1.mp3").sortedWith(english)
        )
        assertEquals(listOf("rest", "resume", "résumé"), listOf("résumé", "rest", "resume").sortedWith(english))
        assertEquals(0, english.compare("Abc", "abc"))
        // With and without digits, accents weigh after letters alike; equal numbers leave "a" over.
        assertEquals(listOf("áb", "ac", "ac1"), listOf("áb", "ac1", "ac").sortedWith(english))
        // The digit runs "02" and "2" have the same value, and v02 is expected first, with exactly
        // -1 returned.
        assertEquals(-1, english.compare("v02", "v2a"))
        assertEquals(listOf("阿", "李", "张"), listOf("张", "阿", "李").sortedWith(LocaleAwareNaturalComparator(Locale.CHINA)))
    }

    @Test
    fun legacyComparatorIgnoresCaseAndComparesNumbers() {
        val legacy = LegacyLocaleAwareComparator(Locale.US)
        assertEquals(listOf("a2", "A10", "b2"), listOf("b2", "A10", "a2").sortedWith(legacy))
        assertEquals(0, legacy.compare("Song", "song"))
        assertEquals(-1, legacy.compare("v02", "v2a"))
        // A null left operand sorts before any string.
        assertEquals(-1, legacy.compare(null, "x"))
    }

    @Test
    fun finderStyleComparatorPutsDigitsFirstAndLowerCaseBeforeUpper() {
        val finder = FinderStyleComparator(Locale.US)
        // Names that start with a digit come first, and file2 precedes file02 although both hold
        // 2.
        assertEquals(
            listOf("1a", "a1", "file2", "file02", "file10"),
            listOf("file10", "file2", "1a", "a1", "file02").sortedWith(finder)
        )
        assertEquals(listOf("alpha", "beta", "Beta"), listOf("Beta", "alpha", "beta").sortedWith(finder))
        // Alpha before apple shows that case counts only once the letters tie, as it does between
        // beta and Beta.
        assertEquals(listOf("Alpha", "apple"), listOf("apple", "Alpha").sortedWith(finder))
        // A decomposed é meets the precomposed one after NFC.
        assertEquals(0, finder.compare("caf\u00e9", "cafe\u0301"))
        // Digit runs compare by value, so 4 and 4dx both come before 12, and the shorter 4 leads.
        assertEquals(
            listOf("4", "4dx", "12"),
            listOf("12", "4dx", "4").sortedWith(finder)
        )
    }

    @Test
    fun sortHelpersReturnNewListsOrSortInPlace() {
        val names = listOf("disc10", "Disc2", "disc1")
        assertEquals(listOf("disc1", "Disc2", "disc10"), names.sortByLocale(Locale.US))
        // sortByLocale returns a new list and leaves the source order untouched.
        assertEquals(listOf("disc10", "Disc2", "disc1"), names)
        assertEquals(listOf("disc1", "disc2", "disc10"), listOf("disc10", "disc2", "disc1").sortFinderStyle(Locale.US))

        val inPlace = mutableListOf("b", "10", "a", "9")
        inPlace.sortFinderStyleInPlace(Locale.US)
        // Digits sort before letters, and 9 precedes 10 by value.
        assertEquals(listOf("9", "10", "a", "b"), inPlace)
        val chinese = mutableListOf("张", "阿", "李")
        chinese.sortByLocaleInPlace(Locale.CHINA)
        assertEquals(listOf("阿", "李", "张"), chinese)
    }
}
