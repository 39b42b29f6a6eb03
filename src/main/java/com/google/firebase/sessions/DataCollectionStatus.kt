package com.google.firebase.sessions

/**
 * This class is used to indicate whether or not data collection is enabled for certain types
 * of events.
 *
 * @property performance: represents whether performance data collection is enabled
 * @property crashlytics: represents whether crashlytics data collection is enabled
 * @property sessionSamplingRate: represents the session sampling rate.
 */
internal class DataCollectionStatus(
  val performance: DataCollectionState,
  val crashlytics: DataCollectionState,
  val sessionSamplingRate: Double,
) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true

    // If the other object isn't the same type, we can fail early.
    if (other !is DataCollectionStatus) return false

    if (performance != other.performance) return false
    if (crashlytics != other.crashlytics) return false
    // Double.equals uses total ordering rather than IEEE ==. NaN equals NaN and 0.0 differs from
    // -0.0, which keeps it consistent with hashCode.
    if (!sessionSamplingRate.equals(other.sessionSamplingRate)) return false

    // If we get to this point, the objects are considered equal.
    return true
  }

  override fun hashCode(): Int {
    var result: Int = performance.hashCode()
    result = 31 * result + crashlytics.hashCode()
    result = 31 * result + sessionSamplingRate.hashCode()
    return result
  }

  override fun toString(): String {
    return "DataCollectionStatus(" +
      "performance=$performance, " +
      "crashlytics=$crashlytics, " +
      "sessionSamplingRate=$sessionSamplingRate)"
  }
}
