// Stand-in: the flowable a repository factory makes (same as media.MediaFlowable).
package app.flow

typealias MediaFlowable = media.MediaFlowable
