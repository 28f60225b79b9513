/*
 * Handles one ringtone request per intent on the IntentService worker thread. onHandleIntent reads
 * the track, its asset folder and the sound type from the extras. copyToStorage then writes the
 * audio into the public folder for that type, register records the copy in the media store, and
 * the row's content URI becomes the system default. Whatever step fails, exactly one local
 * broadcast goes out, and a failure's broadcast carries an error message naming the track.
 */
package com.mivorio.dev596215.app562397;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it to the matching
 * public folder, registers the copy with the media store and makes it the default for that type.
 * Ends with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
  private static final String TAG = "SetRingtoneService";

  public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev596215.app562397.SetRingtoneService.AUDIO_ITEM";
  public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev596215.app562397.SetRingtoneService.AUDIO_FOLDER";
  public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev596215.app562397.SetRingtoneService.RINGTONE_TYPE";
  public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev596215.app562397.SetRingtoneService.RINGTONE_SET";
  public static final String BROADCAST_ERROR = "com.mivorio.dev596215.app562397.SetRingtoneService.ERROR";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // Without the extra the request counts as a ringtone; folder is null when its extra is absent.
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    Intent result;
    // The three steps run in this order because each needs the one before: the media store row
    // needs the file, and the default needs the row's URI.
    try {
      File file = copyToStorage(item, folder, type);
      Uri uri = register(file, item, type);
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      result = new Intent(BROADCAST_RINGTONE_SET);
    } catch (IOException | RuntimeException e) {
      Log.w(TAG, "Cannot set " + item.uri + " as sound type " + type, e);
      result = new Intent(BROADCAST_ERROR);
      result.putExtra(AudioService.EXTRA_ERROR_MESSAGE, getString(R.string.playback_ringtone_not_set, item.title));
    }
    // The category lets receivers whose filter lists CATEGORY_DEFAULT match either broadcast.
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  private File copyToStorage(AudioItem item, String folder, int type) throws IOException {
    String directory;
    // Any type other than notification or alarm, TYPE_RINGTONE included, is stored among the
    // ringtones.
    if (type == RingtoneManager.TYPE_NOTIFICATION) {
      directory = Environment.DIRECTORY_NOTIFICATIONS;
    } else if (type == RingtoneManager.TYPE_ALARM) {
      directory = Environment.DIRECTORY_ALARMS;
    } else {
      directory = Environment.DIRECTORY_RINGTONES;
    }
    File dir = Environment.getExternalStoragePublicDirectory(directory);
    // An existing folder skips mkdirs, which returns false when there is nothing to create.
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Cannot create " + dir);
    }
    // The copy keeps the source's file name, so a URI ending in /shows/bell.mp3 gives bell.mp3 in
    // that folder. A file already there under that name is overwritten.
    File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

    InputStream in;
    // Assets are looked up under the folder when one is given. Folder "sounds" with uri "bell.mp3"
    // opens "sounds/bell.mp3", and a null or empty folder opens "bell.mp3". Other URIs are read as
    // a local path or fetched by URL.
    if (item.isAsset()) {
      in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
    } else if (item.isLocalFile()) {
      in = new FileInputStream(item.uri);
    } else {
      in = new URL(item.uri).openStream();
    }
    // The nested finally blocks always close the input, even when the output file cannot be opened
    // or a read fails halfway.
    try {
      OutputStream out = new FileOutputStream(file);
      try {
        byte[] buffer = new byte[8192];
        int count;
        // Only count bytes are written each round, since the last read usually fills just part of
        // the 8192-byte buffer.
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
    return file;
  }

  // A copy registered before (the same track set again) is replaced by the new row.
  private Uri register(File file, AudioItem item, int type) throws IOException {
    String path = file.getAbsolutePath();
    // The MIME type comes from the file extension, so bell.mp3 gives audio/mpeg. An unknown
    // extension gives null, and the MIME_TYPE line falls back to audio/mpeg.
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, path);
    values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
    // For the three standard types exactly one of these flags is true, and the row is never marked
    // as music.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

    Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
    getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
    Uri uri = getContentResolver().insert(table, values);
    // A null insert result becomes an IOException, so no null URI ever reaches
    // setActualDefaultRingtoneUri.
    if (uri == null) {
      throw new IOException("The media store did not take " + path);
    }
    return uri;
  }
}
