package ixveria.com.br.meupoema.util

import android.os.Build
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers

/**
 * Builds the HTTP User-Agent header and Glide URLs that carry it.
 */
object UserAgentProvider {

    /** Builds the User-Agent string containing the app name and current device details. */
    fun userAgent(): String {
        // The app name and version are fixed text here and must be updated by hand. The device
        // part is read from Build on each call.
        return "MeuPoema 4.7.beta/34 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL} Build/${Build.DISPLAY})"
    }

    /**
     * Wraps a URL in a [GlideUrl] that sends the app's User-Agent with the Glide request.
     */
    fun toGlideUrl(url: String?): GlideUrl = GlideUrl(url, UserAgentHeaders)

    /**
     * Headers are recomputed for each request, and Glide uses them in the cache key together with
     * the URL.
     */
    private object UserAgentHeaders : Headers {
        override fun getHeaders(): Map<String, String> {
            return mapOf("User-Agent" to userAgent())
        }
    }
}
