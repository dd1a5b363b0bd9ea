/*
 * Adapts a Runnable to a dialog button click, running the same action whichever button was
 * pressed.
 */
package app.lobby;

import android.content.DialogInterface;

public class RunOnClickListener implements DialogInterface.OnClickListener {
  public final Runnable action;

  public RunOnClickListener(PlayerFragment fragment, Runnable action) {
    this.action = action;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    action.run();
  }
}
