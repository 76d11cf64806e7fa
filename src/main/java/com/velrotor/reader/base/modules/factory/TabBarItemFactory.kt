package com.velrotor.reader.base.modules.factory

/** Creates tabbar items; modules only hold a reference of this type. */
class TabBarItemFactory
