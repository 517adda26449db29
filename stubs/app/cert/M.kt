// Stand-in for a merged class's response type: b its value, c its failure, d whether it failed.
package app.cert

class M(@JvmField val b: Any?, @JvmField val c: Throwable?, @JvmField val d: Boolean)
