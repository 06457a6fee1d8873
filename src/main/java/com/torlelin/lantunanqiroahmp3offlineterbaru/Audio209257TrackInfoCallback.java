/*
 * Turns a tag-read result for one row into the Audio209257 track-info dialog. Apart from the order
 * of steps, it matches the show runnable, except that artist, album and year come from the
 * TrackInfo when one was found.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

final class Audio209257TrackInfoCallback implements TrackInfoCallback {

	/**
	 * Title and description always come from the item. Artist, album and year are empty when info
	 * is null, and the shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		audio.clearPendingInfoRequest();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoText();
		audio.showingTrackInfo = true;
		// Prepared only after the fields and text are set, while the show runnable prepares first.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}

	final Audio209257 audio;
	private final AudioItem item;

	Audio209257TrackInfoCallback(final Audio209257 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
