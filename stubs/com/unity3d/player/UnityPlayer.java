// Stand-in for Unity's UnityPlayer: prints each message in place of delivering it to the scene.
package com.unity3d.player;

public class UnityPlayer {
  public static void UnitySendMessage(String gameObject, String methodName, String message) {
    System.out.println(gameObject + "." + methodName + " " + message);
  }
}
