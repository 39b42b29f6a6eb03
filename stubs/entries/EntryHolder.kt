// Stand-in for the entry that reset.Resettable makes.
package entries

class EntryHolder
