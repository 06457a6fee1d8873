package com.torlelin.lantunanqiroahmp3offlineterbaru;

/**
 * Shows track info from the item alone, with artist, album and year cleared. Here prepareTrackInfoDialog
 * runs before the fields are set.
 */
final class Audio209231ShowTrackInfoRunnable implements Runnable {
	final Audio209231 audio;
	final AudioItem item;
	
	Audio209231ShowTrackInfoRunnable(Audio209231 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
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
		audio.updateTrackInfoText();
		audio.showingTrackInfo = true;
		audio.showDialog(2);		
	}
}
