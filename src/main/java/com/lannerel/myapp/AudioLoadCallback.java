/*
 * Receives media lookup results for one AudioItem and hands them to the owning Audio453074
 * together with that item; selected status codes store the reported URL in its lastBadHtml field.
 */
package com.lannerel.myapp;

final class AudioLoadCallback
    implements MediaCallback
{
    AudioLoadCallback(Audio453074 audio453074, AudioItem audioitem)
    {
        outer = audio453074;
        item = audioitem;
    }

    @Override
    public final void onResult(MediaResult mediaresult)
    {
       outer.showTrackInfo(item, mediaresult);
    }

    @Override
    public final void onStatus(String url, int status)
    {
        // Only status codes -3 and -1 keep the URL. All other codes are ignored.
        if(status == -3 || status == -1)
        {
         outer.lastBadHtml = url;
        }
    }

    final Audio453074 outer;
    final AudioItem item;
}
