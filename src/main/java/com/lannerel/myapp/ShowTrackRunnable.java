/*
 * Resets the owner's track info to show only the item's title and description, leaving artist,
 * album, year and shoutcast empty, then removes dialog 3 and shows dialog 2.
 */
package com.lannerel.myapp;

final class ShowTrackRunnable
    implements Runnable
{
    ShowTrackRunnable(Audio453074 audio453074, AudioItem audioitem)
    {
        outer = audio453074;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackInfoState();
     outer.   prepareTrackInfoDialog();
     outer.   trackInfoTitle = item.title;
     outer.   trackInfoArtist = "";
     outer.   trackInfoAlbum = "";
     outer.   trackInfoYear = "";
     outer.   trackInfoShoutcast = "";
     outer.   trackInfoDescription = item.description;
     outer.   updateTrackInfoText();
     outer.   showingTrackInfo = true;
     outer.  showDialog(2);
    }

    final Audio453074 outer;
    final AudioItem item;
}
