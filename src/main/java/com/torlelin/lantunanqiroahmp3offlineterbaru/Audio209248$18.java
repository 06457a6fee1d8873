package com.torlelin.lantunanqiroahmp3offlineterbaru;

final class Audio209248$18 implements Runnable {
    final Audio209248 this$0;
    final AudioItem val$item;

    Audio209248$18(Audio209248 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    /**
     * Leaves the same fields as the null-info path of the track-info callback, with everything but
     * title and description empty. Here prepareTrackInfoDialog runs before the fields are set, not
     * after.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearPendingInfoRequest();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.updateTrackInfoText();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
