/*
 * The first getInstance call reads assets/configuration.json into a process-wide instance, and
 * that call needs ContextHolder to be initialised. Gson parses the first localization's tabbar on
 * the first request and keeps the result.
 */
package com.velrotor.reader.base.utils

import com.google.gson.Gson
import com.velrotor.reader.base.ContextHolder
import com.velrotor.reader.base.model.json.configuration.TabbarConfiguration
import org.json.JSONArray
import org.json.JSONObject

/** The app configuration read from assets/configuration.json. */
class AppConfig private constructor(private val jsonConfig: JsonConfig) {

    /** The tabbar of the first localization, or null when there is none. */
    private val tabbar: TabbarConfiguration? by lazy {
        jsonConfig.getLocalizations().optJSONObject(0)?.let { Gson().fromJson(it.toString(), TabbarConfiguration::class.java) }
    }

    fun getTabbarConfiguration(): TabbarConfiguration? = tabbar

    fun getJsonConfig(): JsonConfig = jsonConfig

    companion object {
        private var instance: AppConfig? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): AppConfig = instance ?: AppConfig(JsonConfig(JSONObject(
                ContextHolder.getInstance().context.assets.open("configuration.json").bufferedReader().use { it.readText() }
        ))).also { instance = it }
    }
}

/** The raw configuration JSON. */
class JsonConfig(private val json: JSONObject) {
    /**
     * getJSONArray throws JSONException when "localizations" is missing or is not an array.
     */
    fun getLocalizations(): JSONArray = json.getJSONArray("localizations")
}
