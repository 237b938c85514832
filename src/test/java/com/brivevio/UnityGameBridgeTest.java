/*
 * Runs the bridge against a Robolectric activity launched with a link and a test zip as its
 * package file, asserting what each call returns or causes. Alarms, started activities and
 * broadcasts are read back through shadows, and integrity reports are captured from standard
 * output.
 */
package com.brivevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import java.io.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityGameBridgeTest {
  private static final String ZIP = "src/test/resources/game.zip";
  private final Map<String, String> properties = new HashMap<>();
  private final Activity activity = UnityHost.start("game://level/3", ZIP);
  private final UnityGameBridge bridge = new UnityGameBridge(new GameController(activity, properties));

  /**
   * Temporarily swaps System.out so that whatever the bridge prints during reportIntegrity comes
   * back as a string.
   */
  private String report() {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed));
    bridge.reportIntegrity();
    System.setOut(out);
    return printed.toString().trim();
  }

  @Test
  public void launchUriIsConsumedOnce() {
    assertEquals("game://level/3", bridge.consumeLaunchUriString());
    // Null on the second call because the first one cleared the intent's data.
    assertNull(bridge.consumeLaunchUriString());
  }

  @Test
  public void propertiesAreFlattened() {
    properties.put("key", "value");
    // Expects the map flattened into alternating keys and values.
    assertArrayEquals(new String[] {"key", "value"}, bridge.getProperties());
  }

  @Test
  public void dataIsRestoredOnlyAfterInstallTimeChanges() {
    // The first call only stores the install time; raising it by 1000 afterwards makes the stored
    // copy differ.
    assertFalse(bridge.isDataRestored());
    shadowOf(activity.getPackageManager())
        .getInternalMutablePackageInfo(activity.getPackageName()).firstInstallTime += 1000;
    assertTrue(bridge.isDataRestored());
  }

  @Test
  public void launchGameStartsView() {
    assertTrue(bridge.launchGame("device-1", "game://other"));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals("game://other", started.getDataString());
    assertEquals("device-1", started.getStringExtra("deviceId"));
  }

  @Test
  public void listFilesInZipJoinsFilePaths() {
    // Expects file names joined by colons, with directory entries left out.
    assertEquals("a.txt:dir/b.txt", bridge.listFilesInZip(ZIP));
  }

  @Test
  public void relaunchGameSetsAlarmAndFinishes() {
    long now = System.currentTimeMillis();
    bridge.relaunchGame(5);
    AlarmManager alarms = activity.getSystemService(AlarmManager.class);
    // The trigger time must be at least 5 seconds after the time taken before the call.
    assertTrue(shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs() >= now + 5000);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void sendBroadcastCarriesArg() {
    bridge.sendBroadcast("com.brivevio.EVENT", "level");
    Intent sent = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
    assertEquals("com.brivevio.EVENT", sent.getAction());
    assertEquals("level", sent.getStringExtra("arg"));
  }

  @Test
  public void verifySignatureRefusesUnsignedPackage() {
    // signed.zip must pass, while the plain game zip must be refused.
    activity.getApplicationInfo().sourceDir = "src/test/resources/signed.zip";
    bridge.verifySignature();
    activity.getApplicationInfo().sourceDir = ZIP;
    assertThrows(SecurityException.class, () -> bridge.verifySignature());
  }

  @Test
  public void reportIntegritySendsChecksumsOrErrors() {
    properties.put("AUC_INTEGRITY_GAME_OBJECT", "Bridge");
    // With only the object name set, nothing is printed.
    assertEquals("", report());
    properties.put("AUC_INTEGRITY_CALLBACK", "OnIntegrity");
    assertEquals("Bridge.OnIntegrity {\"md5\":{\"APK\":[\"ebe7f2722b6f24966180bea86d8212f7\","
        + "\"6+fycitvJJZhgL6obYIS9w==\"]},\"crc\":{\"APK!a.txt\":[\"eab02490\",\"eab02490\"],"
        + "\"APK!dir\\/b.txt\":[\"84b0847b\",\"84b0847b\"]}}", report());
    // A path that cannot be opened must produce a report listing errors instead of checksums.
    activity.getApplicationInfo().sourceDir = "missing.apk";
    assertTrue(report().startsWith("Bridge.OnIntegrity {\"errors\":[\"missing.apk"));
  }
}
