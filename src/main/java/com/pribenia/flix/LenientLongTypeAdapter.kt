/*
 * Gson adapter that reads a Long from any JSON token and writes it back unchanged or as JSON null.
 * Null, unparsable strings and non-scalar values all read as 0, and non-scalar values are skipped
 * so the reader stays aligned. Each parsed value then passes through the millisecond check before
 * it is returned.
 */
package com.pribenia.flix

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class LenientLongTypeAdapter : TypeAdapter<Long>() {
    override fun write(out: JsonWriter, value: Long?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(value)
        }
    }

    override fun read(reader: JsonReader): Long {
        val value =
            when (reader.peek()) {
                JsonToken.NULL -> {
                    reader.nextNull()
                    0L
                }

                JsonToken.NUMBER -> {
                    // Reading a double accepts decimal forms such as 12.9, which truncates to 12.
                    reader.nextDouble().toLong()
                }

                JsonToken.STRING -> {
                    reader.nextString().trim().toLongOrNull() ?: 0L
                }

                else -> {
                    reader.skipValue()
                    0L
                }
            }
        // Values too large for epoch seconds are taken as milliseconds and scaled down
        return if (value > 9_999_999_999L) value / 1000L else value
    }
}
