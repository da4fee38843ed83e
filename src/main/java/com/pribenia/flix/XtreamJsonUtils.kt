/*
 * Reads loosely typed Xtream JSON values as trimmed strings, turning missing, null or unreadable
 * fields into "". firstCategoryId tries several key names in order before falling back to the
 * first element of category_ids.
 */
package com.pribenia.flix

import org.json.JSONObject

fun anyToString(value: Any?): String = value?.toString()?.trim().orEmpty()

fun optAnyString(obj: JSONObject, key: String): String =
    try {
        // Numbers come back in string form, so 12 becomes "12".
        if (obj.has(key) && !obj.isNull(key)) anyToString(obj.get(key)) else ""
    } catch (e: Exception) {
        ""
    }

fun firstNotBlank(vararg values: String?): String =
    values.firstOrNull { !it?.trim().isNullOrBlank() }?.trim().orEmpty()

fun firstCategoryId(obj: JSONObject): String {
    val direct = firstNotBlank(
        optAnyString(obj, "category_id"),
        optAnyString(obj, "categoryId"),
        optAnyString(obj, "genre_id"),
        optAnyString(obj, "group_id")
    )
    if (direct.isNotBlank()) return direct
    return try {
        val arr = obj.optJSONArray("category_ids")
        if (arr != null && arr.length() > 0) anyToString(arr.opt(0)) else ""
    } catch (e: Exception) {
        ""
    }
}
