/*
 * Helpers for inspecting an on-screen view hierarchy. They map each line of a LineLayout to a
 * screen rect, build a ViewNode tree recursively, decide whether a view is visible or a drawable
 * holds real pixel content, and add or remove draw listeners. The functions keep no shared state
 * and are called independently. traverse leaves the choice of groups to skip and the shape of each
 * node to NodeFilter and ViewNode.create.
 */
package unnamed

import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.VectorDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.annotation.ColorInt

/**
 * Returns one rect per line. A null layout returns globalRect alone. offsetX shifts x and
 * offsetY shifts y.
 */
fun buildLayoutRects(
    layout: LineLayout?,
    globalRect: Rect,
    offsetX: Int,
    offsetY: Int
): List<Rect> {
    // The caller's globalRect object itself is returned, not a copy.
    if (layout == null) return listOf(globalRect)
    val globalRects = ArrayList<Rect>()
    for (i in 0 until layout.lineCount()) {
        val startLocal = layout.lineStart(i)
        val startPrimary = layout.primaryHorizontal(i, startLocal).toInt()
        val lineOffset = layout.lineOffset(i)
        var endLocal = layout.lineEnd(i)
        // Traced: lineEnd 20 with lineOffset 5 queries index 20 - 5 + 1 = 16; with lineOffset 0 it
        // queries 20.
        var endPrimaryOffset = layout.primaryHorizontal(i, endLocal - lineOffset + if (lineOffset > 0) 1 else 0).toInt()
        // When the end x comes out as 0 on a non-empty line, the previous index is used and 1
        // pixel is added, so the rect keeps some width. E.g. endLocal 12 becomes 11, and x 50
        // gives 51.
        if (endPrimaryOffset == 0 && endLocal > 0) {
            endLocal -= 1
            endPrimaryOffset = layout.primaryHorizontal(i, endLocal).toInt() + 1
        }
        val lineTop = layout.lineTop(i)
        val lineBottom = layout.lineBottom(i)

        val rect = Rect()
        // Example: left 100, offsetX 4, startPrimary 10 gives 114.
        rect.left = globalRect.left + offsetX + startPrimary
        // Width is end x minus start x; top and height follow the same pattern with offsetY and
        // the line's top and bottom.
        rect.right = rect.left + (endPrimaryOffset - startPrimary)
        rect.top = globalRect.top + offsetY + lineTop
        rect.bottom = rect.top + (lineBottom - lineTop)
        globalRects.add(rect)
    }
    return globalRects
}

fun View.traverse(parentNode: ViewNode, options: TraverseOptions) {
    // Non-groups, skipped groups and empty groups return without calling setChildren on
    // parentNode.
    if (this !is ViewGroup) return
    val skipped = NodeFilter.shouldSkip(this, parentNode, options)
    if (skipped || childCount == 0) return
    val childrenInfo = ArrayList<ViewNode>(childCount)
    for (i in 0..<childCount) {
        // Null children are skipped, and each node gets the index reported by indexOfChild.
        val child = getChildAt(i) ?: continue
        val childInfo = ViewNode.create(child, parentNode, indexOfChild(child), options)
        childrenInfo.add(childInfo)
        // Depth-first: each child's whole subtree is built before the next sibling, and the
        // parent's child list is set only after the loop ends.
        child.traverse(childInfo, options)
    }
    parentNode.setChildren(childrenInfo)
}

fun addDrawListenerSafely(view: View?, listener: ViewTreeObserver.OnDrawListener) {
    // A null view or dead observer makes this a no-op, and an IllegalStateException thrown while
    // adding is swallowed.
    if (view == null || view.viewTreeObserver == null) return
    val observer = view.viewTreeObserver
    if (!observer.isAlive) return
    try {
        view.viewTreeObserver.addOnDrawListener(listener)
    } catch (_: IllegalStateException) {
    }
}

/**
 * 把颜色的 alpha 通道设为完全不透明
 */
@ColorInt
fun withFullAlpha(@ColorInt color: Int): Int = 0xFF000000.toInt() or color

/**
 * 过滤无实际像素内容的 Drawable。
 */
fun isMeaningfulDrawable(drawable: Drawable?): Boolean {
    // These drawable types count as having no pixel content, whatever they contain.
    if (drawable is InsetDrawable ||
        drawable is ColorDrawable ||
        drawable is VectorDrawable ||
        drawable is GradientDrawable
    ) {
        return false
    }
    if (drawable is BitmapDrawable) {
        val bitmap = drawable.bitmap ?: return false
        // Both sides must exceed 10 px: 11x11 passes, 10x200 fails, and a recycled or missing
        // bitmap fails. Any other drawable type returns true.
        return !bitmap.isRecycled && bitmap.height > 10 && bitmap.width > 10
    }
    return true
}

/**
 * The Rect is null when an early check fails; otherwise it is returned with whatever
 * getGlobalVisibleRect wrote into it.
 */
fun View.isVisibleToUser(): Pair<Boolean, Rect?> {
    if (!isAttachedToWindow) {
        return false to null
    }
    if (windowVisibility != View.VISIBLE) {
        return false to null
    }

    // 遍历 parent 链：alpha == 0 或 visibility != VISIBLE 就视为不可见
    var parent: Any? = this
    while (parent is View) {
        val tAlpha = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            parent.transitionAlpha else 1f          // API < 29 没有 transitionAlpha
        if (parent.alpha <= 0f || tAlpha <= 0f || parent.visibility != View.VISIBLE) {
            return false to null
        }
        parent = parent.parent
    }

    // 所有 ancestor 都通过，再用全局可见判定补全裁剪等情况
    val rect = Rect()
    val point = Point()
    // The Boolean comes straight from getGlobalVisibleRect, so a view fully clipped by its parents
    // reports false even though every ancestor passed. The point it fills is not used.
    return getGlobalVisibleRect(rect, point) to rect
}


/**
 * Mirrors addDrawListenerSafely: null view or dead observer means no-op, and an
 * IllegalStateException is swallowed.
 */
fun removeDrawListenerSafely(view: View?, listener: ViewTreeObserver.OnDrawListener) {
    if (view == null || view.viewTreeObserver == null) return
    val observer = view.viewTreeObserver
    if (!observer.isAlive) return
    try {
        view.viewTreeObserver.removeOnDrawListener(listener)
    } catch (_: IllegalStateException) {
    }
}
