/*
 * Re-lays out the cards through rotateCards on every change; the float value itself is ignored.
 */
package app.lobby;

import observable.ValueObserver;

public class ChipRefreshListener implements ValueObserver<Float> {
    public final PlayerFragment table;

    public ChipRefreshListener(PlayerFragment table) {
        this.table = table;
    }

    @Override
    public void onChanged(Float v) {
        table.rotateCards();
    }
}
