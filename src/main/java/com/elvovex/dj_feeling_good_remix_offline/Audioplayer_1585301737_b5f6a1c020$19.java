package com.elvovex.dj_feeling_good_remix_offline;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a message instead of opening the info dialog.
 */
final class Audioplayer_1585301737_b5f6a1c020$19
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1585301737_b5f6a1c020 outer;

    Audioplayer_1585301737_b5f6a1c020$19(Audioplayer_1585301737_b5f6a1c020 audioplayer_1585301737_b5f6a1c020)
    {
        outer = audioplayer_1585301737_b5f6a1c020;
    }
}
