package seven.jordanian.music.sh;

final class Audio45381$17 implements TrackInfoCallback {
    final Audio45381 audio;
    final AudioItem item;
    
    Audio45381$17(Audio45381 audio45381, AudioItem audioitem) {
        audio = audio45381;
        item = audioitem;
    }
    
    public void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is removed before dialog 2 is shown for this item.
        audio.removeDialog(3);
        audio.clearTrackFields();
        audio.trackTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if (ti != null) {
            audio.trackArtist = ti.artist;
            audio.trackAlbum = ti.album;
            audio.trackYear = ti.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        } 
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.refreshTrackViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackDialog();
        audio.showDialog(2);
    }
}
