package com.elvovex.dj_feeling_good_remix_offline;

/**
 * Download callback bound to one AudioItem; the result is passed back to the outer player together
 * with that item.
 */
final class Audioplayer_1585301737_b5f6a1c020$16
    implements Downloads.DownloadListener
{

    @Override
    public final void onDownloadFinished(DownloadResult downloadresult)
    {
        Audioplayer_1585301737_b5f6a1c020.access$3300(outer, audioItem, downloadresult);
    }

    @Override
    public final void onDownloadStatus(String s, int i)
    {
        // Only status codes -3 and -1 store the message; every other code is ignored.
        if (i == -3 || i == -1)
        {
            outer.downloadErrorMessage = s;
        }
    }

    final Audioplayer_1585301737_b5f6a1c020 outer;
    final AudioItem audioItem;

    Audioplayer_1585301737_b5f6a1c020$16(Audioplayer_1585301737_b5f6a1c020 audioplayer_1585301737_b5f6a1c020, AudioItem audioitem)
    {
        outer = audioplayer_1585301737_b5f6a1c020;
        audioItem = audioitem;
    }
}
