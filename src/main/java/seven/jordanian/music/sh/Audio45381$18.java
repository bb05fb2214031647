package seven.jordanian.music.sh;

final class Audio45381$18 implements Runnable {
   final Audio45381 audio;
   final AudioItem item;
   
   Audio45381$18(Audio45381 audio45381, AudioItem audioitem) {
      audio = audio45381;
      item = audioitem;
   }
   
   /**
    * Shows dialog 2 with only the item's title and description; the other track fields are empty.
    */
   public void run() {
      audio.removeDialog(3);
      audio.clearTrackFields();
      audio.prepareTrackDialog();
      audio.trackTitle = item.title;
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
      audio.trackShoutcast = "";
      audio.trackDescription = item.description;
      audio.refreshTrackViews();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
