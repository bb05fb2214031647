package seven.jordanian.music.sh;

import android.widget.Toast;

final class Audio45381$19 implements Runnable {
   final Audio45381 audio;

   Audio45381$19(Audio45381 audio45381) {
      audio = audio45381;
   }
   
   public void run() {
      // Dialog 3 is closed before the failure message is shown.
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
