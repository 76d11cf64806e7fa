package com.velrotor.reader.base.model.config

import org.json.JSONArray
import org.json.JSONObject

object JSONHelper {
    /** Iterates the objects of a JSON array in order. */
    @JvmStatic
    fun objectIterator(array: JSONArray): Iterator<JSONObject> =
            (0 until array.length()).asSequence().map { array.getJSONObject(it) }.iterator()
}
