// Stand-in for ExoPlayer's CueGroup as the merged listener event passes it.
package subtitles

class SubtitleCues
