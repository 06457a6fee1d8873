package com.torlelin.lantunanqiroahmp3offlineterbaru;

final class Audio209248$17 implements TrackInfoCallback {
    final Audio209248 this$0;
    final AudioItem val$item;

    Audio209248$17(Audio209248 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    /**
     * When track info is missing, artist, album and year are set to empty strings rather than
     * null. Title and description always come from the item. Dialog 3 is removed before dialog 2
     * is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearPendingInfoRequest();
        this.this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, so a value from an earlier track cannot carry over.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.updateTrackInfoText();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
