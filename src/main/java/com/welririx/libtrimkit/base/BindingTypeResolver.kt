package com.welririx.libtrimkit.base

import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Finds the ViewBinding type argument declared on a class's generic superclass by walking up its
 * hierarchy.
 */
object BindingTypeResolver {
    /**
     * 解析 ViewBinding 实现类的核心方法
     *
     * 该方法遍历给定类型的泛型参数，提取并返回适用于 [ViewBinding] 的实现类。
     *
     * @param type 目标类型，用于解析其泛型参数
     * @return 满足类型约束的 Class<out ViewBinding>，若无有效类型则返回 null
     */
    private fun extractViewBindingClass(type: Type?): Class<out ViewBinding>? {
        // 1. 仅处理参数化类型（带泛型的类/接口）
        if (type !is ParameterizedType) return null

        // 2. 遍历所有泛型参数，寻找有效的 ViewBinding 类型
        for (arg in type.actualTypeArguments) {
            // The first matching argument wins. Type variables and wildcards fall to else, so a VB
            // still left generic is not resolved.
            when (arg) {
                // 情况1：直接类类型（如 ProfileFragmentBinding::class.java）
                is Class<*> -> {
                    // Accepts any class implementing ViewBinding, not only generated bindings.
                    @Suppress("UNCHECKED_CAST")
                    if (ViewBinding::class.java.isAssignableFrom(arg)) {
                        // 安全类型转换：确认为 Class<out ViewBinding>
                        return arg as Class<out ViewBinding>
                    }
                    // 类型不匹配则继续检查下一个参数
                    continue
                }

                // 情况2：参数化类型，检查其原始类型
                is ParameterizedType -> {
                    // 获取原始类型
                    val rawType = arg.rawType as? Class<*> ?: continue

                    // A parameterized argument is matched by its raw class.
                    if (ViewBinding::class.java.isAssignableFrom(rawType)) {
                        @Suppress("UNCHECKED_CAST")
                        return rawType as Class<out ViewBinding>
                    }
                    // 类型不匹配则继续检查下一个参数
                    continue
                }
                // 注意：若需支持更复杂的类型（如数组），可在此处扩展
                else -> continue
            }
        }

        // 3. 遍历所有参数后仍未找到匹配类型
        return null
    }

    /**
     * 解析目标类及其父类继承链中定义的 ViewBinding 类型
     *
     * 此方法循环遍历指定类的超类链，识别实现了 [ViewBinding] 接口的泛型类型。
     * 主要应用场景为动态获取特定页面或片段对应的视图绑定类，实现 ViewBinding 实例的自动化初始化。
     *
     * @param clazz 需要解析的目标类，方法将沿其继承链向上查找
     * @param boundaryClass 解析的边界类，当遇到此类时停止向上遍历，通常设置为基类
     * @return 若找到有效的 ViewBinding 类型则返回对应实现类；若未找到或超出边界则返回 null
     */
    fun resolveViewBindingClass(
        clazz: Class<*>,
        boundaryClass: Class<*>,
    ): Class<out ViewBinding>? {
        // Only genericSuperclass is inspected; type arguments on implemented interfaces are
        // ignored.
        var current: Class<*>? = clazz
        //找-为null终止，找-到边界也终止。
        while (current != null && current != boundaryClass) {
            // The nearest subclass that names a binding wins over any further up.
            val extracted = extractViewBindingClass(current.genericSuperclass)
            if (extracted != null) return extracted
            // If boundaryClass is not an ancestor, the walk ends past Object and returns null.
            current = current.superclass // 向父类继续
        }
        // 未找到ViewBinding子类，继承路线错误
        return null
    }
}
