/*
 * Runnable that closes Radio106787's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev516441.app480089;

import android.widget.Toast;

final class Radio106787TrackInfoError
  implements Runnable
{
  @Override
  public final void run()
  {
    this.thisRef.removeDialog(3);
    Toast.makeText(this.thisRef, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Radio106787TrackInfoError(Radio106787 thisRef)
  {
    this.thisRef = thisRef;
  }

  final Radio106787 thisRef;
}
