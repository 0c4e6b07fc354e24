/*
 * Turns JSON text into org.json objects and arrays, building every number as a BigDecimal from its
 * literal text so no double rounding happens. jsonObject and jsonArray cast the parsed result, so
 * a top-level value of the other kind throws ClassCastException, and null text yields an empty
 * container.
 */
package kg.sn.mobile.core

import android.util.JsonReader
import android.util.JsonToken
import java.io.StringReader
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

// Parses JSON while keeping numbers exact as BigDecimal values.
private object ExactJson {
    fun parse(text: String): Any = JsonReader(StringReader(text)).use {
        val value = value(it, 0)
        // Content after the first complete value is rejected rather than silently ignored.
        if (it.peek() != JsonToken.END_DOCUMENT) throw IllegalArgumentException("Unexpected trailing JSON")
        value
    }

    private fun value(reader: JsonReader, depth: Int): Any {
        // Recursion is capped at 64 nested levels to bound stack use on deep input.
        if (depth > 64) throw IllegalArgumentException("JSON nesting limit")
        return when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> JSONObject().apply {
                reader.beginObject()
                while (reader.hasNext()) put(reader.nextName(), value(reader, depth + 1))
                reader.endObject()
            }
            JsonToken.BEGIN_ARRAY -> JSONArray().apply {
                reader.beginArray()
                while (reader.hasNext()) put(value(reader, depth + 1))
                reader.endArray()
            }
            // The literal is kept as written, so "0.10" stays scale 2 and large integers keep
            // every digit.
            JsonToken.NUMBER -> BigDecimal(reader.nextString())
            JsonToken.STRING -> reader.nextString()
            JsonToken.BOOLEAN -> reader.nextBoolean()
            // nextNull must still run to consume the token before the sentinel is returned.
            JsonToken.NULL -> JSONObject.NULL.also { reader.nextNull() }
            else -> throw IllegalArgumentException("Invalid JSON token")
        }
    }
}

fun jsonObject(text: String? = null): JSONObject = text?.let { ExactJson.parse(it) as JSONObject } ?: JSONObject()

fun jsonArray(text: String? = null): JSONArray = text?.let { ExactJson.parse(it) as JSONArray } ?: JSONArray()
