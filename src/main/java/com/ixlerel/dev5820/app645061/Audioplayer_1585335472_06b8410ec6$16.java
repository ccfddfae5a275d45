/*
 * Callback for one stream info request. Metadata for the captured AudioItem goes to the player's
 * onShoutcastItemLoaded, and a bad-HTML report keeps its text only for codes -3 and -1.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335472_06b8410ec6$16 implements StreamInfoTask.LoadCallback {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audioplayer_1585335472_06b8410ec6 this$0;

    Audioplayer_1585335472_06b8410ec6$16(Audioplayer_1585335472_06b8410ec6 audioplayer_1585335472_06b8410ec6, AudioItem audioItem) {
        this.this$0 = audioplayer_1585335472_06b8410ec6;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        this.this$0.onShoutcastItemLoaded(this.val$item, streamMetadata);
    }

    @Override
    public final void onBadHtml(String str, int i) {
        // Any other code is ignored and leaves lastBadHtml unchanged.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
