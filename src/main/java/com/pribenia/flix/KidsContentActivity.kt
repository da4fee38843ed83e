package com.pribenia.flix

// SHELL: placeholder until its area issue writes the screen.
class KidsContentActivity : LocalizedActivity() {
    /** A retro platform row with its game count (RetroPlatformGameCountComparator / NameTieBreaker). */
    data class RetroPlatform(val name: String, val gameCount: Int)
}
