/*
 * Adapts a Runnable to a dialog's cancel callback, so cancelling by back or an outside touch runs
 * the same action.
 */
package app.lobby;

import android.content.DialogInterface;

public class RunOnCancelListener implements DialogInterface.OnCancelListener {

  public final Runnable action;

  public RunOnCancelListener(PlayerFragment fragment, Runnable action) {
    this.action = action;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    action.run();
  }
}
