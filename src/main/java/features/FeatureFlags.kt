package features

import com.velrotor.reader.Application
import de.zgt.ta.R

/** The weekli widgets of the web-view module, switched by the bool setting weekli_feature_enabled. */
object FeatureFlags {
    fun isEnabled(): Boolean = Application.getAppResources().getBoolean(R.bool.weekli_feature_enabled)
}
