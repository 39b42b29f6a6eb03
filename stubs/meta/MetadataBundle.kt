// Stand-in for ExoPlayer's Metadata as the merged listener event passes it.
package meta

class MetadataBundle
