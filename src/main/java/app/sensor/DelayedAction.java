/*
 * A Runnable posted to the fragment's main-thread handler that runs one numbered command against
 * it, so a connect or disconnect happens after the current callback returns.
 */
package app.sensor;

public final class DelayedAction implements Runnable
{
    public final int cmd;
    public final TemperatureFragment mainFragment;

    public DelayedAction(TemperatureFragment fragment, int act) {
        super();
        this.cmd = act;
        this.mainFragment = fragment;
    }

    @Override
    public final void run() {
        // Codes 0, 2 and 3 all connect; 1 disconnects with argument 2 unless the status is already
        // 1; any other code disconnects with argument 1.
        switch (this.cmd) {
            case 0:
                TemperatureFragment.connectProbe(this.mainFragment);
                break;
            case 1:
                TemperatureReader rd = this.mainFragment.probe;
                if (rd != null) {
                    if (rd.status != 1)
                        rd.disconnect(2);
                }
                break;
            case 2:
            case 3:
                TemperatureFragment.connectProbe(this.mainFragment);
                break;
            default:
                rd = this.mainFragment.probe;
                if (rd != null) rd.disconnect(1);
                break;
        }
    }
}
