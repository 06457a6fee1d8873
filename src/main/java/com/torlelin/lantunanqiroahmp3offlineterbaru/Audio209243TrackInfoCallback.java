/*
 * Fills the Audio209243 track-info fields for one item when a track-info lookup returns, then
 * replaces dialog 3 with dialog 2. A null result leaves artist, album and year empty. Title and
 * description always come from the item.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

final class Audio209243TrackInfoCallback implements TrackInfoCallback {
	final Audio209243 audio;
	final AudioItem item;
	
	Audio209243TrackInfoCallback(Audio209243 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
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
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoText();
		audio.showingTrackInfo = true;
		// In this callback prepareTrackInfoDialog runs after the fields are set and the text is
		// updated.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
