/*
 * Fuel hands the response text to Deserializer, where Gson maps the JSON keys version, path and
 * changelog onto the fields.
 */
package com.brineza.tv.network

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/** The newest release, as update.php describes it. */
data class Update(val version: String, val path: String, val changelog: String) {
    class Deserializer : ResponseDeserializable<Update> {
        override fun deserialize(content: String): Update = Gson().fromJson(content, Update::class.java)
    }
}
