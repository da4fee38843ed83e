/*
 * Gson adapter that turns any scalar JSON token into a trimmed string, so a field can hold text,
 * numbers or booleans. Arrays, objects and nulls become null. Blank results and the literal text
 * "null" in any letter case also map to null.
 */
package com.pribenia.flix

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class LenientStringTypeAdapter : TypeAdapter<String?>() {
    override fun write(out: JsonWriter, value: String?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(value)
        }
    }

    override fun read(reader: JsonReader): String? {
        return when (reader.peek()) {
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }

            JsonToken.STRING -> reader.nextString().trim()
            JsonToken.NUMBER -> {
                val number = reader.nextDouble()
                val integral = number.toLong()
                // Whole numbers print without a fraction, so 42.0 becomes "42", while 4.5 stays
                // "4.5".
                if (number == integral.toDouble()) integral.toString() else number.toString()
            }

            JsonToken.BOOLEAN -> reader.nextBoolean().toString()
            else -> {
                reader.skipValue()
                null
            }
        }.takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }
    }
}
