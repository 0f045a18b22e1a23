package com.bririvia.djtemolla;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final AudioplayerActivity outer;
  
  TrackInfoErrorRunnable(AudioplayerActivity outer)
  {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
