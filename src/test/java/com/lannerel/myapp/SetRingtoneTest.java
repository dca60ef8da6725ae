/*
 * Drives the launcher activity in Robolectric. Each test picks a sound type from a playlist row's
 * context menu, lets ServiceHost deliver the SetRingtoneService start, and then inspects three
 * things: the system default sound, the MediaStore, and the local broadcasts the service sent.
 * setUp mounts storage, grants the storage permission, registers a receiver for the RINGTONE_SET
 * and ERROR actions, offers AudioService for binding and launches the activity. Each test switches
 * the WRITE_SETTINGS app op on or off before choosing. In choose, group 2 picks notification sound
 * and group 3 picks alarm, as the assertions on each test's outcome show.
 */
package com.lannerel.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as ringtone, notification sound or alarm from a row's context menu of the
 * launcher screen, with SetRingtoneService run by ServiceHost.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost(app);
    /**
     * Filled by the receiver registered in setUp, in arrival order. Tests read only the last
     * entry, so the service's final broadcast is the one checked.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Audio453074 activity;

    @Before
    public void setUp() {
        // Copies land in public external folders, which assertDefaultSound checks, so storage is
        // mounted and writable before anything is chosen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter("com.lannerel.myapp.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.lannerel.myapp.SetRingtoneService.ERROR");
        // An IntentFilter rejects an intent that carries any category the filter lacks, so DEFAULT
        // is listed to let broadcasts sent with that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Offered before the activity is built, so a bind to AudioService made during setup can be
        // answered.
        host.offerBinding(AudioService.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio453074.class);
        // setup() runs create, start, postCreate, resume and visible, so the list and its row
        // menus exist before any test chooses from them.
        activity = Robolectric.buildActivity(Audio453074.class, launch).setup().get();
        // The playlist manager expands the playlist (its m3u entry is left out: no server).
        host.deliverStarted();
    }

    @Test
    public void notificationSoundIsACopyOfTheAssetTrack() throws Exception {
        allowWriteSettings(true);

        // Row 0 is Morning Tone; group 2 is the notification-sound entry.
        choose(0, 2);
        // Choosing only starts the service; delivering that start is what performs the copy and
        // sends the broadcast.
        host.deliverStarted();

        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                "Morning Tone", "Audio453074/morning.wav");
        assertEquals("com.lannerel.myapp.SetRingtoneService.RINGTONE_SET",
                broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void writeSettingsScreenReturnResumesTheRequest() throws Exception {
        // Switched off, so choosing must lead to a dialog and the system's write-settings screen
        // instead of starting the service.
        allowWriteSettings(false);

        choose(1, 3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's work reaches the main looper; idling it runs that work, so the
        // settings screen has been started for a result before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        // The activity must match this request code when the result comes back.
        assertEquals(50, screen.requestCode);
        // Nothing was delivered: the request waits for the settings screen to return.
        assertEquals(0, host.deliverStarted());

        allowWriteSettings(true);
        // The result code is CANCELED, yet the alarm is expected to be set, so the activity must
        // go by the permission now granted rather than by the code.
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        host.deliverStarted();

        assertDefaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                "Evening Tone", "Audio453074/evening.wav");
    }

    @Test
    public void liveStreamGetsToastAndNoCopy() {
        allowWriteSettings(true);

        // Row 2 is the live stream. Asking for a notification sound must only toast the type's
        // name; the three checks below confirm no service start, no default and no MediaStore row.
        choose(2, 2);

        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertEquals(0, host.deliverStarted());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(0, mediaStoreEntries());
    }

    @Test
    public void unreadableTrackIsReportedAndChangesNothing() {
        allowWriteSettings(true);
        ((AudioItem) ((PlaylistAdapter) activity.recyclerView.getAdapter()).getItem(1)).url = "gone.wav";

        // Row 1's url was just pointed at an asset that does not exist, so the copy of Evening
        // Tone must fail.
        choose(1, 3);
        host.deliverStarted();

        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.lannerel.myapp.SetRingtoneService.ERROR", error.getAction());
        // The ERROR broadcast carries the user message under the MESSAGE extra, formatted with the
        // track's title.
        assertEquals(activity.getString(R.string.unable_to_copy_track, "Evening Tone"),
                error.getStringExtra("com.lannerel.myapp.SetRingtoneService.MESSAGE"));
        assertEquals(0, mediaStoreEntries());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /** The write-settings screen's switch: the app op of WRITE_SETTINGS. */
    private void allowWriteSettings(boolean allowed) {
        // MODE_ALLOWED stands for the switch on and MODE_ERRORED for off. Both are keyed to this
        // process's uid and package, so the app's own checks see the mode.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The default sound of the type must be a MediaStore entry flagged for that type alone, whose
     * file is in the type's public folder and holds the asset's bytes.
     */
    private void assertDefaultSound(int type, String folder, String title, String asset) throws Exception {
        // Reads the system setting for the type; null would mean no default was ever set.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
        try (Cursor row = app.getContentResolver().query(uri, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            // For TYPE_ALARM the expected flags are {0, 0, 1}: only IS_ALARM may be set, so a row
            // marked for two types fails.
            assertArrayEquals(new int[] {type == RingtoneManager.TYPE_RINGTONE ? 1 : 0,
                            type == RingtoneManager.TYPE_NOTIFICATION ? 1 : 0, type == RingtoneManager.TYPE_ALARM ? 1 : 0},
                    new int[] {row.getInt(0), row.getInt(1), row.getInt(2)});
            assertEquals(title, row.getString(3));
            // Only the audio/ prefix is checked, so any audio subtype passes.
            assertTrue(row.getString(4).startsWith("audio/"));
            File copy = new File(row.getString(5));
            // For example, TYPE_ALARM must place the copy in a folder named Alarms, the value of
            // DIRECTORY_ALARMS.
            assertEquals(folder, copy.getParentFile().getName());
            // The copy must hold exactly the asset's bytes, not a re-encoding.
            assertArrayEquals(asset(asset), Files.readAllBytes(copy.toPath()));
        }
    }

    private int mediaStoreEntries() {
        // Counts every external audio row; zero after a refused or failed request means nothing
        // was inserted.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            return rows.getCount();
        }
    }

    /** Picks the item of the given group from the row's context menu. */
    private void choose(int position, int group) {
        // Adapter positions as the tests use them: 0 is Morning Tone, 1 is Evening Tone and 2 is
        // the live stream.
        ServiceHost.chooseFromRowMenu(activity, activity.recyclerView, position, group);
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }
}
