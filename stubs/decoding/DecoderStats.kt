// Stand-in for ExoPlayer's DecoderCounters as the merged events pass them.
package decoding

class DecoderStats {
    var renderedOutputBufferCount = 0
    var droppedBufferCount = 0
}
