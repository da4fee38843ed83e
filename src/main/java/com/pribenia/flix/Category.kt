/*
 * Describes a catalog category that Gson reads from JSON, accepting several alternate key names
 * for each field and reading the id and parent id through a lenient string adapter.
 */
package com.pribenia.flix

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class Category(
    @JsonAdapter(LenientStringTypeAdapter::class)
    @SerializedName(value = "category_id", alternate = ["id", "categoryId", "slug"])
    val categoryId: String,
    @SerializedName(value = "category_name", alternate = ["name", "title"])
    val categoryName: String,
    @JsonAdapter(LenientStringTypeAdapter::class)
    @SerializedName(value = "parent_id", alternate = ["parentId"])
    val parentId: String? = null
)
