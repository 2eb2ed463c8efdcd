/*
 * Wraps one reader call as a Runnable, so the reader can post it as a delayed timer on its handler
 * and cancel it again.
 */
package app.sensor;

// action 0 disconnects, 1 advances the polling cycle, anything else resends the init byte
public final class PollTask implements Runnable {
    public final int action;
    public final TemperatureReader reader;

    public PollTask(TemperatureReader reader, int action) {
        this.action = action;
        this.reader = reader;
    }

    @Override
    public final void run() {
        switch (action) {
            default:
                reader.sendInit();
                return;
            case 1:
                // A pollTask firing after a reset has been written (initState 1) sets status 4,
                // and advanceState then runs unless status is still 3.
                if (reader.initState == 1) {
                    reader.status = 4;
                }
                reader.phase = 1;
                reader.notifyUi();
                if (reader.status != 3)
                    reader.advanceState();
                return;
            case 0:
                reader.disconnect(1);
                return;
        }
    }
}
