package di

/** The ad-removal checker's name for an injected lazy value. */
typealias IabManagerHolder<T> = dagger.Lazy<T>
