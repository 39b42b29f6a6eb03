// Stand-in for datatransport's SynchronizationGuard.CriticalSection (not served).
package guard

interface CriticalSection {
    fun execute(): Any?
}
