/*
 * Applies a name typed into a dialog's text field when the dialog button is pressed, updating both
 * the instructions card and the fragment's table client.
 */
package app.lobby;

import android.content.DialogInterface;
import android.widget.EditText;

public class PlayerNameClickListener implements DialogInterface.OnClickListener {

  public final PlayerFragment fragment;
  public final Runnable action;
  public final EditText nameField;
  public final String currentName;

  public PlayerNameClickListener(PlayerFragment fragment, Runnable action, EditText nameField,
                                 String currentName) {
    this.fragment = fragment;
    this.action = action;
    this.nameField = nameField;
    this.currentName = currentName;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The action runs first, so it fires even when the typed name is then rejected.
    this.action.run();
    String updatedName = nameField.getText().toString();
    // Unchanged, empty or whitespace-only input leaves the current name in place.
    if (updatedName == null || updatedName.equals(currentName) || updatedName.trim().length() == 0)
      return;

    fragment.instructionsCard.setPlayerName(updatedName);
    fragment.getClient().setPlayerName(updatedName);
  }
}
