// Stand-in for ExoPlayer's DecoderCounters as the merged events pass them.
package decoding

class DecoderStats
