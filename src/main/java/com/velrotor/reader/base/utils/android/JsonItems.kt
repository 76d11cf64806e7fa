package com.velrotor.reader.base.utils.android

import org.json.JSONObject

/** The "type" of a configuration item, or null when it has none. */
fun getItemType(item: JSONObject): String? = item.opt("type") as? String
