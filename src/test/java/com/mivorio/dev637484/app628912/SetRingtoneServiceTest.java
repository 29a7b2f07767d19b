/*
 * Calls SetRingtoneService's intent handler directly with an AudioItem, an asset folder and a
 * RingtoneManager type. It checks that the sound's bytes land in a new MediaStore audio entry,
 * that this entry becomes the system default for that type, and which broadcast follows.
 * Robolectric's resolver shadow records the insert's ContentValues and routes the output stream of
 * the expected entry URI into a byte buffer. setUp mounts external storage and registers a
 * receiver for the result actions before each test. The main looper is idled after each call so
 * delivery has run before the assertions.
 */
package com.mivorio.dev637484.app628912;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  private static final String PREFIX = "com.mivorio.dev637484.app628912.SetRingtoneService.";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Actions of the broadcasts the registered receiver got, in order of arrival.
   */
  private final List<String> answers = new ArrayList<>();
  private SetRingtoneService service;
  private ContentResolver resolver;

  @Before
  public void setUp() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The filter the screens register for SetRingtoneReceiver.
    IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
    filter.addAction(PREFIX + "ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        answers.add(intent.getAction());
      }
    }, filter);
    service = Robolectric.setupService(SetRingtoneService.class);
    resolver = service.getContentResolver();
  }

  private void setSound(AudioItem item, String folder, int type) {
    Intent intent = new Intent(app, SetRingtoneService.class);
    intent.putExtra(PREFIX + "AUDIO_ITEM", item);
    intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
    intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
    service.onHandleIntent(intent);
    // Idling the main looper delivers the queued broadcast to the receiver before the test reads
    // answers.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The MediaStore entry the next insert creates; what is written to it lands in the result. */
  private ByteArrayOutputStream nextEntry(Uri uri) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Robolectric hands this buffer to whatever opens an output stream on that URI, so the bytes
    // the service copies can be compared afterwards.
    shadowOf(resolver).registerOutputStream(uri, out);
    return out;
  }

  /**
   * Reads the stream to its end in 8 KB chunks, then closes it.
   */
  private static byte[] read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
    }
    in.close();
    return out.toByteArray();
  }

  @Test
  public void assetTrackBecomesTheDefaultRingtone() throws Exception {
    // The first insert into the external audio table is expected to get id 1, so the buffer is
    // registered on that URI in advance.
    Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
    ByteArrayOutputStream written = nextEntry(entry);

    setSound(new AudioItem("tone.wav", "Tone", "", AudioItem.TrackType.ASSET), "Audio158709",
        RingtoneManager.TYPE_RINGTONE);

    assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    // The entry must hold exactly the bytes of the asset at folder/filename, here
    // Audio158709/tone.wav.
    assertArrayEquals(read(app.getAssets().open("Audio158709/tone.wav")), written.toByteArray());
    ContentValues values = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
    // A ringtone goes under Ringtones/ with IS_RINGTONE set; the alarm test expects Alarms/ and
    // IS_ALARM instead.
    assertEquals("Ringtones/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    assertEquals("\"Tone\" is now your ringtone.", ShadowToast.getTextOfLatestToast());
    // Exactly one broadcast, RINGTONE_SET, and no ERROR.
    assertEquals(List.of(PREFIX + "RINGTONE_SET"), answers);
  }

  @Test
  public void downloadedTrackBecomesTheDefaultAlarm() throws Exception {
    // Found where the offline cache keeps the download of that URI; nothing listens there.
    String url = "http://localhost:9/alarm.mp3";
    // generatePath gives the cache file for that URL; three marker bytes are written there so the
    // copied entry can be matched to them.
    File downloaded = new File(CachePreferences.generatePath(url));
    downloaded.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(downloaded)) {
      out.write(new byte[] {7, 8, 9});
    }
    Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
    ByteArrayOutputStream written = nextEntry(entry);

    // The folder is empty; the bytes expected in the entry are the ones in the cache file.
    setSound(new AudioItem(url, "Wake", "", AudioItem.TrackType.REMOTE), "", RingtoneManager.TYPE_ALARM);

    assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    assertArrayEquals(new byte[] {7, 8, 9}, written.toByteArray());
    ContentValues values = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
    assertEquals("Alarms/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    assertEquals(List.of(PREFIX + "RINGTONE_SET"), answers);
  }
}
