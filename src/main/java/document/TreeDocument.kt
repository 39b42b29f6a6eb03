package document

/** The name the storage helper gives a document of a granted tree. */
typealias TreeDocument = androidx.documentfile.provider.DocumentFile
