/*
 * Adapts a GameController for calls from Unity by forwarding most calls unchanged and flattening
 * maps and lists into string arrays or delimited strings. Every public method delegates to the
 * single controller given to the constructor. reportIntegrity is the one asynchronous path. It
 * reads a target GameObject and method name from the controller's properties and subscribes to the
 * integrity Observable. It then groups entries by checksum type into JSON through buildKey and
 * writeEntries, and sends the text with UnitySendMessage. A failure of the Observable is sent to
 * the same target as an errors array.
 */
package com.brivevio;

import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

import rx.Observable;
import rx.functions.Action1;

/*
  Thin bridge wrapper around GameController to hide the complex Java interface and re-package into
  more portable types.
 */
public class UnityGameBridge {
  private final GameController game;

  public UnityGameBridge(GameController game) {
    this.game = game;
  }

  // region Helpers

  private static String buildKey(Integrity.Entry entry) {
    // The key is the upper-cased identifier and the name joined by '!', with "FILE" standing in
    // for a missing identifier. For example, identifier "obb" and name "data.bin" give
    // "OBB!data.bin", name "a" alone gives "FILE!a", identifier "obb" alone gives "OBB", and
    // neither gives "".
    boolean hasFileIdentifier = !TextUtils.isEmpty(entry.fileIdentifier);
    boolean hasName = !TextUtils.isEmpty(entry.name);

    String identifierFormatted = null;
    if (hasFileIdentifier) {
      // Format the file identifier to be in all caps, for consistency
      identifierFormatted = entry.fileIdentifier.toUpperCase(Locale.ENGLISH);
    } else {
      identifierFormatted = "FILE";
    }
    String nameFormatted = null;

    if (hasName) {
      nameFormatted = String.format("%s!%s", identifierFormatted, entry.name);
    } else if (hasFileIdentifier) {
      nameFormatted = identifierFormatted;
    } else {
      /* neither field is set */
      nameFormatted = "";
    }

    return nameFormatted;
  }

  private static JSONStringer writeEntries(JSONStringer stringer, Collection<Integrity.Entry> allEntries)
      throws JSONException {
    // Writes a nested object, so the caller must have just written its key. Each entry becomes key
    // to [checksum, digest], for example {"OBB!data.bin":["c1","d1"]}.
    stringer.object();

    for (Integrity.Entry entry : allEntries) {
      String key = buildKey(entry);
      stringer = stringer.key(key);

      stringer.array();
      stringer = stringer.value(entry.checksum);
      stringer = stringer.value(entry.digest);
      stringer = stringer.endArray();
    }
    return stringer.endObject();
  }

  // endregion

  // region Pass-through API

  public String consumeLaunchUriString() {
    return game.consumeLaunchUriString();
  }

  public String[] getProperties() {
    Map<String, String> unityProperties = game.getProperties();
    // The array holds keys at even indexes, each followed by its value, in map iteration order.
    // For example, {a=1, b=2} becomes ["a","1","b","2"], and an empty map gives an empty array.
    String[] flattened = new String[unityProperties.size() * 2];

    int i = 0;
    for (Map.Entry<String, String> e : unityProperties.entrySet()) {
      flattened[i++] = e.getKey();
      flattened[i++] = e.getValue();
    }

    return flattened;
  }

  public boolean isDataRestored() {
    return game.isDataRestored();
  }

  public boolean launchGame(String deviceIdFromUnity, String launchUriString) {
    return game.launchGame(deviceIdFromUnity, launchUriString);
  }

  public String listFilesInZip(String assetPath) {
    List<String> allFiles = game.listFilesInZip(new File(assetPath));
    StringBuilder formattedFiles = new StringBuilder();
    boolean first = true;
    // The separator goes before every path except the first, so ["x","y"] gives "x:y" with no
    // trailing colon, and an empty list gives "".
    for (String filepath : allFiles) {
      if (!first) {
        formattedFiles.append(':');
      }

      first = false;
      formattedFiles.append(filepath);
    }

    return formattedFiles.toString();
  }

