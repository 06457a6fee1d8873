/*
 * Shows the Audio209248 track-info dialog from the item alone, without waiting for tags. It
 * removes dialog 3 and clears the pending request, prepares the dialog, and fills the screen's
 * fields with the title and description, leaving the rest empty. Then it rebuilds the text and
 * opens dialog 2.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

final class Audio209248ShowTrackInfoRunnable implements Runnable {
    final Audio209248 audio;
    final AudioItem item;

    Audio209248ShowTrackInfoRunnable(Audio209248 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Leaves the same fields as the null-info path of the track-info callback, with everything but
     * title and description empty. Here prepareTrackInfoDialog runs before the fields are set, not
     * after.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearPendingInfoRequest();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Must follow the assignments above, since the text is built from these fields.
        audio.updateTrackInfoText();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
