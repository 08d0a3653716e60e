/*
 * Downloads one remote file on an IntentService worker thread. It announces DOWNLOADING, connects
 * with an optional Accept header and basic auth from the URL, and refuses HTTP errors or listed
 * MIME types. The body is copied to TO_PATH + ".tmp", renamed onto TO_PATH, and DOWNLOADED is
 * broadcast with AUTOPLAY passed through. Any IOException deletes the temporary file and
 * broadcasts ERROR with the message. Every broadcast carries FROM_URI so receivers can match it to
 * a cache entry.
 */
package com.EldeFen.tiktokakimilaku;

import android.app.IntentService;
import android.content.Intent;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, through a temporary file beside it, and broadcasts
 * DOWNLOADING, then DOWNLOADED or ERROR.
 */
public class FileDownloader extends IntentService {

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fromUri = intent.getStringExtra("com.EldeFen.tiktokakimilaku.extra.FROM_URI");
    String toPath = intent.getStringExtra("com.EldeFen.tiktokakimilaku.extra.TO_PATH");
    Intent downloading = broadcast("DOWNLOADING", fromUri);
    downloading.putExtra("com.EldeFen.tiktokakimilaku.extra.TO_PATH", toPath);
    sendBroadcast(downloading);
    File temp = new File(toPath + ".tmp");
    try {
      HttpURLConnection connection = connect(fromUri, intent.getStringExtra("com.EldeFen.tiktokakimilaku.extra.ACCEPT_HEADER"));
      // The status and content type are checked before any body is read, so a refused answer
      // writes nothing.
      String refusal = refusal(connection, intent.getStringArrayListExtra("com.EldeFen.tiktokakimilaku.extra.UNACCEPTABLE_MIME_TYPES"));
      if (refusal != null) {
        throw new IOException(refusal);
      }
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
        copy(in, out);
      }
      // The rename happens only after a full copy, so TO_PATH never holds a partial download.
      if (!temp.renameTo(new File(toPath))) {
        throw new IOException("Unable to move " + temp + " to " + toPath);
      }
      Intent downloaded = broadcast("DOWNLOADED", fromUri);
      downloaded.putExtra("com.EldeFen.tiktokakimilaku.extra.TO_PATH", toPath);
      downloaded.putExtra("com.EldeFen.tiktokakimilaku.extra.AUTOPLAY", intent.getBooleanExtra("com.EldeFen.tiktokakimilaku.extra.AUTOPLAY", false));
      sendBroadcast(downloaded);
    } catch (IOException e) {
      // Deletes whatever part of the temporary file was written; the result is ignored.
      temp.delete();
      Intent error = broadcast("ERROR", fromUri);
      // String.valueOf turns a null message into the text "null", so ERROR_MESSAGE is never null
      // here.
      error.putExtra("com.EldeFen.tiktokakimilaku.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
      sendBroadcast(error);
    }
  }

  private static Intent broadcast(String name, String fromUri) {
    Intent intent = new Intent("com.EldeFen.tiktokakimilaku.FileDownloader.broadcast." + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.EldeFen.tiktokakimilaku.extra.FROM_URI", fromUri);
    return intent;
  }

  /**
   * Opens the URL, sending the user and password it carries as HTTP basic auth.
   */
  static HttpURLConnection connect(String fromUri, String accept) throws IOException {
    URL url = new URL(fromUri);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    if (accept != null) {
      connection.setRequestProperty("Accept", accept);
    }
    // The user info is Base64-encoded as given in the URL, including the colon between name and
    // password.
    if (url.getUserInfo() != null) {
      connection.setRequestProperty("Authorization", "Basic "
          + Base64.encodeToString(url.getUserInfo().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }
    return connection;
  }

  static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    // read returns -1 at end of stream, which ends the loop.
    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
      out.write(buffer, 0, n);
    }
  }

  /**
   * Why the answer is refused (an HTTP error or an unacceptable MIME type), or null.
   */
  static String refusal(HttpURLConnection connection, List<String> unacceptableTypes) throws IOException {
    int code = connection.getResponseCode();
    // Any status from 400 up is refused, with code, message and URL in the text.
    if (code >= 400) {
      return "HTTP " + code + " " + connection.getResponseMessage() + ": " + connection.getURL();
    }
    String type = connection.getContentType();
    // Parameters are cut off before comparing, so "audio/mpeg; charset=x" is matched as
    // "audio/mpeg", exactly and case-sensitively.
    if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
      return "Unacceptable MIME type " + type + ": " + connection.getURL();
    }
    return null;
  }
}
