package com.google.firebase.sessions

import android.os.Build

/**
 * Android-specific information about the app and the device.
 *
 * @property packageName The app package
 * @property versionName The version name of the app
 * @property appBuildVersion The build version of the app
 * @property deviceManufacturer Device manufacturer
 */
internal class AndroidApplicationInfo (
  val packageName: String,
  val versionName: String,
  val appBuildVersion: String,
) {
  /**
   * Read from the device when the object is built, so on one device equality rests on the three
   * constructor values.
   */
  val deviceManufacturer: String = Build.MANUFACTURER

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other is AndroidApplicationInfo
    ) {
      return packageName == other.packageName &&
        versionName == other.versionName &&
        appBuildVersion == other.appBuildVersion &&
        deviceManufacturer == other.deviceManufacturer
    }
    return false
  }
  /**
   * Hashes the same four fields that equals compares, so equal objects hash alike.
   */
  override fun hashCode(): Int {
    var result = packageName.hashCode()
    result = 31 * result + versionName.hashCode()
    result = 31 * result + appBuildVersion.hashCode()
    result = 31 * result + deviceManufacturer.hashCode()
    return result
  }

  override fun toString(): String = "AndroidApplicationInfo(" +
    "packageName=$packageName, " +
    "versionName=$versionName, " +
    "appBuildVersion=$appBuildVersion, " +
    "deviceManufacturer=$deviceManufacturer)"
}
