package com.pribenia.flix

// SHELL: placeholder until its area issue writes the screen.
class SeriesDetailsActivity : LocalizedActivity()
