/*
 * Extends the support-library FileProvider unchanged, so all its file-sharing behavior is
 * inherited.
 */
package com.garlano.unity.device.utils;

import android.support.v4.content.FileProvider;

public class DeviceUtilsFileProvider extends FileProvider {
}
