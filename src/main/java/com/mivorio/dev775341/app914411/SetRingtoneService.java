/*
 * Each request runs on the IntentService worker thread: onHandleIntent reads the item, folder and
 * type extras, setSound opens the source and writes the copy into MediaStore, and the outcome goes
 * out as one local broadcast. Remote tracks need AudioCacheService, which is bound in onCreate;
 * its connection arrives on the main thread, and the latch together with the volatile field hands
 * it to the worker. Before Android Q the copy is written as a file and registered by its path;
 * from Q on, MediaStore creates the entry and the bytes are written through its Uri.
 */
package com.mivorio.dev775341.app914411;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (an asset under the
 * playlist's folder, or the downloaded copy of a remote track) into the public folder for that
 * sound, registers the copy with MediaStore and makes it the default. Broadcasts RINGTONE_SET or
 * ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev775341.app914411.SetRingtoneService.";

    /**
     * Released once the binding connects; setSound waits on it so that a request arriving before
     * the connection does not miss the cache.
     */
    private final CountDownLatch cacheConnected = new CountDownLatch(1);
    /**
     * Written by the connection on the main thread and read on the worker thread.
     */
    private volatile AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The weak reference gives null if the service is gone, and setSound treats that like
            // a missing copy.
            cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).reference.get();
            cacheConnected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Binding is asynchronous, so it starts here, before the first intent reaches the worker
        // thread.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        try {
            set = item != null && setSound(item, folder, type);
        } catch (IOException | InterruptedException | RuntimeException e) {
            // MediaStore refusing the copy (a SecurityException, say) ends in ERROR as well.
            set = false;
        }
        Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        // A receiver's IntentFilter must include CATEGORY_DEFAULT to match this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException, InterruptedException {
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        } else {
            // A remote track is set from its downloaded copy only.
            cacheConnected.await(10, TimeUnit.SECONDS);
            AudioCacheService cache = cacheService;
            String path = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : null;
            if (path == null || !new File(path).exists()) {
                return false;
            }
            in = new FileInputStream(path);
        }

        // Any type other than alarm or notification, including a combined one, is filed with the
        // ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the source's file name: uri sounds/bell.ogg gives bell.ogg. A uri with no
        // path segment gives null here, and the request ends in ERROR.
        String name = Uri.parse(item.uri).getLastPathSegment();
        // The lookup uses the text after the last dot, ogg for bell.ogg; with no dot the whole
        // name is looked up, and audio/mpeg is used below when nothing matches.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: MediaStore makes the file in the public folder and the copy is
            // written through it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                in.close();
                return false;
            }
            copy(in, getContentResolver().openOutputStream(uri));
        } else {
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            // A copy set before is registered again rather than twice.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // The delete matches on the DATA path, so only an entry for this exact file is
            // removed.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            uri = getContentResolver().insert(table, values);
            if (uri == null) {
                return false;
            }
        }
        // The new entry becomes the default for this type; without permission to write system
        // settings this throws a SecurityException, which onHandleIntent catches.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KB chunks until read returns -1; both streams are closed even when a
            // read or a write throws.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
