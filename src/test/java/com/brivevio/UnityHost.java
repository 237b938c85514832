/*
 * Plays the caller's part by running every bridge method once against an activity built from
 * system properties and printing each result. Properties whose names start with "AUC_" become the
 * controller's properties, "apk" and "uri" set up the activity, and "launch" is the link handed to
 * launchGame.
 */
package com.brivevio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Does Unity's part: calls each bridge method once (see README).
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
  // The activity that the link launches, its package file at apk.
  static Activity start(String uri, String apk) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    // setup drives the activity through its startup lifecycle before the bridge uses it.
    Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
    // Points the package file at the given path, so the zip, signature and integrity calls read
    // that file.
    activity.getApplicationInfo().sourceDir = apk;
    return activity;
  }

  private static void print(String label, Object result) {
    System.out.println(label + ": " + result);
  }

  @Test
  public void play() {
    String apk = System.getProperty("apk");
    Activity activity = start(System.getProperty("uri"), apk);
    Map<String, String> properties = new HashMap<>();
    for (String name : System.getProperties().stringPropertyNames()) {
      if (name.startsWith("AUC_")) {
        properties.put(name, System.getProperty(name));
      }
    }
    UnityGameBridge bridge = new UnityGameBridge(new GameController(activity, properties));
    print("launch uri", bridge.consumeLaunchUriString());
    // Prints null, because the first call cleared the link.
    print("launch uri again", bridge.consumeLaunchUriString());
    print("properties", Arrays.toString(bridge.getProperties()));
    print("data restored", bridge.isDataRestored());
    print("files", bridge.listFilesInZip(apk));
    bridge.reportIntegrity();
    String signature = "verified";
    try {
      bridge.verifySignature();
    } catch (SecurityException e) {
      // A refused package prints the exception message instead of "verified".
      signature = e.getMessage();
    }
    print("signature", signature);
    print("launched", bridge.launchGame("device-1", System.getProperty("launch")));
    bridge.sendBroadcast("com.brivevio.EVENT", "level");
    print("broadcast", "sent");
    // Comes last because it finishes the activity.
    bridge.relaunchGame(5);
    print("relaunch set, finishing", activity.isFinishing());
  }
}
