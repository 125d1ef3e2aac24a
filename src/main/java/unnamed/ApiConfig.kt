/*
 * JvmField exposes each value to Java as a static field; the strings stay fixed for the life of
 * the process once the object is first touched.
 */
package unnamed

import com.pelronix.ravo.App
import com.pelronix.ravo.app.R

/**
 * The server settings of res/values/config.xml, read once from the application context (App.onCreate
 * sets it before anything asks).
 */
object ApiConfig {
    @JvmField
    val BASE_URL: String = App.appContext.getString(R.string.api_base_url)

    @JvmField
    val APP_ID: String = App.appContext.getString(R.string.app_id)

    @JvmField
    val TOKEN_KEY: String = App.appContext.getString(R.string.token_key)
}
