/*
 * Callback for one AudioItem that passes loaded stream metadata, with the item, to access$3300 on
 * the outer Audioplayer_1585334658_ec16b5e146.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585334658_ec16b5e146$16 implements StreamInfoTask.LoadCallback
{
    final  Audioplayer_1585334658_ec16b5e146 this$0;
    final AudioItem audioItem;

    @Override
    public final void onLoaded(final StreamMetadata streamMetadata)
    {
        Audioplayer_1585334658_ec16b5e146.access$3300(this$0, audioItem, streamMetadata);
    }

    @Override
    public final void onError(final String s, final int n)
    {
        // Only error codes -3 and -1 keep the string in lastBadHtml; other codes are dropped.
        if (n == -3 || n == -1)
        {
            this$0.lastBadHtml = s;
        }
    }

    Audioplayer_1585334658_ec16b5e146$16(final Audioplayer_1585334658_ec16b5e146 this$0, final AudioItem audioItem)
    {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }
}
