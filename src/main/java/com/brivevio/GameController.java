/*
 * Gives the game's Unity layer access to Android: it reads and clears the launch link, reports a
 * data restore by comparing the package's first-install time with a copy kept in the "game"
 * preferences, starts other activities and broadcasts, schedules its own relaunch before killing
 * the process, and checks the package file. verifySignature reads every entry through a verifying
 * JarFile, while checkIntegrity lazily computes an MD5 of the whole file and a CRC per entry into
 * an Integrity.Result. Checked failures are rethrown unchecked through Utils.propagate.
 */
package com.brivevio;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.Process;
import android.util.Base64;

import java.io.*;
import java.math.BigInteger;
import java.security.*;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.jar.*;
import java.util.zip.*;

import rx.Observable;

// The game's Android side, which UnityGameBridge wraps.
public class GameController {
  private final Activity activity;
  /**
   * Returned as the same instance by getProperties, so entries put into the map after construction
   * still show up there.
   */
  private final Map<String, String> properties;

  public GameController(Activity activity, Map<String, String> properties) {
    this.activity = activity;
    this.properties = properties;
  }

  /**
   * Drains and closes the stream, discarding the bytes; it is only useful with a wrapping stream
   * that digests, sums or verifies the data as it passes.
   */
  private static void readFully(InputStream in) throws IOException {
    try (InputStream stream = in) {
      byte[] buffer = new byte[8192];
      while (stream.read(buffer) != -1) {
        // A wrapping stream checks or sums the bytes.
      }
    }
  }

  // The launch link, once.
  public String consumeLaunchUriString() {
    Intent intent = activity.getIntent();
    String uri = intent.getDataString();
    // Clears the data on the activity's own intent, so a second call, or any later reader of
    // getIntent, gets null.
    intent.setData(null);
    return uri;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  // True when the saved data comes from an earlier install, as after a restore.
  public boolean isDataRestored() {
    try {
      long installed = activity.getPackageManager()
          .getPackageInfo(activity.getPackageName(), 0).firstInstallTime;
      SharedPreferences prefs = activity.getSharedPreferences("game", Context.MODE_PRIVATE);
      // Defaults to the current time, so the first call, with nothing stored yet, returns false.
      long kept = prefs.getLong("firstInstallTime", installed);
      // Always overwrites the stored time, so a change is reported only once: stored 1000 and
      // installed 2000 gives true, and the next call sees 2000 and returns false.
      prefs.edit().putLong("firstInstallTime", installed).apply();
      return kept != installed;
    } catch (Exception e) {
      throw Utils.propagate(e);
    }
  }

  public boolean launchGame(String deviceIdFromUnity, String launchUriString) {
    try {
      // Only a missing handler returns false; any other failure from startActivity propagates.
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(launchUriString))
          .putExtra("deviceId", deviceIdFromUnity));
      return true;
    } catch (ActivityNotFoundException e) {
      return false;
    }
  }

  public List<String> listFilesInZip(File zip) {
    try (ZipFile file = new ZipFile(zip)) {
      List<String> names = new ArrayList<>();
      for (ZipEntry entry : Collections.list(file.entries())) {
        // Directory entries are skipped, and names keep their full path, such as "dir/b.txt".
        if (!entry.isDirectory()) {
          names.add(entry.getName());
        }
      }
      return names;
    } catch (IOException e) {
      throw Utils.propagate(e);
    }
  }

  public void relaunchGame() {
    relaunchGame(0);
  }

  public void relaunchGame(int delaySec) {
    // Targets this same activity class; NEW_TASK is needed because the alarm fires after this
    // process is gone.
    Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    // Converts to a long before adding, so large delays do not overflow an int; a delay of 5 fires
    // at now plus 5000 ms of wall-clock time.
    alarms.set(AlarmManager.RTC, System.currentTimeMillis() + delaySec * 1000L,
        PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    activity.finish();
    // The alarm is held by the system, so it survives the process being killed here.
    Process.killProcess(Process.myPid());
  }

  public void sendBroadcast(String actionName, String argName) {
    activity.sendBroadcast(new Intent(actionName).putExtra("arg", argName));
  }

  public void verifySignature() {
    // Opened with verification on, so reading an entry checks it against the signed digests.
    try (JarFile jar = new JarFile(activity.getApplicationInfo().sourceDir, true)) {
      for (JarEntry entry : Collections.list(jar.entries())) {
        // META-INF holds the signature files themselves, which are not signed entries.
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
          continue;
        }
        // Reading to the end checks the bytes against their signed digest.
        readFully(jar.getInputStream(entry));
        // Code signers are only known once the entry has been read to the end; null means the
        // entry is unsigned.
        if (entry.getCodeSigners() == null) {
          throw new SecurityException("Unsigned entry: " + entry.getName());
        }
      }
    } catch (IOException e) {
      throw Utils.propagate(e);
    }
  }

  public Observable<Integrity.Result> checkIntegrity() {
    // The work is deferred until subscription, and any exception thrown by call reaches the
    // subscriber as an error.
    return Observable.fromCallable(new Callable<Integrity.Result>() {
      @Override
      public Integrity.Result call() throws Exception {
        String path = activity.getApplicationInfo().sourceDir;
        Integrity.Result result = new Integrity.Result();
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // Failing to open the file here or at the ZipFile below escapes call; only per-entry read
        // failures are collected into errors.
        readFully(new DigestInputStream(new FileInputStream(path), md5));
        byte[] sum = md5.digest();
        result.entries.add(new Integrity.Entry("apk", null, "md5",
            String.format("%032x", new BigInteger(1, sum)), Base64.encodeToString(sum, Base64.NO_WRAP)));
        try (ZipFile zip = new ZipFile(path)) {
          for (ZipEntry entry : Collections.list(zip.entries())) {
            if (entry.isDirectory()) {
              continue;
            }
            CRC32 crc = new CRC32();
            try {
              readFully(new CheckedInputStream(zip.getInputStream(entry), crc));
            } catch (IOException e) {
              // Records the failure and moves on, so one bad entry does not stop the scan.
              result.errors.add(e);
              continue;
            }
            // A CRC of -1 means the entry records none, which is reported as an empty string;
            // otherwise 8 hex digits, such as 0x1a as "0000001a".
            String recorded = entry.getCrc() == -1 ? "" : String.format("%08x", entry.getCrc());
            // Puts the CRC stored in the zip next to the one computed from the bytes, so they
            // match when the entry is intact.
            result.entries.add(new Integrity.Entry("apk", entry.getName(), "crc", recorded,
                String.format("%08x", crc.getValue())));
          }
        }
        return result;
      }
    });
  }
}
