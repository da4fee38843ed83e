/*
 * Category predicate that keeps only names containing a non-whitespace character.
 */
package com.pribenia.flix

private object BlankCategoryFilter : (String) -> Boolean {

    override fun invoke(category: String): Boolean {
        return category.isNotBlank()
    }
}
