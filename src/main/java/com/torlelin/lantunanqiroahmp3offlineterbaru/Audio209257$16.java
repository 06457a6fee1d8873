package com.torlelin.lantunanqiroahmp3offlineterbaru;

final class Audio209257$16 implements MetadataLoadTask.ResultCallback {

	@Override
	public final void onResult(final LoadResult info) {
		audio.onShoutcastInfo(item, info);
	}

	final Audio209257 audio;
	private final AudioItem item;
	
	Audio209257$16(final Audio209257 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onError(final String html, final int responseCode) {
		// Only codes -3 and -1 keep the HTML in lastBadHtml. Other codes are ignored.
		switch (responseCode) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;

			default:
				break;
		}			
	}

}
