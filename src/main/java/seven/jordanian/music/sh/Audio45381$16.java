package seven.jordanian.music.sh;

final class Audio45381$16 implements MetadataTask.Listener {
   final Audio45381 audio;
   final AudioItem item;
   
   Audio45381$16(Audio45381 audio45381, AudioItem audioitem) {
      audio = audio45381;
      item = audioitem;
   }
   
   public void onFailure(String html, int status) {
      if (status == -3 || status == -1) {
         audio.lastBadHtml = html;
      } 
   }
   
   public void onResult(StreamInfo info) {
      audio.showTrackInfo(item, info);
   }
}
