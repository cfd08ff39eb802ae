package com.mivorio.dev516441.app480089;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 from Radio106782 and shows a long toast with the
 * unable_to_get_track_info string resource.
 */
final class Radio106782TrackInfoError
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio106782TrackInfoError(Radio106782 radio106782)
    {
        outer = radio106782;
    }

    final Radio106782 outer;
}
