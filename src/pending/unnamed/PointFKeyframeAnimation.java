/*
 * Produces the animated PointF for a keyframe. A non-null point from the callback in e takes
 * precedence; otherwise start and end are blended linearly, with a separate progress for each
 * axis.
 */
package unnamed;

import android.graphics.PointF;

import java.util.List;

/**
 * 位置关键帧动画
 */
public class PointFKeyframeAnimation extends KeyframeAnimation {
    public final PointF tempPoint = new PointF();

    public PointFKeyframeAnimation(List keyframes) {
        super(keyframes);
    }

    @Override
    public PointF i(Keyframe keyframe, float keyframeProgress) {
        // Uses the same progress for both axes.
        return j(keyframe, keyframeProgress, keyframeProgress, keyframeProgress);
    }

    // 动画的实际执行逻辑
    @Override
    public PointF j(Keyframe keyframe, float keyframeProgress, float xProgress, float yProgress) {
        //每个关键帧都必须有起始值和结束值。
        if (keyframe.b == null || keyframe.c == null) {
            // Both values are checked before the casts below, so a keyframe missing either one
            // fails here.
            throw new IllegalStateException("Missing values for keyframe.");
        }

        //使用 progress 计算中间值（线性插值）
        PointF startValue = (PointF) keyframe.b;
        PointF endValue = (PointF) keyframe.c;

        //获取用户自定义回调
        PointF customValue = null;
        if (this.e != null) {
            customValue = (PointF) this.e.b(keyframe.g,
                    keyframe.h,
                    startValue,
                    endValue,
                    keyframeProgress,
                    e(),
                    f());
        }
        if (customValue != null) {
            return customValue;
        }

        // Start (0,0), end (10,20), xProgress 0.5 and yProgress 0.25 give (5,5); tempPoint is
        // reused, so each call overwrites the point returned by the one before.
        this.tempPoint.set(
                startValue.x + xProgress * (endValue.x - startValue.x),
                startValue.y + yProgress * (endValue.y - startValue.y));//根据进度点线性过渡

        return this.tempPoint;
    }
}
