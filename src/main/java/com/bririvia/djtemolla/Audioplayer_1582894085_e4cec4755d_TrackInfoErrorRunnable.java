/*
 * Closes dialog 3 on the outer object and shows a long toast saying the track info could not be
 * fetched. The info fields and the ready flag are left unchanged.
 */
package com.bririvia.djtemolla;

import android.widget.Toast;

final class Audioplayer_1582894085_e4cec4755d_TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1582894085_e4cec4755d outer;

    Audioplayer_1582894085_e4cec4755d_TrackInfoErrorRunnable(Audioplayer_1582894085_e4cec4755d activity)
    {this.outer = activity;}

    @Override
    public final void run()
    {outer.removeDialog(3);
     Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();}
 }
