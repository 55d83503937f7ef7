/*
 * Logs orderings of fixed sample lists so that plain String.compareTo sorting, naturalSort and
 * sortByLocale under several locales can be compared side by side in logcat. Each public function
 * stands alone: it builds its own list, logs it, then logs each sorted copy under a heading.
 * Nothing is returned, and the only shared state is TAG. The source lists are listOf values and
 * are re-sorted from scratch for every method, so no step sees another's result.
 */
package com.lorviro.native_collator

import android.os.Build
import android.util.Log
import java.util.Locale

/**
 * 使用示例：不同场景下的字符串比较
 *
 * 说明：这个示例说明了为什么在某些场景下应该使用 ICU Collator
 * 而不仅仅是简单的 compareTo() 方法
 */
object LocaleComparisonExample {

    /**
     * Log tag used by every function here, so all output can be filtered together.
     */
    private const val TAG = "LocaleComparison"

    /**
     * 三种排序方法的对比
     */
    fun compareAllMethods() {
        Log.d(TAG, "========== 比较不同排序方法 ==========")
        // Logs the SDK level next to the results so that runs on different devices can be told
        // apart.
        Log.d(TAG, "Android API Level: ${Build.VERSION.SDK_INT}")

        // The samples mix case, digit runs of different lengths, accents, Han characters and kana,
        // so each method's handling of them shows in the order.
        val testCases = listOf(
            "file10.txt",
            "file2.txt",
            "File1.txt",
            "文档3",
            "文档10",
            "résumé.pdf",
            "resume.pdf",
            "Über.txt",
            "uber.txt",
            "日本語ファイル",
            "にほんご"
        )

        Log.d(TAG, "\n原始列表:")
        testCases.forEachIndexed { index, item ->
            Log.d(TAG, "${index + 1}. $item")
        }

        Log.d(TAG, "\n=== 方法1: 标准 compareTo 排序 ===")
        // sorted() uses String.compareTo, which compares UTF-16 code units. Uppercase ASCII
        // therefore comes before lowercase ("File1.txt" before "file10.txt", because 'F' is 0x46
        // and 'f' is 0x66), and "file10.txt" comes before "file2.txt" because '1' < '2'.
        val sortedStandard = testCases.sorted()
        sortedStandard.forEachIndexed { index, item ->
            Log.d(TAG, "${index + 1}. $item")
        }

        Log.d(TAG, "\n=== 方法2: 自定义自然排序 (符号>数字>中文>字母) ===")
        val sortedCustom = testCases.naturalSort()
        sortedCustom.forEachIndexed { index, item ->
            Log.d(TAG, "${index + 1}. $item")
        }

        Log.d(TAG, "\n=== 方法3: Locale-aware 排序（中文） ===")
        // Methods 3 to 5 sort the same list and differ only in the locale passed to sortByLocale.
        val sortedChina = testCases.sortByLocale(Locale.CHINA)
        sortedChina.forEachIndexed { index, item ->
            Log.d(TAG, "${index + 1}. $item")
        }

        Log.d(TAG, "\n=== 方法4: Locale-aware 排序（日文） ===")
        val sortedJapan = testCases.sortByLocale(Locale.JAPAN)
        sortedJapan.forEachIndexed { index, item ->
            Log.d(TAG, "${index + 1}. $item")
        }

        Log.d(TAG, "\n=== 方法5: Locale-aware 排序（英文） ===")
        val sortedUS = testCases.sortByLocale(Locale.US)
        sortedUS.forEachIndexed { index, item ->
            Log.d(TAG, "${index + 1}. $item")
        }
    }

    /**
     * 动态切换语言环境
     */
    fun dynamicLocaleSwitch() {
        Log.d(TAG, "========== 动态切换语言环境 ==========")

        // The digit strings "10" and "2" are included because in plain code-unit order "10" comes
        // before "2".
        val strings = listOf("Apple", "阿里", "あいう", "Über", "10", "2")

        val locales = listOf(
            Locale.US to "英文",
            Locale.CHINA to "中文",
            Locale.JAPAN to "日文",
            Locale.GERMANY to "德文"
        )

        Log.d(TAG, "\n原始列表: $strings")

        // Destructures each Pair into a locale and its log label, and sorts the unchanged source
        // list again for every locale.
        locales.forEach { (locale, name) ->
            Log.d(TAG, "\n使用 $name 环境排序:")
            val sorted = strings.sortByLocale(locale)
            Log.d(TAG, sorted.joinToString(", "))
        }
    }

