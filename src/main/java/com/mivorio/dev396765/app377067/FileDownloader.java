/*
 * Downloads one URL per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the request extras, stores the URL and timestamp
 * in volatile fields, calls downloadFile, then sends CANCELLED or DOWNLOADED. onStartCommand runs
 * on the main thread before an intent is queued, so a cancel request can raise the cancel flags on
 * the service and on the live ProgressBroadcaster while the worker is still downloading. Each
 * broadcast copies the request intent's extras, so receivers can match it to the request that
 * caused it.
 */
package com.mivorio.dev396765.app377067;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads a file on a separate handler thread and
 * reports its state and progress through local broadcasts.
 */
public class FileDownloader extends IntentService {
  /**
   * Written on the main thread by onStartCommand or onDestroy and read on the worker thread, hence
   * volatile.
   */
  private volatile boolean cancelled;
  /**
   * URL and timestamp of the download being handled; onStartCommand compares cancel requests
   * against them.
   */
  private volatile String url;
  private volatile long timestamp;
  LocalBroadcastManager broadcastManager;
  /**
   * Callback for the latest download, kept in a field so that a cancel arriving on the main thread
   * can flag it mid-transfer.
   */
  ProgressBroadcaster progressListener;

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * Returns the target file on success or when an existing file is kept, and null for null
   * arguments or after an IOException, which first sends ERROR. IllegalArgumentException from a
   * filename that cannot be guessed is not caught here.
   */
  private File downloadFile(
      String fromUrl,
      String toFile,
      String acceptHeader,
      Collection<String> unacceptableContentTypes,
      boolean overwrite,
      Intent intent) {
    if (fromUrl == null || toFile == null) {
      return null;
    }

    File file = new File(toFile);
    // A directory target gets a name guessed from the URL, so a directory /dl and a URL ending in
    // /a.pdf give /dl/a.pdf.
    if (file.isDirectory()) {
      String filename = URLUtil.guessFileName(fromUrl, null, null);
      if (filename == null) {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }

      file = new File(file, filename);
    }

    // No network or DOWNLOADING broadcast here; onHandleIntent still reports DOWNLOADED with this
    // path.
    if (!overwrite && file.exists()) {
      return file;
    }

    WifiManager wifiManager =
        (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
        "Mivorio-FileDownloader");

    try {
      if (wifiLock != null) {
        // Not reference counted, so a single release frees the lock however often it was acquired.
        wifiLock.setReferenceCounted(false);
        try {
          wifiLock.acquire();
        } catch (UnsupportedOperationException e) {
          e.printStackTrace();
        }
      }

      sendDownloadingBroadcast(fromUrl, file.getAbsolutePath(), intent);

      // Uses a copy of the request intent so its extras travel with every progress broadcast.
      progressListener = new ProgressBroadcaster(fromUrl, new Intent(intent));
      ProgressBroadcaster listener = progressListener;
      if (fromUrl == null) {
        throw new IllegalArgumentException("spec cannot be null");
      }

      HttpURLConnection connection =
          HttpHelper.openConnection(fromUrl, acceptHeader, null, 30000, 60000);
      // A null connection downloads nothing, yet the file is still returned.
      if (connection != null) {
        // The rejection is raised as FileNotFoundException so it reaches the IOException handler
        // and becomes an ERROR broadcast.
        if (unacceptableContentTypes != null
            && HttpHelper.hasContentType(connection, unacceptableContentTypes)) {
          connection.disconnect();
          throw new FileNotFoundException("Unacceptable content-type.");
        }

        HttpHelper.download(connection, file, listener);
      }

      return file;
    } catch (IOException e) {
      e.printStackTrace();
      sendErrorBroadcast(fromUrl, e.getMessage(), intent);
    } finally {
      // Runs on every exit path, including unchecked exceptions, so the lock is not left held.
      if (wifiLock != null && wifiLock.isHeld()) {
        wifiLock.release();
      }
    }

    return null;
  }

  @Override public void onCreate() {
    super.onCreate();
    // Must be set before any send method runs, since all of them use it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override public void onDestroy() {
    // Makes a running onHandleIntent report CANCELLED instead of DOWNLOADED once downloadFile
    // returns.
    cancelled = true;
    if (progressListener != null) {
      progressListener.cancelled = true;
    }

    super.onDestroy();
  }

