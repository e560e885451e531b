/*
 * Parses JSON text into the given class, using a new Gson on every call.
 */
package util

import com.google.gson.Gson

object JsonParser {
    fun <T> fromJson(json: String, cls: Class<T>): T = Gson().fromJson(json, cls)
}
