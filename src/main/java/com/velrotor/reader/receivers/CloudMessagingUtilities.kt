/*
 * Posts a push registration id, with the push titles kept in preferences, as a URL-encoded form to
 * the push server named in the app resources, and reads back the stored id. The post blocks the
 * calling thread until the server answers, and an I/O failure inside it is only logged.
 */
package com.velrotor.reader.receivers

import com.velrotor.reader.R
import com.velrotor.reader.base.ContextHolder
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities
import com.velrotor.reader.base.utils.Logging
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Push registration: the stored registration id, sent with the stored push titles to the push server. */
object CloudMessagingUtilities {
    private const val REGISTRATION_ID_KEY = "push_registration_id"

    /**
     * Returns an empty string when no id has been stored.
     */
    @JvmStatic
    fun getRegistrationId(): String = ReaderPreferenceUtilities.getString(REGISTRATION_ID_KEY, "")

    @JvmStatic
    fun sendRegistration(id: String) {
        val titles = ReaderPreferenceUtilities.getString("push_titles", "")
        // Both values are URL-encoded, so an & or = inside the id or the titles stays within its
        // own field.
        val body = "registration_id=" + URLEncoder.encode(id, "UTF-8") +
                "&titles=" + URLEncoder.encode(titles, "UTF-8")
        val url = URL(ContextHolder.getInstance().getAppResources().getString(R.string.push_server_url))
        try {
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                Logging.debug(this, "Push registration answered " + connection.responseCode)
            } finally {
                connection.disconnect()
            }
        } catch (exception: IOException) {
            Logging.info(this, "Push registration failed: " + exception.message)
        }
    }
}
