/*
 * Opens the Audio209257 track-info dialog from the item alone. Dialog 3 and the pending request
 * are cleared and the dialog is prepared. The tag fields are blanked and the title and description
 * copied, then the text is rebuilt and dialog 2 is shown.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

final class Audio209257ShowTrackInfoRunnable implements Runnable {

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
		// Must follow the field assignments, which the text is built from.
		audio.updateTrackInfoText();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio209257 audio;
	private final AudioItem item;

	Audio209257ShowTrackInfoRunnable(final Audio209257 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
