/*
 * Enabled back-press callback that forwards each back press to the supplied action.
 */
package app.navigation;

import androidx.activity.OnBackPressedCallback;

import com.selveto.app.ui.MainActivityAction;
import kotlin.jvm.functions.Function0;

public final class BackPressCallback extends OnBackPressedCallback {

  public final Function0 action;

  public BackPressCallback(MainActivityAction action) {
    // Passing true registers the callback enabled.
    super(true);
    this.action = action;
  }

  @Override
  public final void handleOnBackPressed() {
    action.invoke();
  }
}
