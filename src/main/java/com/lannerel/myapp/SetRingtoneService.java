package com.lannerel.myapp;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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

        Uri uri;
        try {
            // The track is opened first, so an unreadable track leaves no MediaStore entry.
            InputStream in = openTrack(item, folder);
            try {
                uri = saveCopy(in, fileName(item), item.title, type);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(getString(R.string.unable_to_copy_track, item.title));
            return;
        }
        if (uri == null) {
            broadcastError(getString(R.string.unable_to_add_to_media_store, item.title));
            return;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

        Intent setIntent = new Intent(RINGTONE_SET_BROADCAST);
        setIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(setIntent);
    }

    /**
     * An asset track is read from the playlist's asset folder ("folder/url"), a url with a scheme
     * through java.net.URL, anything else as a file path.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String assetName = item.url;
            if (folder != null && !"".equals(folder))
                assetName = folder + "/" + assetName;
            return getAssets().open(assetName);
        } else if (item.url.contains("://")) {
            return new URL(item.url).openStream();
        }
        return new FileInputStream(item.url);
    }

    /**
     * The copy keeps the source's file name; a URL without one uses the title.
     */
    private static String fileName(AudioItem item) {
        String name = item.url.contains("://")
                ? Uri.parse(item.url).getLastPathSegment()
                : new File(item.url).getName();
        return name == null || name.length() == 0 ? item.title : name;
    }

    /**
     * Saves the copy in the public folder of the type and adds it to MediaStore flagged for that
     * type. From Android 10 an app can neither write the public folders nor set DATA: MediaStore
     * creates the file under RELATIVE_PATH and the copy is written through the new entry. Before,
     * the copy is written to the folder and the entry names it in DATA, replacing an earlier entry
     * for the same path.
     *
     * @return the entry's uri, or null when MediaStore refuses it
     */
    private Uri saveCopy(InputStream in, String name, String title, int type) throws IOException {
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
        int dot = name.lastIndexOf('.');
        // No extension leaves the type to MediaStore.
        String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
            uri = insert(resolver, contentUri, values);
            if (uri != null) {
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }
            }
        } else {
            File directory = Environment.getExternalStoragePublicDirectory(directoryType);
            if (!directory.isDirectory() && !directory.mkdirs())
                throw new IOException("Cannot create " + directory);
            File copy = new File(directory, name);
            copy(in, new FileOutputStream(copy));
            String path = copy.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            uri = insert(resolver, contentUri, values);
        }
        return uri;
    }

    /**
     * MediaStore answers a failed insert with null, and values it refuses (such as a MIME type
     * that is not audio) with IllegalArgumentException.
     */
    private static Uri insert(ContentResolver resolver, Uri contentUri, ContentValues values) {
        try {
            return resolver.insert(contentUri, values);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies to the end of the input and closes the output.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            out.close();
        }
    }

    private void broadcastError(String message) {
        Intent errorIntent = new Intent(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
    }
}
