/*
 * Downloads an HLS stream into one output file, fetching up to three segments at a time on the
 * given scope and writing each batch in order before reporting progress. Control runs through the
 * shared HlsDownloader: folder access is checked, an output stream is opened and stored on it, the
 * playlist is fetched, and the segment range is worked out from its start and end offsets. The
 * downloader's current, outputOffset, downloadedBytes and downloaded fields carry progress between
 * batches and between runs. Cleanup and the move of the temporary folder run in finally, on
 * success and on failure alike.
 */
package com.code.app.downloader.hls

import android.os.Environment
import com.code.app.downloader.model.DownloadStatus
import file.FileUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import playlist.SegmentInfo
import timber.log.Timber
import util.ListUtils
import java.io.File
import java.io.IOException
import java.net.URL

/**
 * 	do hls download work using kotlin coroutines.
 * 	coroutine job is linked to the passed scope
 */
class HlsDownloadCoroutine(
	private val downloader: HlsDownloader,
	private val progressCallback: ProgressCallback,
	private val outfile: String,
	private val streamUrl: URL,
	private val tmpFolderName: String?,
) {
	/**
	 * Returns outfile once every segment in range is written and the status is COMPLETED; any
	 * exception propagates after the finally block.
	 */
	suspend fun run(scope: CoroutineScope): String {
		downloader.progressCallback = progressCallback
		// Declared outside try so finally can move it; it stays null if a failure comes before its
		// path is built.
		var tmpOut: File? = null

		try {
			Timber.d("Downloading stream $streamUrl")

			// make sure we have access to both of the folders
			val currentOut = File(outfile).parentFile!!
			if (!downloader.safHelper.hasAccess(currentOut.absolutePath)) {
				downloader.safHelper.grantAccess(downloader.context(), currentOut.absolutePath)
			}

			// temporary folder lives in the app's download directory, one folder per download id
			val context = downloader.context()
			// Takes the first non-null external files folder for "downloads" and falls back to a
			// folder under external storage named by a string resource.
			val downloadDir = context.getExternalFilesDirs("downloads").filterNotNull().firstOrNull()
				?: File(Environment.getExternalStorageDirectory(), context.getString(2131951664))
			val tmpRoot = File(downloadDir, "file_" + downloader.id)
			// With no tmpFolderName the output's base name is used, so "video.mp4" gives "video".
			val tmpName = tmpFolderName ?: File(outfile).nameWithoutExtension
			tmpOut = File(tmpRoot, tmpName)

			if (!downloader.safHelper.hasAccess(tmpOut.absolutePath)) {
				downloader.safHelper.grantAccess(downloader.context(), tmpOut.absolutePath)
			}

			// prepare needed stuff
			downloader.prepare(scope)

			// create output stream
			var openError: Throwable? = null
			// Open errors are caught here instead of thrown, so the exception below can carry path
			// and permission details.
			val stream = try {
				downloader.safHelper.open(downloader.context(), outfile)
			} catch (ig: Throwable) {
				openError = ig
				null
			}

			if (stream == null) {
				// Building that diagnostic message can itself throw; then the original open error
				// becomes the cause instead.
				val cause: Throwable? = try {
					val grantedPerms = FileUtils.permissions(downloader.context()).joinToString { it.uri.toString() }
					IOException("Could not create out stream for $outfile, perm path: ${downloader.safHelper.info(downloader.context(), outfile).second}, granted perms: [$grantedPerms], ext paths: [${FileUtils.externalPaths(downloader.context()).joinToString()}]", openError)
				} catch (err: Throwable) {
					openError
				}
				throw Exception(openError?.message ?: downloader.context().getString(2131951890), cause)
			}
			downloader.outputStream = stream
			downloader.outputPath = stream.path

			// touch file
			try { FileUtils.touch(downloader.context(), stream.path) } catch (err: Throwable) {
				Timber.e("Could not touch ${downloader.outputPath}")
			}
			downloader.prepare(scope)
			downloader.resolveStream(streamUrl)

			stream.use { handle ->
				// parse playlist
				val playlist = downloader.fetchPlaylist(streamUrl)
				val segments = playlist.segments
				val keys = playlist.keys
				val ranges = playlist.ranges

				// progress of an earlier run is only kept when the segment count matches
				// and the output file already has data
				if (downloader.count() > 0) {
					// If the segment count differs or the output file is empty, resetting current
					// to -1 makes the first batch begin at start.
					val canResume = downloader.count() == segments.size &&
						(handle.stream?.channel ?: throw IOException("File closed")).size() != 0L
					if (!canResume) {
						downloader.current = -1
						downloader.outputOffset = 0L
						downloader.downloadedBytes = 0L
						Timber.w("Restarting download, segments: ${segments.size}")
					}
				}

				// get needed segments
				downloader.totalSegments = segments.size
				// The offsets are mapped to indexes through keys. For example, with 10 segments
				// and end 0, end becomes 9.
				val startIndex = downloader.computeIndex(keys, downloader.startOffset)
				var end = downloader.computeIndex(keys, downloader.endOffset)
				val start = Math.max(0, Math.min(startIndex, segments.size - 1))
				if (end <= 0) {
					end = segments.size - 1
				}
				end = Math.min(segments.size - 1, end)

				// continue after the last finished segment
				val first = if (downloader.current >= start) {
					downloader.current + 1
				} else if (start >= 0) {
					start
				} else {
					0
				}

				// download up to 3 segments at the same time and wait until all of them finish
				for (index in first..end step 3) {
					downloader.prepare(scope)
					val results = ArrayList<Pair<*, *>?>()
					val startTime = System.currentTimeMillis()

					val firstParJob = ListUtils.getOrNull(segments, index, end)?.let { url ->
						val info = ranges.getOrNull(index) ?: SegmentInfo.EMPTY
						scope.async {
							downloader.downloadSegment(url, index, tmpOut, info)
						}
					}

					val twoParJob = ListUtils.getOrNull(segments, index + 1, end)?.let { url ->
						val info = ranges.getOrNull(index + 1) ?: SegmentInfo.EMPTY
						scope.async {
							downloader.downloadSegment(url, index + 1, tmpOut, info)
						}
					}

					val threeParJob = ListUtils.getOrNull(segments, index + 2, end)?.let { url ->
						val info = ranges.getOrNull(index + 2) ?: SegmentInfo.EMPTY
						scope.async {
							downloader.downloadSegment(url, index + 2, tmpOut, info)
						}
					}

					// The jobs are awaited in order, so results always holds three entries, with
					// null for any job not created.
					var finished = 1
					results.add(firstParJob?.await())
					results.add(twoParJob?.await())
					results.add(threeParJob?.await())
					val elapsed = System.currentTimeMillis() - startTime

					downloader.prepare(scope)
					val offset = downloader.outputOffset
					val written = withContext(Dispatchers.IO) {
						downloader.writeSegments(handle, offset, results)
					}

					// finished ends as the position of the last non-null result. For example, [a,
					// b, null] gives 2, so current becomes index + 1.
					if (results.getOrNull(0) != null) finished = 1
					if (results.getOrNull(1) != null) finished = 2
					if (results.getOrNull(2) != null) finished = 3

					downloader.downloadedBytes += written
					downloader.current = index + finished - 1
					downloader.outputOffset = handle.position
					val total = downloader.downloaded
					// The total is recomputed when none is known yet or the bytes written have
					// reached it.
					if (total == 0L || downloader.downloadedBytes >= total) {
						if (downloader.bitrate <= 0L) {
							// estimate the total size from the size of this batch
							val estimate = (end - start + 1) * written / finished
							if (estimate > total) {
								downloader.downloaded = estimate
							}
						} else {
							// total size from the segment durations and the bitrate
							downloader.downloaded = (keys.subList(start, Math.min(end + 1, downloader.count())).sum() * downloader.bitrate / 8).toLong()
						}
					}

					// Bytes per second. For example, 500,000 bytes in 250 ms gives 2,000,000.
					val speed = if (elapsed > 0L) (written / (elapsed * 0.001f)).toLong() else 0L
					downloader.notifyProgress(
						if (downloader.count() > 0) (downloader.current - start + 1.0f) / (end - start + 1.0f) else 0.0f,
						speed,
						downloader.downloadedBytes,
						downloader.downloaded,
						downloader.current,
						downloader.count(),
						downloader.outputOffset,
					)
				}

				// The final total is set to the bytes actually written, so the last report shows
				// equal done and total values.
				val downloadedBytes = downloader.downloadedBytes
				downloader.downloaded = downloadedBytes
				downloader.notifyProgress(1.0f, 0L, downloadedBytes, downloadedBytes, downloader.current, downloader.count(), downloader.outputOffset)
				synchronized(downloader.status) {
					downloader.status = DownloadStatus.COMPLETED
				}
			}
		} finally {
			// This runs even after an exception, so the temporary folder is moved even when the
			// download fails.
			downloader.cleanup()

			tmpOut?.let {
				downloader.safHelper.move(downloader.context(), it)
			}
		}

		return outfile
	}
}
