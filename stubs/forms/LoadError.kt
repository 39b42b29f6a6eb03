// Stand-in for UMP's FormError.
package forms

class LoadError(val code: Int, message: String)
