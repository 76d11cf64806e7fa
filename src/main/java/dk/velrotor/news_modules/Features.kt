package dk.velrotor.news_modules

object Features {
    // Chooses modules_pages_container_tabbed over modules_pages_container.
    val MODULES_PAGES_TABBED: Int = R.bool.modules_pages_tabbed
}
