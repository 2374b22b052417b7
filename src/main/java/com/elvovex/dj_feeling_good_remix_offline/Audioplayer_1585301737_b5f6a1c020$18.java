package com.elvovex.dj_feeling_good_remix_offline;

/**
 * Fallback when no track info is available: only the item's title and description are shown.
 */
final class Audioplayer_1585301737_b5f6a1c020$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1585301737_b5f6a1c020.access$5300(outer);
        Audioplayer_1585301737_b5f6a1c020.access$5500(outer);
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = audioItem.description;
        Audioplayer_1585301737_b5f6a1c020.access$5100(outer);
        // Must be set before showDialog(2) so the dialog reads complete fields.
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }

    final Audioplayer_1585301737_b5f6a1c020 outer;
    final AudioItem audioItem;

    Audioplayer_1585301737_b5f6a1c020$18(Audioplayer_1585301737_b5f6a1c020 audioplayer_1585301737_b5f6a1c020, AudioItem audioitem)
    {
        outer = audioplayer_1585301737_b5f6a1c020;
        audioItem = audioitem;
    }
}