    /**
     * macOS Finder 风格的排序
     */
    fun macOSStyleComparison() {
        Log.d(TAG, "========== macOS Finder 风格对比 ==========")

        val files = listOf(
            "@special",
            "File 2",
            "file 10",
            "File 1",
            "文档.txt",
            "README.md",
            "readme.txt"
        )

        Log.d(TAG, "\n原始列表:")
        files.forEach { Log.d(TAG, it) }

        Log.d(TAG, "\nmacOS Finder 风格 (Locale-aware):")
        // With no argument, sortByLocale falls back to Locale.getDefault(), so this output depends
        // on the device's language setting.
        val macOSStyle = files.sortByLocale()
        macOSStyle.forEach { Log.d(TAG, it) }

        Log.d(TAG, "\n自定义规则 (符号>数字>中文>字母):")
        val customStyle = files.naturalSort()
        customStyle.forEach { Log.d(TAG, it) }
    }

    /**
     * 性能测试
     */
    fun performanceTest() {
        Log.d(TAG, "========== 性能测试 ==========")

        // 生成测试数据
        val testData = (1..1000).map { "file${(it * 17) % 1000}.txt" }

        // 测试1: 标准 compareTo
        val start1 = System.nanoTime()
        // The sorted result is discarded; only the elapsed time of the call is measured.
        testData.sorted()
        // Dividing nanoseconds by 1_000_000.0 gives fractional milliseconds, for example 2_500_000
        // ns becomes 2.5 ms.
        val time1 = (System.nanoTime() - start1) / 1_000_000.0
        Log.d(TAG, "标准排序: ${time1}ms")

        // 测试2: 自定义自然排序
        val start2 = System.nanoTime()
        testData.naturalSort()
        val time2 = (System.nanoTime() - start2) / 1_000_000.0
        Log.d(TAG, "自定义自然排序: ${time2}ms")

        // 测试3: Locale-aware 排序
        val start3 = System.nanoTime()
        // Uses the default locale, so this timing also depends on the device setting.
        testData.sortByLocale()
        val time3 = (System.nanoTime() - start3) / 1_000_000.0
        Log.d(TAG, "Locale-aware 排序: ${time3}ms")
    }

    /**
     * 重音符号处理测试
     */
    fun testAccentsAndDiacritics() {
        Log.d(TAG, "========== 重音符号测试 ==========")

        // The entries differ only by case or accents, so the three locale runs below show how each
        // locale treats those differences.
        val words = listOf(
            "cafe",
            "café",
            "Café",
            "CAFÉ",
            "resume",
            "résumé",
            "Resume",
            "über",
            "uber",
            "Über"
        )

        Log.d(TAG, "\n原始列表:")
        words.forEach { Log.d(TAG, it) }

        Log.d(TAG, "\n英文环境排序 (忽略重音):")
        words.sortByLocale(Locale.US).forEach { Log.d(TAG, it) }

        Log.d(TAG, "\n法文环境排序:")
        words.sortByLocale(Locale.FRANCE).forEach { Log.d(TAG, it) }

        Log.d(TAG, "\n德文环境排序:")
        words.sortByLocale(Locale.GERMANY).forEach { Log.d(TAG, it) }
    }

    /**
     * CJK（中日韩）文字排序测试
     */
    fun testCJKSorting() {
        Log.d(TAG, "========== CJK 文字排序测试 ==========")

        // Mixes Han, hiragana, katakana and Hangul to show how each locale orders whole scripts
        // against each other.
        val cjk = listOf(
            "阿里巴巴",
            "百度",
            "腾讯",
            "字节跳动",
            "あいうえお",
            "かきくけこ",
            "アイウエオ",
            "가나다",
            "아이우"
        )

        Log.d(TAG, "\n原始列表:")
        cjk.forEach { Log.d(TAG, it) }

        Log.d(TAG, "\n中文环境排序:")
        cjk.sortByLocale(Locale.CHINA).forEach { Log.d(TAG, it) }

        Log.d(TAG, "\n日文环境排序:")
        cjk.sortByLocale(Locale.JAPAN).forEach { Log.d(TAG, it) }

        Log.d(TAG, "\n韩文环境排序:")
        cjk.sortByLocale(Locale.KOREA).forEach { Log.d(TAG, it) }
    }

    /**
     * 数字自然排序测试
     */
    fun testNumericSorting() {
        Log.d(TAG, "========== 数字自然排序测试 ==========")

        // The chapter labels and dotted version strings contain multi-digit runs. Whether they
        // come out in numeric order depends on the comparator that SmartLocaleComparator.create
        // returns for the default locale.
        val numbers = listOf(
            "第1章",
            "第2章",
            "第10章",
            "第20章",
            "第3章",
            "v1.2.3",
            "v1.10.0",
            "v1.2.10"
        )

        Log.d(TAG, "\n原始列表:")
        numbers.forEach { Log.d(TAG, it) }

        Log.d(TAG, "\n使用 ICU 数字排序:")
        numbers.sortByLocale().forEach { Log.d(TAG, it) }
    }
}
