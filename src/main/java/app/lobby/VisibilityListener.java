/*
 * Passes each boolean straight to setRevealing. A null value would throw NullPointerException when
 * unboxed.
 */
package app.lobby;

import observable.ValueObserver;

public class VisibilityListener implements ValueObserver<Boolean> {
    public final PlayerFragment table;

    public VisibilityListener(PlayerFragment table) {
        this.table = table;
    }

    @Override
    public void onChanged(Boolean v) {
        table.setRevealing(v);
    }
}