  public void relaunchGame() {
    game.relaunchGame();
  }

  public void relaunchGame(int delaySec) {
    game.relaunchGame(delaySec);
  }

  public void sendBroadcast(String actionName, String argName) {
    game.sendBroadcast(actionName, argName);
  }

  public void verifySignature() {
    game.verifySignature();
  }

  /**
   * Reports the integrity check results to Unity using the information passed in from Unity.
   *
   * <p>The callback is given as (GameObject, MethodName), GameObject is the name of the
   * GameObject in the scene, and MethodName is the name of the C# method on the GameObject to call.
   * Nothing is reported if either of them is missing.
   */
  public void reportIntegrity() {
    final Observable<Integrity.Result> integrity = game.checkIntegrity();
    final Map<String, String> unityProperties = game.getProperties();

    final String gameObject = (String) Utils.getValue(unityProperties, "AUC_INTEGRITY_GAME_OBJECT");
    final String callback = (String) Utils.getValue(unityProperties, "AUC_INTEGRITY_CALLBACK");

    // Without both target names there is nowhere to deliver a message, so the Observable is never
    // subscribed to.
    if (TextUtils.isEmpty(gameObject) || TextUtils.isEmpty(callback)) {
      return;
    }

    integrity.subscribe(
        new Action1<Integrity.Result>() {
          @Override
          public void call(Integrity.Result integrityResult) {
            // The message has the shape {"md5":{...},"crc":{...},"errors":[...]}, and each key is
            // written only when its list is non-empty. A result with no usable entries and no
            // errors therefore sends "{}".
            try {
              JSONStringer stringer = new JSONStringer();

              stringer = stringer.object();

              // Separate the entries by checksum type; CRC entries without a value are skipped.
              List<Integrity.Entry> md5Entries = new ArrayList<>();
              List<Integrity.Entry> crcEntries = new ArrayList<>();
              for (Integrity.Entry entry : integrityResult.entries) {
                // Entries whose checksum type is neither "md5" nor "crc" are dropped here.
                if (TextUtils.equals(entry.checksumType, "md5")) {
                  md5Entries.add(entry);
                } else if (TextUtils.equals(entry.checksumType, "crc")) {
                  if (!TextUtils.isEmpty(entry.checksum)) {
                    crcEntries.add(entry);
                  }
                }
              }

              if (!md5Entries.isEmpty()) {
                stringer = stringer.key("md5");
                stringer = writeEntries(stringer, md5Entries);
              }

              if (!crcEntries.isEmpty()) {
                stringer = stringer.key("crc");
                stringer = writeEntries(stringer, crcEntries);
              }

              // Report errors that happened during integrity check
              if (!integrityResult.errors.isEmpty()) {
                stringer = stringer.key("errors").array();

                for (Throwable e : integrityResult.errors) {
                  // Each error is sent as its toString text, which includes the exception class
                  // along with the message.
                  stringer = stringer.value(e.toString());
                }

                stringer.endArray();
              }

              stringer.endObject();

              String message = stringer.toString();
              UnityPlayer.UnitySendMessage(gameObject, callback, message);
            } catch (JSONException e) {
              // Serialization failures are rethrown through Utils.propagate instead of being sent,
              // so Unity receives no message for that result.
              throw Utils.propagate(e);
            }
          }
        },
        new Action1<Throwable>() {
          @Override
          public void call(Throwable e) {
            try {
              // Builds {"errors":[message]} with the throwable's message. A null throwable is sent
              // as an empty string so the array still has one element.
              JSONStringer stringer =
                  new JSONStringer()
                      .object()
                      .key("errors")
                      .array()
                      .value(e != null ? e.getMessage() : "")
                      .endArray()
                      .endObject();

              String message = stringer.toString();
              UnityPlayer.UnitySendMessage(gameObject, callback, message);
            } catch (JSONException e1) {
              throw Utils.propagate(e1);
            }
          }
        });
  }
  // endregion
}
