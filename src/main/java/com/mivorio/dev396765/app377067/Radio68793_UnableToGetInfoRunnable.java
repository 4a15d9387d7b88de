/*
 * Ends a track info lookup that produced nothing: dialog 3 is closed and a long toast shows the
 * unable_to_get_track_info text instead of dialog 2.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio68793_UnableToGetInfoRunnable
    implements Runnable
{

    Radio68793_UnableToGetInfoRunnable(Radio68793 radio68793)
    {
        outer = radio68793;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The radio is passed as the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio68793 outer;
}
