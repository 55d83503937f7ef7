/*
 * Logs how naturalSort and NaturalStringComparator order sample names that mix symbols, digits,
 * Han characters and Latin letters in either case. Each function builds its own fixed list, logs
 * it, then logs a sorted copy. The headings state an expected order, but the printed order comes
 * only from those sorting calls. Nothing is returned, and TAG is the only shared state.
 */
package com.lorviro.native_collator

import android.util.Log

/**
 * 自然排序使用示例
 *
 * 多种字符混排：符号、数字、中文、字母
 */
object NaturalSortExample {
    private const val TAG = "NaturalSortExample"

    /**
     * 比较两个字符串
     */
    fun compareExample(str1: String, str2: String) {
        // Builds a new comparator on every call. Only the sign of compare picks the message, so a
        // result of -3 for ("x", "y") logs "x < y", and exactly 0 logs equality.
        val comparator = NaturalStringComparator()
        val result = comparator.compare(str1, str2)

        val message = when {
            result < 0 -> "$str1 < $str2"
            result > 0 -> "$str1 > $str2"
            else -> "$str1 = $str2"
        }
        Log.d(TAG, "比较结果: $message")
    }

    /**
     * 执行完整示例
     */
    fun runExample() {
        Log.d(TAG, "========== 自然排序示例 ==========")

        // 测试数据：包含各种类型的字符
        val testData = listOf(
            "@readme.md",           // 符号
            "#hash.txt",            // 符号
            "!important.txt",       // 符号
            "file2.txt",            // 字母 + 数字
            "file11.txt",           // 字母 + 数字
            "file1.txt",            // 字母 + 数字
            "file100.txt",          // 字母 + 数字
            "文件3.doc",             // 中文 + 数字
            "文件1.doc",             // 中文 + 数字
            "阿里巴巴.txt",         // 中文
            "百度.txt",             // 中文
            "腾讯.txt",             // 中文
            "字节跳动.txt",         // 中文
            "abc.txt",              // 字母
            "XYZ.txt",              // 字母（大写）
            "Apple.txt",            // 字母
            "banana.txt",           // 字母（小写）
            "CHERRY.txt",           // 字母（大写）
            "2023报告.pdf",         // 数字开头
            "2022报告.pdf",         // 数字开头
            "readme123.md",         // 字母 + 数字
            "readme12.md"           // 字母 + 数字
        )

        // 原始列表
        Log.d(TAG, "\n原始列表:")
        testData.forEachIndexed { index, item ->
            Log.d(TAG, "${index + 1}. $item")
        }

        // 自然排序
        val sorted = testData.naturalSort()

        // The heading is fixed text; the list printed below it is whatever naturalSort returned
        // for testData.
        Log.d(TAG, "\n排序后 (符号 > 数字 > 中文 > 字母):")
        sorted.forEachIndexed { index, item ->
            Log.d(TAG, "${index + 1}. $item")
        }

        Log.d(TAG, "\n========== 测试完成 ==========")
    }

    /**
     * 大小写测试
     */
    fun testCaseInsensitiveSort() {
        Log.d(TAG, "========== 字母不区分大小写排序测试 ==========")

        // Each word appears in three casings, so the output shows how ties between case variants
        // are ordered.
        val mixedCase = listOf(
            "Apple",
            "apple",
            "APPLE",
            "Banana",
            "banana",
            "BANANA",
            "Cherry",
            "cherry"
        )

        val sorted = mixedCase.naturalSort()

        Log.d(TAG, "\n不区分大小写排序结果:")
        sorted.forEachIndexed { index, item ->
            Log.d(TAG, "${index + 1}. $item")
        }
    }

    /**
     * 中文拼音测试
     */
    fun testChinesePinyin() {
        Log.d(TAG, "========== 中文拼音排序测试 ==========")

        // Holds only Han names, so the printed order shows how naturalSort ranks Han characters
        // against one another.
        val chinese = listOf(
            "张三",
            "李四",
            "王五",
            "赵六",
            "阿强",
            "白云",
            "陈明"
        )

        val sorted = chinese.naturalSort()

        Log.d(TAG, "\n按拼音排序:")
        sorted.forEachIndexed { index, item ->
            Log.d(TAG, "${index + 1}. $item")
        }
    }

    /**
     * 数字自然排序测试
     */
    fun testNumberNaturalSort() {
        Log.d(TAG, "========== 数字自然排序测试 ==========")

        // Chapters 1, 2, 3, 10 and 20 are deliberately shuffled. Code-unit order would put 第10章
        // before 第2章 because '1' < '2', so a numeric result here shows that digit runs are
        // compared as numbers.
        val numbers = listOf(
            "第10章.txt",
            "第2章.txt",
            "第1章.txt",
            "第20章.txt",
            "第3章.txt"
        )

        val sorted = numbers.naturalSort()

        Log.d(TAG, "\n自然排序结果:")
        sorted.forEachIndexed { index, item ->
            Log.d(TAG, "${index + 1}. $item")
        }
    }
}
