// Stand-in for a media library component that TaskDispatcher kind 2 refreshes.
package media

interface MediaComponent {
    fun refresh()
}
