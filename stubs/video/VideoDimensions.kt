// Stand-in for ExoPlayer's VideoSize as the merged listener event passes it.
package video

class VideoDimensions
