/*
 * Final step of a password reset: it takes an email and a code from the launching Intent's extras,
 * checks the new password typed twice, and POSTs password, email and code through the shared
 * Volley queue. onCreate must pass its extras checks and fetch the queue before setupSubmitButton
 * wires the click handler, because sendResetRequest relies on requestQueue and on non-null email
 * and code. The reply is parsed as a ReturnObject, and only validation code NO_ERROR with data "1"
 * opens WelcomeActivity on a cleared task; every other reply just shows the server's message.
 */
package ixveria.com.br.meupoema.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.ViewIds
import ixveria.com.br.meupoema.activities.welcome_v2.WelcomeActivity
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.models.response.ReturnObject
import ixveria.com.br.meupoema.network.NetworkManager
import ixveria.com.br.meupoema.util.UserAgentProvider

class ResetPasswordPasswordConfirmActivity : AppCompatActivity() {
    /**
     * Set only in onCreate from the extras; getParams later asserts email and code with !!, which
     * holds because onCreate finishes the activity whenever either is null or empty.
     */
    private var email : String ?= null
    private var code : String ?= null
    /**
     * Attached to every request sent from this screen, so the queue can address them as a group by
     * tag.
     */
    private val requestTag: String = "PASSWORD_CONFIRM_REQUEST"
    /**
     * Assigned only after the extras pass their checks, so it stays uninitialized when onCreate
     * returns early; the submit button is wired only after this assignment.
     */
    private lateinit var requestQueue: RequestQueue


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password_password_confirm)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val extra = intent.extras
        // A missing key shows the code error and closes the screen. A key that is present but
        // holds null or an empty string is caught by the checks below, e.g. email "" gives the
        // email-specific message.
        if (extra == null || !extra.containsKey("email") || !extra.containsKey("code")){
            Toast.makeText(this, getString(R.string.error_when_confirm_code), Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        email = extra.getString("email")
        code = extra.getString("code")
        if(email.isNullOrEmpty()){
            Toast.makeText(this, getString(R.string.error_when_confirm_email), Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        if (code.isNullOrEmpty()){
            Toast.makeText(this, getString(R.string.error_when_confirm_code), Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        requestQueue = NetworkManager.getInstance(this).requestQueue

        setupSubmitButton()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow enabled in onCreate acts like Back; the super call still runs and its
        // result is returned.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun startWelcomeActivity() {
        val intent = Intent(
            this,
            WelcomeActivity::class.java
        )
        // NEW_TASK with CLEAR_TASK drops this activity and the whole reset flow beneath it, so
        // Back from the welcome screen cannot return here.
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    private fun setupSubmitButton(){
        val btn = findViewById<Button>(ViewIds.submitButton)
        btn.setOnClickListener (object:View.OnClickListener{
            override fun onClick(v: View?) {
                // The request is sent only when validation passes; validateInput shows its own
                // toast for each failure.
                if (validateInput()){
                    sendResetRequest()
                }
            }
        })
    }

    private fun sendResetRequest(){

        // Dismissed in both the success and the error listener, each time guarded by isShowing.
        val progressDialog = ProgressAlertDialog(this)
        progressDialog.setTitle("Autenticando...")
        progressDialog.show()

        val request = object : StringRequest(Request.Method.POST, "https://www.app-server.example/api/rest/v1/password-actions/reset-password.php",
            Response.Listener<String> { response ->
                if(progressDialog.isShowing) progressDialog.dismiss()

                try {
                    val gson = Gson()
                    val retObj = gson.fromJson<ReturnObject>(response, ReturnObject::class.java)
                    val retMsg = retObj.message
                    val validationCode = retObj.validationCode
                    if (validationCode != "NO_ERROR"){
                        Toast.makeText(this@ResetPasswordPasswordConfirmActivity, retMsg, Toast.LENGTH_SHORT).show()
                    }
                    else if (validationCode == "NO_ERROR") {
                        // Under NO_ERROR, only data exactly "1" counts as success; data "0" or
                        // null shows the message and leaves the user on this screen to try again.
                        if (retObj.data == "1") {
                            Toast.makeText(this@ResetPasswordPasswordConfirmActivity, retMsg, Toast.LENGTH_SHORT).show()
                            startWelcomeActivity()
                        } else {
                            Toast.makeText(this@ResetPasswordPasswordConfirmActivity, retMsg, Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (ex: Exception) {
                    // Reached when the body is not valid JSON for ReturnObject or a field access
                    // throws; shows a generic message and prints the stack trace.
                    Toast.makeText(this@ResetPasswordPasswordConfirmActivity, "Houve um erro ao verificar código.", Toast.LENGTH_SHORT).show()
                    ex.printStackTrace()
                }

            },
            Response.ErrorListener {
                // Network and HTTP errors are reported through NetworkManager.showError before the
                // progress dialog is dismissed.
                NetworkManager.getInstance(this).showError(this, it)

                if(progressDialog.isShowing) progressDialog.dismiss()
            }){

            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["User-Agent"] = UserAgentProvider.userAgent()
                return params
            }

            // Volley calls getParams while building the form-encoded body, so the password is read
            // from the field when the request is sent, not when the button was clicked.
            override fun getParams() : Map<String, String>{
                val params = HashMap<String, String>()
                val mPasswordInput = findViewById<TextInputEditText>(ViewIds.passwordInput)
                params["password"] = mPasswordInput.text.toString()
                params["email"] = email!!
                params["code"] = code!!
                return params
            }

        }

        request.tag = requestTag
        // Volley's DefaultRetryPolicy takes a 27000 ms initial timeout, 1 retry and a backoff
        // multiplier of 1.0, so the retry waits the same 27 seconds and a silent server can keep
        // the dialog up for about 54 seconds.
        request.retryPolicy = DefaultRetryPolicy(27000, 1, 1.0f)

        requestQueue.add(request)
    }

    private fun validateInput() : Boolean{
        val mPasswordInput = findViewById<TextInputEditText>(ViewIds.passwordInput)
        val pwdLenght = mPasswordInput.text.length
        val pwdText = mPasswordInput.text.toString()
        val mPasswordConfirmInput = findViewById<TextInputEditText>(ViewIds.passwordConfirmInput)
        val pwdConfirmLenght = mPasswordConfirmInput.text.length
        val pwdConfirmText = mPasswordConfirmInput.text.toString()
        // Checks run in order and stop at the first failure: empty, fewer than 6 characters, then
        // mismatch. For example "abc" fails on length before any comparison, while "abcdef"
        // against "abcdeg" passes the length check and fails the match.
        if (pwdLenght <= 0){
            Toast.makeText(this, getString(R.string.put_the_password), Toast.LENGTH_SHORT).show()
            return false
        }
        if (pwdLenght < 6){
            Toast.makeText(this, getString(R.string.password_needs_min_six_digits), Toast.LENGTH_SHORT).show()
            return false
        }
        if (pwdText != pwdConfirmText){
            Toast.makeText(this, getString(R.string.passwords_dont_match), Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }
}
