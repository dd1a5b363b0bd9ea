/*
 * Re-lays out the cards through rotateCards on every change; the float value is ignored.
 */
package app.lobby;

import observable.ValueObserver;

public class TableRefreshListener implements ValueObserver<Float> {
    public final PlayerFragment table;

    public TableRefreshListener(PlayerFragment table) {
        this.table = table;
    }

    @Override
    public void onChanged(Float v) {
        table.rotateCards();
    }
}
