/*
 * Lowercases the name, then titlecases its first character, e.g. "TOY story" becomes "Toy story".
 */
package com.pribenia.flix

import java.util.Locale

internal val KidsFranchiseCapitalize: (String) -> String = { franchise ->
    franchise.lowercase(Locale.getDefault()).replaceFirstChar { 
        it.titlecase(Locale.getDefault()) 
    }
}
