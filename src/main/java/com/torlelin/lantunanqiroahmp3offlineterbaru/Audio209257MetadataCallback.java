/*
 * Forwards the result of a station-metadata lookup to the Audio209257 screen's onShoutcastInfo
 * with the row's item. When the lookup fails with code -3 or -1, it records the location in
 * lastBadHtml.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

final class Audio209257MetadataCallback implements MetadataLoadTask.ResultCallback {

	@Override
	public final void onResult(final LoadResult info) {
		// The item was fixed at construction, so the result stays tied to the row that asked.
		audio.onShoutcastInfo(item, info);
	}

	final Audio209257 audio;
	private final AudioItem item;
	
	Audio209257MetadataCallback(final Audio209257 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onError(final String location, final int responseCode) {
		// Only codes -3 and -1 keep the location in lastBadHtml. Other codes are ignored.
		switch (responseCode) {
			case -3:
			case -1:
				audio.lastBadHtml = location;
				break;

			default:
				break;
		}			
	}

}
