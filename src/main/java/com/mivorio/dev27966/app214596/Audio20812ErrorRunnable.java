/*
 * Runnable that removes dialog 3 from the given Audio20812 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev27966.app214596;

import android.widget.Toast;

final class Audio20812ErrorRunnable
  implements Runnable
{

  Audio20812ErrorRunnable(Audio20812 audio20812)
  {
    audio = audio20812;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio20812 audio;
}
