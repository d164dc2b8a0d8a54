/*
 * Static wrapper that passes a path to Outline.setPath, kept as its own method that is not inlined
 * through DoNotInline.
 */
package app.ui.compat;

import android.graphics.Outline;
import android.graphics.Path;

import androidx.annotation.DoNotInline;
import androidx.annotation.NonNull;

/**
 * 将 Outline.setPath 调用放在独立类中的静态委托。
 */
public abstract class OutlinePathHelper {

    @DoNotInline
    public static void applyPath(@NonNull Outline outline, @NonNull Path path) {
        outline.setPath(path);
    }
}
