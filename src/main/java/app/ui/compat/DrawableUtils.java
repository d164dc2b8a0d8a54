/*
 * Static helpers for drawables and view state arrays: stacking two drawables with a sized, centred
 * upper layer, tinting through DrawableCompat, marking a state set as checked, and reading a
 * single-colour drawable back as a ColorStateList. The methods share no state and can be called in
 * any order.
 */
package app.ui.compat;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ColorStateListDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Gravity;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Arrays;

public abstract class DrawableUtils {

    /**
     * 构建双层 Drawable：top 为底层，bottom 为上层并居中绘制。
     * <p>
     * surfaceColor / containerColor 为上层的宽 / 高；为 -1 时取 bottom 的固有尺寸，仍为 -1 则取 top 的固有尺寸。
     * 若尺寸超出 top，则保持比例缩小到 top 内。若 top 或 bottom 为 null，则直接返回另一个。
     */
    public static Drawable layerWithIntrinsicSize(Drawable top, Drawable bottom, int surfaceColor,
            int containerColor) {
        if (top == null) {
            return bottom;
        }
        if (bottom == null) {
            return top;
        }
        int topW = surfaceColor;
        if (surfaceColor == -1) {
            int intrinsicWidth = bottom.getIntrinsicWidth();
            topW = intrinsicWidth;
            if (intrinsicWidth == -1) {
                topW = top.getIntrinsicWidth();
            }
        }
        int height = containerColor;
        if (containerColor == -1) {
            int intrinsicHeight = bottom.getIntrinsicHeight();
            height = intrinsicHeight;
            if (intrinsicHeight == -1) {
                height = top.getIntrinsicHeight();
            }
        }
        int layerWidth = topW;
        int layerHeight = height;
        // Shrinking keeps the requested aspect ratio and fits the layer inside top. For a 100x50
        // top and a 200x200 request the ratio is 1.0, below top's 2.0, so height becomes 50 and
        // width 50. A 300x100 request (ratio 3.0) becomes 100 wide and 33 high after truncation.
        if (topW > top.getIntrinsicWidth() || height > top.getIntrinsicHeight()) {
            float ratio = (float) layerWidth / layerHeight;
            if (ratio >= (float) top.getIntrinsicWidth() / top.getIntrinsicHeight()) {
                layerWidth = top.getIntrinsicWidth();
                layerHeight = (int) (layerWidth / ratio);
            } else {
                layerHeight = top.getIntrinsicHeight();
                layerWidth = (int) (layerHeight * ratio);
            }
        }
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{top, bottom});
        // Index 1 is bottom, the upper layer; index 0 keeps top's own bounds.
        layerDrawable.setLayerSize(1, layerWidth, layerHeight);
        layerDrawable.setLayerGravity(1, Gravity.CENTER);
        return layerDrawable;
    }

    public static Drawable tintDrawable(Drawable drawable, ColorStateList colorStateList, PorterDuff.Mode mode) {
        if (drawable == null) {
            return null;
        }
        if (colorStateList != null) {
            // mutate after wrap gives this drawable its own tint state, so other drawables from
            // the same resource keep their colours. Without a colour list the drawable is returned
            // unwrapped.
            drawable = DrawableCompat.wrap(drawable).mutate();
            DrawableCompat.setTintList(drawable, colorStateList);
            if (mode != null) {
                DrawableCompat.setTintMode(drawable, mode);
            }
        }
        return drawable;
    }

    /**
     * Returns a state array that includes state_checked, and the first entry that is either
     * state_checked or 0 decides how. If checked is already there, the same array is returned. A 0
     * slot is filled in a copy, so {a, 0, 0} becomes {a, checked, 0}. With neither, checked is
     * appended, so {a, b} becomes {a, b, checked}. The input array is not changed.
     */
    public static int[] addCheckedState(int[] states) {
        int i = 0;
        while (true) {
            if (i >= states.length) {
                int[] copyOf = Arrays.copyOf(states, states.length + 1);
                copyOf[states.length] = android.R.attr.state_checked;
                return copyOf;
            }
            int state = states[i];
            if (state == android.R.attr.state_checked) {
                return states;
            }
            if (state == 0) {
                int[] withChecked = (int[]) states.clone();
                withChecked[i] = android.R.attr.state_checked;
                return withChecked;
            }
            i++;
        }
    }

    public static ColorStateList toColorStateList(Drawable drawable) {
        if (drawable instanceof ColorDrawable) {
            return ColorStateList.valueOf(((ColorDrawable) drawable).getColor());
        }
        // ColorStateListDrawable exists only from API 29, hence the version check; any other
        // drawable gives null.
        if (Build.VERSION.SDK_INT >= 29 && (drawable instanceof ColorStateListDrawable)) {
            return ((ColorStateListDrawable) drawable).getColorStateList();
        }
        return null;
    }

}
