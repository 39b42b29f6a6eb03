package inject

/** The More tab's name for an injected lazy value. */
typealias LazyInstance<T> = dagger.Lazy<T>
