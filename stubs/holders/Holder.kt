// Stand-in for the holder type of tasks.Loadable.
package holders

interface Holder
