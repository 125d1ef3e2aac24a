/*
 * Fetches a connection config from the server and stores it in the "connection_data" MMKV store.
 * fetchConfig reads the saved hybrid id, builds a GET URL with app, device, protocol,
 * settling-time and country parameters, and queues requestConfig on TaskRunner. The Volley
 * response is parsed as JSON: "ship" picks the outcome, and on success the nested "means" object
 * supplies the protocol, the client config text and the server id. Each response or network error
 * ends in a FileStatusCallback.onResult call with a Status, and several of these outcomes also
 * send an event through EventReporter.
 */
package unnamed

import android.content.Context
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.pelronix.ravo.App
import com.blankj.utilcode.util.NetworkUtils
import com.tencent.mmkv.MMKV

class ServerConfigLoader {

    companion object {
        @Volatile
        private var instance: ServerConfigLoader? = null

        /**
         * Double-checked singleton; the volatile field lets other threads see the finished
         * instance without locking.
         */
        fun getInstance(): ServerConfigLoader {
            return instance ?: synchronized(this) {
                instance ?: ServerConfigLoader().also { instance = it }
            }
        }

        /**
         * Needs only a context, a full URL and a callback; the request sends headers from
         * DeviceInfo and goes onto the shared RequestManager queue.
         */
        fun requestConfig(context: Context, finalLink: String, fileStatus: ServerConfigLoader.FileStatusCallback) {
            val listener = Response.Listener<String> { response ->
                handleConfigResponse(finalLink, context, fileStatus, response)
            }

            val errorListener = Response.ErrorListener { error ->
                handleConfigError(context, fileStatus, error)
            }

            val stringRequest = object : ApiRequest(Request.Method.GET, finalLink, listener, errorListener) {
                override fun getHeaders(): MutableMap<String, String> {
                    return DeviceInfo.getHeaders()
                }
            }
            // Volley grows the timeout by itself times the multiplier after each failed try, so
            // 1.0 doubles it: 30 s, 60 s, 120 s and 240 s across up to four attempts.
            stringRequest.retryPolicy = DefaultRetryPolicy(30000, 3, 1.0f)
            RequestManager.getInstance(context).add(stringRequest)
        }

        private fun handleConfigResponse(finalLink: String, context: Context, fileStatus: FileStatusCallback, response: String) {
            val connectionData = MMKV.mmkvWithID("connection_data")
            // An empty or non-JSON body counts as a malformed payload.
            val jsonObject = try { JSON.parseObject(response) } catch (e: Exception) { null }
            // "ship" carries the status. The busy code and "200" are handled, and any other value
            // is reported as JSONERROR.
            val code = jsonObject?.getString("ship")

            when {
                // Matched case-insensitively; a null code, from an unparsable body or a missing
                // field, matches neither branch and falls to else.
                ResponseCodes.BUSY.equals(code, ignoreCase = true) -> {
                    EventReporter.getInstance().reportConnectConfig(context, 400, "SERVER_BUSY")
                    fileStatus.onResult(null, null, FileStatusCallback.Status.BUSYERROR)
                }
                "200".equals(code, ignoreCase = true) -> {
                    try {
                        // jsonObject cannot be null here because code was read from it; the
                        // "means" text is parsed again below as its own JSON object.
                        val means = jsonObject!!.getString("means")
                        if (TextUtils.isEmpty(means)) {
                            EventReporter.getInstance().reportConnectConfig(context, 400, "200, but data is null")
                            fileStatus.onResult(null, null, FileStatusCallback.Status.FILENULLERROR)
                            return
                        }
                        val jsonResult = JSON.parseObject(means)
                        // getIntValue gives 0 when protocol is missing, while clientBase and
                        // hardwareId may come back null.
                        val protocol = jsonResult.getIntValue("protocol")
                        val clientBase = jsonResult.getString("clientBase")
                        val hardwareId = jsonResult.getString("hardwareId")
                        
                        // A literal "NULL" is treated like an empty value; unlike the other
                        // failures, this case sends no event.
                        if (TextUtils.isEmpty(clientBase) || "NULL" == clientBase) {
                            fileStatus.onResult(null, null, FileStatusCallback.Status.FILENULLERROR)
                            return
                        }

                        // The values are stored before the callback, so code that reads
                        // connection_data from inside onResult sees the new config.
                        connectionData.encode("file", clientBase)
                        connectionData.encode("proxy_type_from_server", protocol)
                        connectionData.encode("server_id", hardwareId)
                        
                        fileStatus.onResult(protocol, clientBase, FileStatusCallback.Status.SUCCESS)
                        EventReporter.getInstance().reportConnectConfig(context, 200)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        fileStatus.onResult(null, null, FileStatusCallback.Status.JSONERROR)
                        EventReporter.getInstance().reportConnectConfig(context, 400, "200, but json error")
                    }
                }
                else -> fileStatus.onResult(null, null, FileStatusCallback.Status.JSONERROR)
            }
        }

        /**
         * Network failures, timeouts after all retries and non-2xx responses arrive here; a null
         * message appears as the text "null" in the event.
         */
        private fun handleConfigError(context: Context, fileStatus: FileStatusCallback, error: VolleyError) {
            EventReporter.getInstance().reportConnectConfig(context, 400, "Get_File_Error_${error.message}")
            fileStatus.onResult(null, null, FileStatusCallback.Status.JSONERROR)
        }
    }

