package app.data.manifest

/** A refused manifest whose body says "manifest_restricted": a retry cannot help. */
class ManifestRestrictedException(message: String) : ManifestException(message)
