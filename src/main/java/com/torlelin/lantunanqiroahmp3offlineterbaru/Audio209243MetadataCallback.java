/*
 * Relays a metadata load's result for one audio item to the owning Audio209243's onShoutcastInfo.
 * On error codes -1 or -3 it instead stores the failing location in that object's lastBadHtml
 * field.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

final class Audio209243MetadataCallback implements MetadataLoadTask.ResultCallback {
	final Audio209243 audio;
	final AudioItem item;
	
	Audio209243MetadataCallback(Audio209243 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(LoadResult result) {
		audio.onShoutcastInfo(item, result);
	}
	
	@Override
	public final void onError(String location, int code) {					
		switch (code) {
		
			// Only codes -1 and -3 store the location. All other codes are dropped.
			case -1: // fall-through
			case -3:
				audio.lastBadHtml = location;
			break;
		
			default:
			break;
		}					
	}
}
