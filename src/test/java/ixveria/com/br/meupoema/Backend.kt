package ixveria.com.br.meupoema

import android.content.Context
import android.os.Looper
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.session.SessionManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/**
 * Test support for the job tests: calls the backend replacement (stubs/server) the way the app
 * does, makes accounts and logs them into the app, and lets the main looper run until the app's
 * requests have answered.
 */
object Backend {
    const val BASE = "https://www.api-host.example/api/rest/v1/"

    init {
        // Retrofit posts its callbacks to the main thread only on Android's VM, as on a device.
        System.setProperty("java.vm.name", "Dalvik")
    }

    class Account(val nickname: String, val email: String, val password: String, val id: Int, val jwt: String)

    fun call(path: String, params: Map<String, Any?> = emptyMap(), token: String? = null, post: Boolean = true): JsonObject {
        /**
         * Only the values are URL-encoded, not the keys. A null value is sent as the text "null".
         */
        val form = params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value.toString(), "UTF-8")}" }
        /**
         * GET requests carry the same form as a query string. With no params, the URL ends in a
         * bare "?".
         */
        val connection = URL(BASE + path + if (post) "" else "?$form").openConnection() as HttpURLConnection
        token?.let { connection.setRequestProperty("Token", it) }
        if (post) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(form.toByteArray()) }
        }
        /**
         * HttpURLConnection throws here on a 4xx or 5xx status, so only answers with a success
         * status are parsed.
         */
        return connection.inputStream.use { JsonParser.parseReader(it.reader()).asJsonObject }
    }

    fun newAccount(name: String = "Ana Teste", password: String = "segredo1"): Account {
        // "u" plus 10 hex digits, for example u3f9a0c1b2d, drawn fresh on each call so accounts
        // from earlier runs don't clash.
        val nickname = "u" + UUID.randomUUID().toString().replace("-", "").take(10)
        val email = "$nickname@example.com"
        val created = call("users/create.php", mapOf("nickname" to nickname, "name" to name, "email" to email, "password" to password, "birtday" to "1990-05-20"))
        val jwt = call("users/login.php", mapOf("email" to email, "password" to password, "notification_token" to "")).get("data").asString
        // The create answer's data holds the new user id as a string.
        return Account(nickname, email, password, created.get("data").asString.toInt(), jwt)
    }

    /** Stores the account's session in the app as the login sheet does. */
    fun logIn(account: Account) {
        val user = SessionManager(account.jwt).loadUser()
        user.jwtToken = account.jwt
        UserSession.getInstance().saveLoggedUser(user, RuntimeEnvironment.getApplication() as Context)
    }

    /** Pulls [swipe] down as a finger would: its refresh listener runs. */
    fun pullToRefresh(swipe: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** Runs the main looper until [done] holds (the app's requests answer on other threads). */
    fun settle(timeoutMs: Long = 15000, done: () -> Boolean = { false }) {
        // With the default done, this waits the whole timeout. With timeoutMs 0, only the final
        // idle below runs.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