  @Override protected void onHandleIntent(Intent intent) {
    // A cancel request is acted on in onStartCommand; it is not a download of its own.
    if ("com.mivorio.dev396765.app377067.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      return;
    }
    url = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.FROM_URI");
    timestamp = intent.getLongExtra("com.mivorio.dev396765.app377067.extra.TIMESTAMP", 0);
    String toFile = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.TO_PATH");
    String acceptHeader =
        intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ACCEPT_HEADER");
    ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra(
        "com.mivorio.dev396765.app377067.extra.UNACCEPTABLE_MIME_TYPES");
    // Overwriting is the default when the extra is absent.
    boolean overwrite =
        intent.getBooleanExtra("com.mivorio.dev396765.app377067.extra.OVERWRITE", true);

    if (url == null || toFile == null) {
      sendErrorBroadcast(url, getString(R.string.error_invalid_parameters), intent);
      return;
    }

    File file =
        downloadFile(url, toFile, acceptHeader, unacceptableContentTypes, overwrite, intent);
    // Checked before the result, so a cancel during the transfer wins even if a file came back. A
    // null file means ERROR was already sent, so nothing more is sent.
    if (cancelled) {
      sendCancelledBroadcast(url, intent);
      return;
    }

    if (file != null) {
      sendDownloadedBroadcast(url, file.getAbsolutePath(), intent);
    }
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();

      if (action != null
          && action.equals("com.mivorio.dev396765.app377067.FileDownloader.action.CANCEL")) {
        String fromUri = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.FROM_URI");
        long timestamp =
            intent.getLongExtra("com.mivorio.dev396765.app377067.extra.TIMESTAMP", 0);
        // A cancel request older than the current download does not apply to it.
        if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(url)
            && (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp))) {
          // A cancel without a URL stops whatever is running; otherwise the URL must match, and
          // when both timestamps are set, the cancel's must not be earlier, so with a current
          // timestamp of 1000 a cancel stamped 900 is ignored and 1000 or 1200 applies.
          cancelled = true;

          if (progressListener != null) {
            progressListener.cancelled = true;
          }

          // Reported at once on the main thread; the worker sends its own CANCELLED when
          // downloadFile returns.
          sendCancelledBroadcast(url, intent);
          stopSelf();
        }
      }
    }

    // Cancel intents are queued too; onHandleIntent discards them.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The request extras are copied first, so FROM_URI and TO_PATH set afterwards override the
   * request's values.
   */
  private void sendDownloadingBroadcast(String fromUri, String toFile, Intent requestIntent) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev396765.app377067.FileDownloader.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (requestIntent != null) {
      intent.putExtras(requestIntent.getExtras());
    }

    intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev396765.app377067.extra.TO_PATH", toFile);

    broadcastManager.sendBroadcast(intent);
  }

  private void sendCancelledBroadcast(String fromUri, Intent requestIntent) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev396765.app377067.FileDownloader.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (requestIntent != null && requestIntent.getExtras() != null) {
      intent.putExtras(requestIntent.getExtras());
    }

    intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", fromUri);

    broadcastManager.sendBroadcast(intent);
  }

  private void sendDownloadedBroadcast(String fromUri, String toFile, Intent requestIntent) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev396765.app377067.FileDownloader.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (requestIntent != null) {
      intent.putExtras(requestIntent.getExtras());
    }

    intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev396765.app377067.extra.TO_PATH", toFile);

    broadcastManager.sendBroadcast(intent);
  }

  private void sendErrorBroadcast(String fromUri, String errorMessage, Intent requestIntent) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev396765.app377067.FileDownloader.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (requestIntent != null) {
      intent.putExtras(requestIntent.getExtras());
    }

    intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE", errorMessage);

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * One instance per download; HttpHelper drives it through the progress callback during the
   * transfer.
   */
  final class ProgressBroadcaster implements HttpHelper.ProgressCallback {
    private String fromUri;
    private long totalBytes;
    private Intent intent;
    volatile boolean cancelled;

    ProgressBroadcaster(String fromUri, Intent intent) {
      this.fromUri = fromUri;
      this.intent = intent;
    }

    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes,
        Intent requestIntent) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev396765.app377067.FileDownloader.broadcast.PROGRESS");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      if (requestIntent != null) {
        intent.putExtras(requestIntent.getExtras());
      }

      intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", fromUri);
      intent.putExtra("com.mivorio.dev396765.app377067.extra.PROGRESS_BYTES", progressBytes);
      intent.putExtra("com.mivorio.dev396765.app377067.extra.TOTAL_BYTES", totalBytes);

      broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends progress only while not cancelled, and returns the cancel flag to HttpHelper.
     */
    @Override public boolean onProgress(long progressBytes) {
      if (!cancelled) {
        sendProgressBroadcast(fromUri, progressBytes, totalBytes, intent);
      }

      return cancelled;
    }

    @Override public void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }

    /**
     * A 100 MB total gives 5,242,880 bytes, above the 2 MB floor, so that value is used; a 10 MB
     * total gives 524,288, so the floor of 2,097,152 applies, as it also does for a total of 0.
     */
    @Override public int getProgressInterval() {
      // Calculates 5% of the total bytes to determine the bytes interval to broadcast at,
      // but broadcasts no more often than every 2MB.
      double fivePercent = totalBytes * 0.05;
      return Math.max((int) fivePercent, 1024 * 1024 * 2);
    }
  }
}
