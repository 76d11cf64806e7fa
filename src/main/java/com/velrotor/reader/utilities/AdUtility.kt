package com.velrotor.reader.utilities

import com.velrotor.reader.base.modules.VLModule

/** Keeps the ad modules of the pages on screen, so their ads can be requested again. */
object AdUtility {
    private val liveModules = LinkedHashSet<VLModule<*, *>>()

    @Synchronized
    fun register(module: VLModule<*, *>) {
        liveModules.add(module)
    }

    @Synchronized
    fun unregister(module: VLModule<*, *>) {
        liveModules.remove(module)
    }

    @Synchronized
    fun getAdConfig(): List<VLModule<*, *>> = liveModules.toList()

    // Each module builds its request from the region selected now.
    suspend fun loadAds(config: List<VLModule<*, *>>) {
        config.forEach { it.updateAdContent() }
    }
}
