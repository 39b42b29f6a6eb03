// Stand-in for ExoPlayer's AudioAttributes as the merged listener event passes it.
package audio

class AudioConfig
