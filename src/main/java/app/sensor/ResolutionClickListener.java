/*
 * A dialog click handler that turns the chosen resolution line into a bit count for the fragment's
 * current probe.
 */
package app.sensor;

import android.content.DialogInterface;

public final class ResolutionClickListener implements DialogInterface.OnClickListener
{
    public final TemperatureFragment mainFragment;
    public final String[] lines;
    public ResolutionClickListener(TemperatureFragment mainFragm, String[] textlst)
    {
        super();
        this.mainFragment = mainFragm;
        this.lines = textlst;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        int res;
        String anschoice = this.lines[which];
        String[] ansparts = anschoice.split(" ");
        // The number before the first space is the bit count, so "11 bits" gives 11.
        res = Integer.parseInt(ansparts[0]);
        // Writes to whichever reader is in probe at click time; probe must be non-null.
        this.mainFragment.probe.resolutionSetting = res;
        dialog.dismiss();
    }
}
