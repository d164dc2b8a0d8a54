package app.navigation;

import androidx.activity.OnBackPressedCallback;

import lambda.ActionHandler;
import com.selveto.app.ui.MainActivityAction;

public final class BackPressCallback extends OnBackPressedCallback {

  public final ActionHandler action;

  public BackPressCallback(MainActivityAction action) {
    // Enabled from creation, so back presses go to the action immediately.
    super(true);
    this.action = action;
  }

  @Override
  public final void handleOnBackPressed() {
    action.invoke();
  }
}
