/*
 * Both public checks walk an error's cause chain through find. The chain starts at the error
 * itself, moves through each cause in turn, and stops at the first instance of the given type.
 */
package errors

object ThrowableChecks {

    /** True when [error] or one of its causes is a [type]. */
    @JvmStatic
    fun hasCause(error: Throwable, type: Class<out Throwable>): Boolean = find(error, type) != null

    /** The message of the first [type] in the cause chain of [error], else that of [error]. */
    @JvmStatic
    fun causeMessage(error: Throwable, type: Class<out Throwable>): String =
        (find(error, type) ?: error).message ?: ""

    /**
     * The walk ends at a null cause, or at a throwable whose cause is itself, so that direct
     * self-reference does not repeat.
     */
    private fun find(error: Throwable, type: Class<out Throwable>): Throwable? =
        generateSequence(error) { cause -> cause.cause.takeIf { it !== cause } }.firstOrNull { type.isInstance(it) }
}
