package com.torlelin.lantunanqiroahmp3offlineterbaru;

/**
 * Hands the captured item and the loaded result on to the activity.
 */
final class Audio209248$16 implements MetadataLoadTask.ResultCallback {
    final Audio209248 this$0;
    final AudioItem val$item;

    Audio209248$16(Audio209248 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        this.this$0.onShoutcastInfo(val$item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. All other codes are ignored.
        switch (code) {
        case -3:
        case -1:
            this.this$0.lastBadHtml = html;
            break;
        default:
            break;
        }
    }
}
