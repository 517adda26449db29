// Stand-in for window embedding internals that no served package holds: the split info callback.
package androidx.window.embedding

interface EmbeddingInterfaceCompat {
    interface EmbeddingCallbackInterface {
        fun onSplitInfoChanged(splitInfo: List<*>?)
    }
}
