// Stand-in for ExoPlayer's BinarySearchSeeker.SeekTimestampConverter (protected in ExoPlayer).
package extractor

interface TimestampConverter {
    fun timeUsToTargetTime(timeUs: Long): Long
}
