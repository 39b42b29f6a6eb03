// Stand-in for a library client holder and its component/config/request (merged into MultiTypeHolder).
package app.client

class ClientHolder(val component: Any?)
