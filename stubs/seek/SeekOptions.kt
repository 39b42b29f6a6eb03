// Stand-in for play-services-cast's MediaSeekOptions.
package seek

class SeekOptions(val position: Long, val isSeekToInfinite: Boolean)
