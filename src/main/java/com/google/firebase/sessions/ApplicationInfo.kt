/*
 * Bundles the app id and Android app details with the device model, OS release and a fixed SDK
 * version read at construction. Equality and hashing compare these field by field, so two
 * instances built on one device from equal inputs match.
 */
package com.google.firebase.sessions

import android.os.Build

internal class ApplicationInfo (
  val appId: String,
  val androidAppInfo: AndroidApplicationInfo,
) {

  private val deviceModel: String = Build.MODEL
  private val sessionSdkVersion: String = "1.0.2"
  private val osVersion: String = Build.VERSION.RELEASE
  /**
   * Fixed for every instance, so leaving it out of equals cannot make equal objects hash
   * differently.
   */
  private val logEnvironment: LogEnvironment = LogEnvironment.LOG_ENVIRONMENT_PROD

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other is ApplicationInfo) {
      return appId == other.appId &&
        deviceModel == other.deviceModel &&
        sessionSdkVersion == other.sessionSdkVersion &&
        osVersion == other.osVersion &&
        androidAppInfo == other.androidAppInfo
    }
    return false
  }

  override fun hashCode(): Int {
    // Folds each field in with a multiplier of 31, in declared order.
    var result = appId.hashCode()
    result = 31 * result + deviceModel.hashCode()
    result = 31 * result + sessionSdkVersion.hashCode()
    result = 31 * result + osVersion.hashCode()
    result = 31 * result + logEnvironment.hashCode()
    result = 31 * result + androidAppInfo.hashCode()
    return result
  }
  
  override fun toString(): String = "ApplicationInfo(" +
    "appId=$appId, " +
    "deviceModel=$deviceModel, " +
    "sessionSdkVersion=$sessionSdkVersion, " +
    "osVersion=$osVersion, " +
    "logEnvironment=$logEnvironment, " +
    "androidAppInfo=$androidAppInfo)"
}
