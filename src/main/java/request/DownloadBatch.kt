package request

/** Downloads picked together in the list: [deleteFiles] deletes their files too, else only the history goes. */
class DownloadBatch(val ids: ArrayList<Int>, val deleteFiles: Boolean)
