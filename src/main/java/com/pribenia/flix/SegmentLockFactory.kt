package com.pribenia.flix

// Creates a fresh lock object for a segment key.
internal object SegmentLockFactory : (String) -> Any {
    /**
     * Each call returns a distinct object, so it must be reused per key.
     */
    override fun invoke(key: String): Any = Any()
}
