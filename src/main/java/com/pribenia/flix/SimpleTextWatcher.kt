/*
 * Turns TextWatcher into a single callback that gets the full text after each change, with null
 * passed on as "".
 */
package com.pribenia.flix

import android.text.Editable
import android.text.TextWatcher

class SimpleTextWatcher(private val cb: (String) -> Unit) : TextWatcher {
    override fun afterTextChanged(s: Editable?) { cb(s?.toString() ?: "") }
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
