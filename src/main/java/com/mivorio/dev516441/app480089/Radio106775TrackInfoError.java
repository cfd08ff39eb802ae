package com.mivorio.dev516441.app480089;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 from Radio106775 and then shows a long toast with the
 * unable_to_get_track_info string resource.
 */
final class Radio106775TrackInfoError
    implements Runnable
{
    final Radio106775 outer;

    Radio106775TrackInfoError(Radio106775 radio106775)
    {
        outer = radio106775;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
