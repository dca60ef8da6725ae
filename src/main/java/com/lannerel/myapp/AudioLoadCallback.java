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
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 keep the text. All other codes are ignored.
        if(i == -3 || i == -1)
        {
         outer.lastBadHtml = s;
        }
    }

    final Audio453074 outer;
    final AudioItem item;
}
