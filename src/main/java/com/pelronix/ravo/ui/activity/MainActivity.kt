/*
 * Sets up the main screen. On creation it resets App flags, installs a bundled CA certificate into
 * a local key store, starts a background load of trusted certificates and posts a notification.
 * The certificate is stored on the main thread before the load task starts. The Back key
 * broadcasts to the home fragment while the VPN is CONNECTING, then calls cleanUp. onResume
 * records the first-use time once.
 */
package com.pelronix.ravo.ui.activity

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.KeyEvent
import com.pelronix.ravo.App
import com.pelronix.ravo.app.R
import com.tencent.mmkv.MMKV
import java.io.BufferedInputStream
import java.io.FileNotFoundException
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Calendar
import org.strongswan.android.logic.TrustedCertificateManager
import unnamed.ActivityCleaner
import unnamed.AdSwitch.ConnectionState
import unnamed.ComponentReleaser
import unnamed.AdPolicy

class MainActivity : BaseActivity() {

    // --- CERTIFICADO CA ---
    companion object {
        /**
         * Asset name that readCaCertificate opens and parses as one X.509 certificate.
         */
        private const val CA_CERTIFICATE_FILENAME = "ca"
    }

    fun installCertificate() {
        // A null result means parsing failed and nothing is stored; the Boolean from
        // addToLocalKeyStore is ignored.
        val certificate = readCaCertificate() ?: return
        addToLocalKeyStore(certificate)
    }

    fun readCaCertificate(): X509Certificate? {
        var certificate: X509Certificate? = null
        val stream = BufferedInputStream(assets.open(CA_CERTIFICATE_FILENAME))
        try {
            // Parse errors are printed and leave certificate null; the finally block closes the
            // stream on every path.
            certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(stream) as X509Certificate
        } catch (e: CertificateException) {
            e.printStackTrace()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } finally {
            stream.close()
        }
        return certificate
    }

    fun addToLocalKeyStore(certificate: X509Certificate): Boolean {
        var success = false
        try {
            // Any exception from these four steps is caught and yields false; true means every
            // step completed.
            val ks = KeyStore.getInstance("LocalCertificateStore")
            ks.load(null, null)
            ks.setCertificateEntry(null, certificate)
            TrustedCertificateManager.getInstance().g()
            success = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return success
    }

    // --- CARGA DE CERTIFICADOS ---
    inner class LoadCertificatesTask : AsyncTask<Void?, Void?, TrustedCertificateManager>() {
        override fun doInBackground(vararg params: Void?): TrustedCertificateManager {
            // Runs on the thread pool, so the load stays off the main thread.
            return TrustedCertificateManager.getInstance().load()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These flags are reset on every creation of this activity.
        App.connectOnStart = true
        App.splashHandedOver = false
        setContentView(R.layout.main_activity)
        
        // Habilitar el certificado
        installCertificate()
        
        // Cargar los certificados en segundo plano
        LoadCertificatesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        // Mostrar notificación
        val notification: Notification = AdPolicy.buildNotification(this, getString(R.string.string_notification_tap_to_app), "")
        val notificationManager: NotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // A fixed id makes each new onCreate replace the earlier notification rather than add
        // another.
        notificationManager.notify(10002, notification)
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityCleaner.clean()
        ComponentReleaser.release()
    }

    /** The user left with the Home key: ad screens then skip their hand-over to the main screen. */
    fun onHomeKeyPressed() {
        App.homeKeyPressed = true
    }

    /** Without a network the splash cannot go on, so the network-error dialog closes the app. */
    fun onNetworkErrorHandled() {
        cleanUp()
    }

    // --- CONTROL DE BOTONES ---
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only a CONNECTING state sends broadcast_type 1, but Back always reaches cleanUp and
            // then the default handling in super.
            if (App.vpnState == ConnectionState.CONNECTING) {
                val connectingBroadcast = Intent("home_fragment_broadcast")
                connectingBroadcast.putExtra("broadcast_type", 1)
                sendBroadcast(connectingBroadcast)
            }
            cleanUp()
        }
        return super.onKeyDown(keyCode, event)
    }

    // --- REGISTRO DE USO ---
    override fun onResume() {
        super.onResume()
        val mmkv = MMKV.mmkvWithID("vpn_settings", 2)
        val currentTimeMillis = Calendar.getInstance().timeInMillis
        // Zero means nothing is saved yet, so only the first resume writes the time and later
        // resumes keep it.
        if (mmkv.decodeLong("save_time_in_millis", 0L) == 0L) {
            mmkv.encode("save_time_in_millis", currentTimeMillis)
        }
    }
}
