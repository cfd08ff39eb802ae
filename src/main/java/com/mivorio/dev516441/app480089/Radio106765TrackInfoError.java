/*
 * When run, removes dialog 3 from the Radio106765 screen and then shows a long toast with the
 * unable_to_get_track_info string, using the screen as the context.
 */
package com.mivorio.dev516441.app480089;

import android.widget.Toast;

final class Radio106765TrackInfoError implements Runnable {
  private final                                       Radio106765 radio;
  Radio106765TrackInfoError(final Radio106765 owner)
  {
    radio=owner;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
  }
}
