/*
 * Runnable that removes dialog 3 from the given Audio20813 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev27966.app214596;

import android.widget.Toast;

final class Audio20813ErrorRunnable
  implements Runnable
{

  Audio20813ErrorRunnable(Audio20813 audio20813)
  {
    audio = audio20813;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio20813 audio;
}
