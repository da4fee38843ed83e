/*
 * A Gson adapter that reads an integer from loosely typed JSON, turning nulls, booleans, numeric
 * strings and unknown values into numbers instead of failing.
 */
package com.pribenia.flix

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class LenientIntTypeAdapter : TypeAdapter<Int?>() {
    override fun write(out: JsonWriter, value: Int?) {
        if (value == null) out.nullValue() else out.value(value.toLong())
    }

    /**
     * Decimals are truncated toward zero, so 3.9 or "3.9" gives 3; true gives 1, and null,
     * unparseable strings or objects give 0.
     */
    override fun read(reader: JsonReader): Int? = when (reader.peek()) {
        JsonToken.NULL -> {
            reader.nextNull()
            0
        }
        JsonToken.NUMBER -> reader.nextDouble().toInt()
        JsonToken.BOOLEAN -> if (reader.nextBoolean()) 1 else 0
        JsonToken.STRING -> {
            val raw = reader.nextString().trim()
            raw.toIntOrNull() ?: raw.toDoubleOrNull()?.toInt() ?: 0
        }
        else -> {
            reader.skipValue()
            0
        }
    }
}
