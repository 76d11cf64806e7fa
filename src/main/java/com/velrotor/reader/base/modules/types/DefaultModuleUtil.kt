package com.velrotor.reader.base.modules.types

import com.velrotor.reader.base.AppResources
import com.velrotor.reader.base.R

/** Tab titles: module types with a default title use it, any other type keeps the page title. */
class DefaultModuleUtil(private val appResources: AppResources) {
    fun getTitle(type: String?, pageTitle: String?): String? = when (type) {
        "VLModuleArchive" -> appResources.getString(R.string.module_title_archive)
        "VLModuleMobileEdition" -> appResources.getString(R.string.module_title_mobile_edition)
        else -> pageTitle
    }
}
