package app.lobby;

import observable.ValueObserver;

public class CountdownListener implements ValueObserver<Integer> {
    public final PlayerFragment table;

    public CountdownListener(PlayerFragment table) {
        this.table = table;
    }

    @Override
    public void onChanged(Integer v) {
        final int seatIndex = v;

        // The seat index is forwarded unchanged to refresh the chip icon.
        table.updateChipIcon(seatIndex);
    }
}
