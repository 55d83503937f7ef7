/*
 * Extension helpers that sort string lists with a new FinderStyleComparator on each call.
 */
@file:JvmName("FinderStyleComparatorKt")

package com.lorviro.native_collator

import java.util.Locale

/**
 * 擴展函數 - 提供便捷的排序方法
 */
fun List<String>.sortFinderStyle(locale: Locale = Locale.getDefault()): List<String> {
    return this.sortedWith(FinderStyleComparator(locale))
}

/**
 * 擴展函數 - 就地排序
 */
fun MutableList<String>.sortFinderStyleInPlace(locale: Locale = Locale.getDefault()) {
    // Sorts the receiver itself; sortFinderStyle returns a new list instead.
    this.sortWith(FinderStyleComparator(locale))
}
