/*
 * Runnable for a failed track-info fetch: removes dialog 3 from the activity and shows a long
 * failure toast.
 */
package com.mivorio.dev516441.app480089;

import android.widget.Toast;

final class Radio106701TrackInfoError
  implements Runnable
{

  Radio106701TrackInfoError(Radio106701 activity)
  {
    radio = activity;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Radio106701 radio;
}
