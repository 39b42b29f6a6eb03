// Stand-in for ExoPlayer's MediaSource.MediaPeriodId and LoadEventInfo as the merged events pass them.
package mediasource

class PeriodId

class LoadData
