/*
 * Robolectric tests for account rules: the login and sign-up field patterns, and the session
 * lifecycle. A JWT is built by hand, and its claims carry the user JSON as an escaped string under
 * "udata". SessionManager turns that token into a user, and UserSession stores it, reports the
 * login state, returns it and clears it on logout.
 */
package ixveria.com.br.meupoema.login

import android.util.Base64
import android.content.Context
import ixveria.com.br.meupoema.session.SessionManager
import ixveria.com.br.meupoema.util.EmailValidator
import ixveria.com.br.meupoema.util.ValidationPatterns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {

    /**
     * Encodes one JWT segment as URL-safe Base64 with no '=' padding and no line breaks.
     */
    private fun part(json: String) =
        Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    @Test
    fun loginAndSignUpFieldChecks() {
        assertTrue(EmailValidator.isValidEmail("ana@example.com"))
        assertFalse(EmailValidator.isValidEmail("ana.example.com"))
        assertFalse(EmailValidator.isValidEmail(""))
        val username = Regex(ValidationPatterns.usernamePattern)
        assertTrue(username.matches("ana_2"))
        // "a" fails on length, "2ana" on its leading digit, and "ana_" on its trailing underscore.
        assertFalse(username.matches("a"))
        assertFalse(username.matches("2ana"))
        assertFalse(username.matches("ana_"))
        // The space in "ana silva" is the non-word character found.
        assertTrue(Regex(ValidationPatterns.nonWordPattern).containsMatchIn("ana silva"))
    }

    @Test
    fun sessionFromLoginJwtIsStoredAndEnded() {
        val context = RuntimeEnvironment.getApplication() as Context
        val udata = """{"id":7,"nickname":"ana","cadDate":"2020-01-02 10:00:00","userToken":"s1"}"""
        // Gson serialises the udata string into a quoted JSON string literal, so the claim is a
        // string, not a nested object.
        val claims = """{"udata":${com.google.gson.Gson().toJson(udata)}}"""
        val jwt = part("""{"alg":"HS256","typ":"JWT"}""") + "." + part(claims) + ".c2ln"
        val user = SessionManager(jwt).loadUser()
        user.jwtToken = jwt
        val session = UserSession.getInstance()
        // The fresh Robolectric application starts with no stored user, so this must be false
        // before saving.
        assertFalse(session.isLoggedIn(context))
        session.saveLoggedUser(user, context)
        assertTrue(session.isLoggedIn(context))
        assertEquals("ana", session.getLoggedUser(context)!!.nickname)
        // The id 7 from udata survives the save-and-read round trip.
        assertEquals(7, session.getLoggedUser(context)!!.id)
        session.logout(context)
        assertNull(session.getLoggedUser(context))
    }
}
