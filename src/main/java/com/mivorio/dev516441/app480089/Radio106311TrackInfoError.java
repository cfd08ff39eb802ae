/*
 * Runnable for a failed track-info lookup: removes dialog 3 from the activity, then shows a long
 * toast with the unable-to-get-track-info message.
 */
package com.mivorio.dev516441.app480089;

import android.widget.Toast;

final class Radio106311TrackInfoError
  implements Runnable
{
  final Radio106311 radio;

  Radio106311TrackInfoError(Radio106311 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
