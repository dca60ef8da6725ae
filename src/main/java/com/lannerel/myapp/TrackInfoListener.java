/*
 * Fills the owner's track info fields from a TrackInfo result plus the item's title and
 * description, then shows dialog 2 after removing dialog 3. A null result leaves artist, album and
 * year as empty strings instead of copying from it. Unlike ShowTrackRunnable, it calls
 * prepareTrackInfoDialog after updateTrackInfoText.
 */
package com.lannerel.myapp;

final class TrackInfoListener
    implements TrackInfoCallback
{
    TrackInfoListener(Audio453074 audio453074, AudioItem audioitem)
    {
        outer = audio453074;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        outer. trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with only the title and description filled.
        if(trackinfo != null)
        {
         outer.  trackInfoArtist = trackinfo.artist;
         outer.  trackInfoAlbum = trackinfo.album;
         outer.  trackInfoYear = trackinfo.year;
        } else
        {
         outer.  trackInfoArtist = "";
         outer.  trackInfoAlbum = "";
         outer.  trackInfoYear = "";
        }
     outer.   trackInfoShoutcast = "";
     outer.   trackInfoDescription = item.description;
     outer.   updateTrackInfoText();
     outer.   showingTrackInfo = true;
     outer.  prepareTrackInfoDialog();
     outer.  showDialog(2);
    }

    final Audio453074 outer;
    final AudioItem item;
}
