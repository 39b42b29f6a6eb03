// Stand-in for play-services-cast's MediaSeekOptions.
package seek

/**
 * Keeps neither argument, unlike MediaSeekOptions, which returns the position and the infinite
 * flag from getters.
 */
class SeekOptions(position: Long, isSeekToInfinite: Boolean)
