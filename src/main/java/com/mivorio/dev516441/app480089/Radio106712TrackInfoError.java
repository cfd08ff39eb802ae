/*
 * Runnable that removes dialog 3 from Radio106712 and shows a long toast that track info is
 * unavailable.
 */
package com.mivorio.dev516441.app480089;

import android.widget.Toast;

final class Radio106712TrackInfoError
implements Runnable
{
final Radio106712 radio;

Radio106712TrackInfoError(Radio106712 parent)
{
this.radio = parent;
}

@Override
public final void run()
{
this.radio.removeDialog(3);
Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
