// Stand-in for the com.macrofocus.common.json package, which can't be had here: the members this
// project calls, with the parsing handed on to org.json.
package com.macrofocus.common.json

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

enum class JsonType { NULL, OBJECT, ARRAY, BOOLEAN, NUMBER, STRING }

class JsonException(cause: Throwable) : RuntimeException(cause.message, cause)

open class JsonValue internal constructor(private val value: Any?) {
    val type: JsonType
        get() = when (value) {
            null, JSONObject.NULL -> JsonType.NULL
            is JSONObject -> JsonType.OBJECT
            is JSONArray -> JsonType.ARRAY
            is Boolean -> JsonType.BOOLEAN
            is Number -> JsonType.NUMBER
            else -> JsonType.STRING
        }

    fun asJsonArray(): JsonArray? = this as? JsonArray
    fun asBoolean(): Boolean = value as? Boolean ?: throw JsonException(ClassCastException("$value is not a boolean"))
    fun asNumber(): Number = value as? Number ?: throw JsonException(ClassCastException("$value is not a number"))
    fun asString(): String? = value as? String

    override fun toString(): String = value.toString()

    companion object {
        internal fun of(value: Any?): JsonValue = when (value) {
            is JSONObject -> JsonObject(value)
            is JSONArray -> JsonArray(value)
            else -> JsonValue(value)
        }
    }
}

private inline fun <T> rethrowing(block: () -> T): T = try {
    block()
} catch (e: JSONException) {
    throw JsonException(e)
}

class JsonObject(private val json: JSONObject) : JsonValue(json) {
    fun getArray(key: String): JsonArray? = json.optJSONArray(key)?.let { JsonArray(it) }
    fun getString(key: String): String? = if (json.isNull(key)) null else json.get(key).toString()
}

class JsonArray(private val json: JSONArray) : JsonValue(json) {
    fun length(): Int = json.length()
    operator fun get(index: Int): JsonValue? = of(rethrowing { json.get(index) })
    fun getObject(index: Int): JsonObject? = get(index) as? JsonObject
    fun getArray(index: Int): JsonArray? = get(index) as? JsonArray
}

object JsonFactory {
    fun parse(json: String): JsonValue = JsonValue.of(rethrowing { JSONTokener(json).nextValue() })
}