    /**
     * BUSYERROR means the server answered busy, and JSONERROR covers unparsable bodies, unknown
     * codes and request failures. LINKERROR means no link could be built, and FILENULLERROR means
     * the config data was empty.
     */
    interface FileStatusCallback {
        enum class Status {
            BUSYERROR,
            SUCCESS,
            JSONERROR,
            LINKERROR,
            FILENULLERROR
        }

        /**
         * protocol and content are non-null only when the status is SUCCESS.
         */
        fun onResult(protocol: Int?, content: String?, status: Status)
    }

    /**
     * Reads the saved id, builds the request URL for the given protocol and hands the network call
     * to TaskRunner.
     */
    fun fetchConfig(context: Context, protocol: Int, fileStatus: FileStatusCallback) {
        val connectionData = MMKV.mmkvWithID("connection_data")
        // "NULL" is the default when no id is saved, so a missing id and a stored "NULL" are
        // handled the same way below.
        val hybridId = connectionData.decodeString("id", "NULL")
        val fileUrl: String = ApiConfig.BASE_URL + configPath
        
        // When offline, this branch returns without any onResult call, so the caller receives no
        // status at all.
        if (fileUrl.equals("NULL", ignoreCase = true) || hybridId == null || hybridId == "NULL") {
            // Without a config URL or hybrid id, report a link error only when the network is up
            if (NetworkUtils.isConnected()) {
                fileStatus.onResult(null, null, FileStatusCallback.Status.LINKERROR)
            }
            return
        }
        
        // The branches differ only in the first separator, & when fileUrl already holds a query
        // and ? otherwise. For example, protocol 1 adds "...&protocol=1&settlingtime=..." after
        // softwareKey and toolkitId.
        val finalLink = if (fileUrl.contains("?")) {
            (fileUrl + "&softwareKey=" + ApiConfig.APP_ID
                    + "&toolkitId=" + DeviceInfo.getToolkitId(context)
                    + "&" + "protocol=" + protocol
                    + "&settlingtime=" + AdPolicy.getSettlingTime()
                    + "&country=" + AdPolicy.getCountry(App.appContext)
                    + "&hybridId=" + hybridId)
        } else {
            (fileUrl + "?" + "softwareKey=" + ApiConfig.APP_ID
                    + "&toolkitId=" + DeviceInfo.getToolkitId(context)
                    + "&" + "protocol=" + protocol
                    + "&settlingtime=" + AdPolicy.getSettlingTime()
                    + "&country=" + AdPolicy.getCountry(App.appContext)
                    + "&hybridId=" + hybridId)
        }
        // The request is queued from TaskRunner, not from the calling thread.
        TaskRunner.getInstance(context).execute(Runnable {
            requestConfig(context, finalLink, fileStatus)
        })
    }
    /**
     * Kotlin initializes this in the constructor even though it is declared after fetchConfig, so
     * it is already set before any call.
     */
    private val configPath: String = "/center/paas/app/release1/nameserver/getConfiguration"

}
