package com.lannerel.myapp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * IntentService that copies a track into the public folder for ringtones, notification sounds or
 * alarms, adds the copy to MediaStore with the matching flag and makes it the default sound of
 * that type. The outcome is reported by local broadcast: RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.lannerel.myapp.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.lannerel.myapp.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.lannerel.myapp.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_MESSAGE = "com.lannerel.myapp.SetRingtoneService.MESSAGE";

    private static final String RINGTONE_SET_BROADCAST = "com.lannerel.myapp.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR_BROADCAST = "com.lannerel.myapp.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * The type is a RingtoneManager type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        File copy;
        try {
            copy = copyTrack(item, folder, getPublicDirectory(type));
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(getString(R.string.unable_to_copy_track, item.title));
            return;
        }

        Uri uri = addToMediaStore(copy, item.title, type);
        if (uri == null) {
            // The copy stays in the public folder; only the MediaStore entry is missing.
            broadcastError(getString(R.string.unable_to_add_to_media_store, item.title));
            return;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

        Intent setIntent = new Intent(RINGTONE_SET_BROADCAST);
        setIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(setIntent);
    }

    private static File getPublicDirectory(int type) {
        String directoryType;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryType = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryType = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directoryType = Environment.DIRECTORY_RINGTONES;
                break;
        }
        return Environment.getExternalStoragePublicDirectory(directoryType);
    }

    /**
     * An asset track is read from the playlist's asset folder ("folder/url"), a url with a scheme
     * through java.net.URL, anything else as a file path. The copy keeps the source's file name
     * and replaces an earlier copy of the same name.
     */
    private File copyTrack(AudioItem item, String folder, File directory) throws IOException {
        InputStream in;
        String name;
        if (item.isAsset()) {
            String assetName = item.url;
            if (folder != null && !"".equals(folder))
                assetName = folder + "/" + assetName;
            in = getAssets().open(assetName);
            name = new File(item.url).getName();
        } else if (item.url.contains("://")) {
            in = new URL(item.url).openStream();
            name = Uri.parse(item.url).getLastPathSegment();
        } else {
            in = new FileInputStream(item.url);
            name = new File(item.url).getName();
        }
        try {
            if (name == null || name.length() == 0)
                name = item.title;
            if (!directory.isDirectory() && !directory.mkdirs())
                throw new IOException("Cannot create " + directory);
            File copy = new File(directory, name);
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
            }
            return copy;
        } finally {
            in.close();
        }
    }

    /**
     * Replaces any entry for the same path, so choosing the same track again does not leave a
     * second entry. Returns the new entry's uri, or null when the insert fails.
     */
    private Uri addToMediaStore(File copy, String title, int type) {
        String path = copy.getAbsolutePath();
        String name = copy.getName();
        int dot = name.lastIndexOf('.');
        // No extension leaves the type to MediaStore.
        String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return getContentResolver().insert(contentUri, values);
    }

    private void broadcastError(String message) {
        Intent errorIntent = new Intent(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
    }
}
