package com.elvovex.dj_feeling_good_remix_offline;

/**
 * Track-info callback; it fills the outer player's fields and then opens dialog 2.
 */
final class Audioplayer_1585301737_b5f6a1c020$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audioplayer_1585301737_b5f6a1c020.access$5300(outer);
        outer.trackInfoTitle = audioItem.title;
        // With no track info, the artist, album and genre fields become empty strings, never null.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoGenre = trackinfo.genre;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoDescription = audioItem.description;
        Audioplayer_1585301737_b5f6a1c020.access$5100(outer);
        // Set before showDialog so the dialog finds the fields ready.
        outer.trackInfoReady = true;
        Audioplayer_1585301737_b5f6a1c020.access$5500(outer);
        outer.showDialog(2);
    }

    final Audioplayer_1585301737_b5f6a1c020 outer;
    final AudioItem audioItem;

    Audioplayer_1585301737_b5f6a1c020$17(Audioplayer_1585301737_b5f6a1c020 audioplayer_1585301737_b5f6a1c020, AudioItem audioitem)
    {
        outer = audioplayer_1585301737_b5f6a1c020;
        audioItem = audioitem;
    }
}
