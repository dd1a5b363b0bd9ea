/*
 * Runs after a player dialog closes: it restores immersive mode if the action bar is hidden, then
 * clears the fragment's dialog reference.
 */
package app.lobby;

public class ResetRunnable implements Runnable {
  public final PlayerFragment fragment;

  public ResetRunnable(PlayerFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    if (!fragment.getMainActivity().getSupportActionBar().isShowing()) {
      fragment.enterImmersiveMode();
    }
    fragment.dialog = null;
  }
}
