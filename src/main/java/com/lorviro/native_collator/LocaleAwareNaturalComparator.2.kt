/*
 * Extension functions sort string lists with the comparator SmartLocaleComparator.create builds
 * for a locale, defaulting to Locale.getDefault() read at each call.
 */
package com.lorviro.native_collator

import java.util.Locale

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
