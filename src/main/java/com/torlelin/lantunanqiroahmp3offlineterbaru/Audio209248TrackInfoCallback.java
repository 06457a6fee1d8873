/*
 * Turns the outcome of a tag read for one row into the Audio209248 track-info dialog. It removes
 * dialog 3 and clears the pending request. It then copies the item's title and description plus
 * any tags found into the screen's fields, rebuilds the text and opens dialog 2.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

final class Audio209248TrackInfoCallback implements TrackInfoCallback {
    final Audio209248 audio;
    final AudioItem item;

    Audio209248TrackInfoCallback(Audio209248 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * When track info is missing, artist, album and year are set to empty strings rather than
     * null. Title and description always come from the item. Dialog 3 is removed before dialog 2
     * is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearPendingInfoRequest();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared, so a value from an earlier track cannot carry over.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Runs after every field is set, including the cleared ones, so the text shows only this
        // track.
        audio.updateTrackInfoText();
        audio.showingTrackInfo = true;
        // Prepared after the fields and text are set, the reverse of the show runnable's order.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
