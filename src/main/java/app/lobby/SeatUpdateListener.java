package app.lobby;

import observable.ValueObserver;

public class SeatUpdateListener implements ValueObserver<Integer> {
    public final PlayerFragment table;

    public SeatUpdateListener(PlayerFragment table) {
        this.table = table;
    }

    @Override
    public void onChanged(Integer v) {
        int seatIndex = v;
        String[] nicks = table.getClient().cards.value;
        table.actionPending.getBoolean();
        table.updateWaitingMessage(seatIndex, nicks);
        // Never below 1, so a seat index of 0 or -1 both give a count of 1.
        table.playerCount = Math.max(seatIndex + 1, 1);
    }
}
