/*
 * Picks the natural comparator for a locale: the ICU one where android.icu exists (API 24), else
 * the java.text one.
 */
package com.lorviro.native_collator

import android.os.Build
import java.util.Comparator
import java.util.Locale

object SmartLocaleComparator {
    fun create(locale: Locale = Locale.getDefault()): Comparator<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleAwareNaturalComparator(locale)
        } else {
            LegacyLocaleAwareComparator(locale)
        }
}
