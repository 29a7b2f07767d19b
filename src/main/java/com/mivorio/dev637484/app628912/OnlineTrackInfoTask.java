package com.mivorio.dev637484.app628912;

import android.text.Html;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from the SHOUTcast status page "/7.html" on the stream's host
 * and port; execute(String streamUri). The page holds one line
 * "current,status,peak,max,unique,bitrate,song title" (the song title may contain commas).
 */
final class OnlineTrackInfoTask extends InfoTask<String, ResolvedTrack> {
  private static final String TAG = "OnlineTrackInfoTask";

  /** Receives the lookup's outcome on the main thread. */
  interface Callback {
    /** Always called; with ResolvedTrack.empty() after onError. */
    void onTrackResolved(ResolvedTrack track);

    /** The lookup failed: url is the stream uri passed to execute, code ERROR_*. */
    void onError(String url, int code);
  }

  /** The stream's host could not be reached or read. */
  static final int ERROR_CONNECTION = -1;
  /** The host answered, but not with a status page. */
  static final int ERROR_NO_STATUS_PAGE = -3;

  private static final int TIMEOUT_MILLIS = 15000;
  /** A status page is one short line; a longer answer is the stream itself. */
  private static final int MAX_PAGE_BYTES = 8192;

  private final Callback callback;
  private String url;
  private int errorCode;

  OnlineTrackInfoTask(Callback callback) {
    this.callback = callback;
  }

  @Override
  protected ResolvedTrack doInBackground(String... params) {
    url = params[0];
    HttpURLConnection connection = null;
    try {
      URL stream = new URL(url);
      URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
      connection = (HttpURLConnection) page.openConnection();
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      // Such hosts send the status page only to browsers, and the audio stream to anything else.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      ResolvedTrack track = null;
      if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        track = parse(read(connection.getInputStream()));
      }
      if (track == null) {
        errorCode = ERROR_NO_STATUS_PAGE;
      }
      return track;
    } catch (IOException e) {
      Log.w(TAG, "Cannot read the status page of " + url, e);
      errorCode = ERROR_CONNECTION;
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  @Override
  protected void onPostExecute(ResolvedTrack track) {
    if (track == null) {
      callback.onError(url, errorCode);
      track = ResolvedTrack.empty();
    }
    callback.onTrackResolved(track);
  }

  /** The page's text, or null when it is longer than a status page. */
  private static String read(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int n;
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
        if (out.size() > MAX_PAGE_BYTES) {
          return null;
        }
      }
      return out.toString("UTF-8");
    } finally {
      in.close();
    }
  }

  private static ResolvedTrack parse(String page) {
    if (page == null) {
      return null;
    }
    String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
    if (values.length < 6) {
      return null;
    }
    try {
      return new ResolvedTrack(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
          Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
          Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()),
          values.length > 6 ? values[6] : "");
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
