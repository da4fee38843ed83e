/*
 * Maps a name through owner's normalizeName; owner must be a CategoryOrderManager, otherwise the
 * cast throws.
 */
package com.pribenia.flix

private class CategoryNameNormalizer(
    private val owner: Any
) : (String) -> String {

    override fun invoke(value: String): String {
        return (owner as CategoryOrderManager).normalizeName(value)
    }
}
