// Stand-in for window embedding internals that no served package holds: hands split infos on.
package androidx.window.embedding

class EmbeddingCompat {
    companion object {
        @JvmStatic
        fun a(
            callback: EmbeddingInterfaceCompat.EmbeddingCallbackInterface,
            embeddingCompat: EmbeddingCompat,
            splitInfos: List<*>?
        ) {
            callback.onSplitInfoChanged(splitInfos)
        }
    }
}
