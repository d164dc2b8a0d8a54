/*
 * Tints surface-colored backgrounds by elevation, using theme values read once at construction.
 * The method returns the input color unchanged unless the overlay is enabled and the color's
 * opaque form equals the surface color. Otherwise it layers the overlay color at an
 * elevation-derived strength, may add a faint accent tint, and restores the input alpha.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.selveto.app.R;

import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.color.MaterialColors;

/**
 * Calculates the overlay color for the given elevation value. The result color is derived from
 * surface color and overlay color.
 */
public final class ElevationOverlay {

  /**
   * Rounds to 5 on the 0–255 alpha scale.
   */
  public static final int ACCENT_ALPHA = (int) Math.round(5.1000000000000005);

  public final boolean enabled;
  public final int overlayColor;
  public final int accentColor;
  public final int surfaceColor;
  public final float density;

  public ElevationOverlay(Context context) {
    // Missing attributes fall back to false or 0, and 0 disables the accent step.
    boolean enabled = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
    int overlayColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
    int accentColor = MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0);
    int surfaceColor = MaterialColors.getColor(context, R.attr.colorSurface, 0);
    float density = context.getResources().getDisplayMetrics().density;
    this.enabled = enabled;
    this.overlayColor = overlayColor;
    this.accentColor = accentColor;
    this.surfaceColor = surfaceColor;
    this.density = density;
  }

  /**
   * If color is surface and enabled, returns the overlay composite version for the given elevation,
   * otherwise returns the given color.
   */
  public final int applyElevationOverlay(float elevation, int color) {
    // Alpha is forced to 255 before comparing, so translucent surface colors still match.
    if (enabled && ColorUtils.setAlphaComponent(color, 255) == surfaceColor) {
      // Elevation is divided by density. Example: 4 gives log1p(4)≈1.609, then ×4.5+2≈9.24, then
      // /100≈0.092. Results are capped at 1, and non-positive inputs give 0.
      float alphaScale =
          density <= 0 || elevation <= 0
              ? 0
              : Math.min(((float) Math.log1p(elevation / density) * 4.5f + 2f) / 100f, 1f);
      int backgroundAlpha = Color.alpha(color);
      int elevatedOverlay =
          MaterialColors.layer(ColorUtils.setAlphaComponent(color, 255), overlayColor, alphaScale);
      if (alphaScale > 0 && accentColor != 0) {
        elevatedOverlay =
            ColorUtils.compositeColors(
                ColorUtils.setAlphaComponent(accentColor, ACCENT_ALPHA), elevatedOverlay);
      }
      // Puts back the original alpha saved before layering.
      return ColorUtils.setAlphaComponent(elevatedOverlay, backgroundAlpha);
    }
    return color;
  }
}
