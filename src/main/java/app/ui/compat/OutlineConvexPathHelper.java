/*
 * Static wrapper that passes a path to Outline.setConvexPath, with DoNotInline keeping the call
 * inside this separate method.
 */
package app.ui.compat;

import android.graphics.Outline;
import android.graphics.Path;

import androidx.annotation.DoNotInline;
import androidx.annotation.NonNull;

/**
 * 将 Outline.setConvexPath 调用放在独立类中的静态委托。
 */
public abstract class OutlineConvexPathHelper {

    @DoNotInline
    public static void applyConvexPath(@NonNull Outline outline, @NonNull Path path) {
        outline.setConvexPath(path);
    }
}
