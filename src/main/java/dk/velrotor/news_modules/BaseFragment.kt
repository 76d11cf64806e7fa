/*
 * Gives subclass fragments the app resources from the shared ContextHolder instance.
 */
package dk.velrotor.news_modules

import androidx.fragment.app.Fragment
import com.velrotor.reader.base.AppResources
import com.velrotor.reader.base.ContextHolder

abstract class BaseFragment : Fragment() {
    fun appResources(): AppResources = ContextHolder.getInstance().getAppResources()
}
