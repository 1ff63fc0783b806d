/*
 * Forwards a chosen avatar's id to a Unity game object, calling its record or listen method by
 * name.
 */
package com.brilevo.garlano.avatar.selection;

import com.unity3d.player.UnityPlayer;

/**
 * Sends the avatar chosen in the picker dialog to Unity.
 */
public class AvatarSelectionAndroidBridge {
	/**
	 * Name of the Unity scene object that must exist to receive these messages.
	 */
	private static final String UNITY_OBJECT = "AvatarSelectionAndroidBridge";

	public static void OnAvatarSelectedToRecord(String avatarId) {
		UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnAvatarSelectedToRecord", avatarId);
	}

	public static void OnAvatarSelectedToListen(String avatarId) {
		UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnAvatarSelectedToListen", avatarId);
	}
}
