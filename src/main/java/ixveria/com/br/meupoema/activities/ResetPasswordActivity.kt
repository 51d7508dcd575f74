/*
 * Collects an e-mail address for a password reset. It either asks the server to send a reset code
 * to that address or, if the user already has a code, goes straight to the code confirmation
 * screen. onCreate takes the shared Volley queue from NetworkManager and then wires both buttons,
 * and each button runs the same length check and EmailValidator check before acting. sendResetCode
 * shows a progress dialog and posts the e-mail as a form field. Only a reply with validationCode
 * "NO_ERROR" and data "1" opens ResetPasswordCodeConfirmActivity, with the e-mail as the "email"
 * extra.
 */
package ixveria.com.br.meupoema.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.ViewIds
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.models.response.ReturnObject
import ixveria.com.br.meupoema.network.NetworkManager
import ixveria.com.br.meupoema.util.EmailValidator
import ixveria.com.br.meupoema.util.UserAgentProvider
import java.util.HashMap

class ResetPasswordActivity : AppCompatActivity() {

    /**
     * Set in onCreate from NetworkManager's shared queue and null until then; sendResetCode
     * dereferences it with !!, so it relies on onCreate having run first.
     */
    private var requestQueue: RequestQueue? = null
    /**
     * Attached to every reset-code request so the queue can address them as one group.
     */
    private val requestTag = "RESET_PASS_REQUEST"

    /**
     * The e-mail travels under the "email" key, which ResetPasswordCodeConfirmActivity requires in
     * its extras or it finishes at once. Assigning flags replaces any others on the intent, and
     * SINGLE_TOP reuses an instance already on top instead of stacking another.
     */
    private fun startCodeConfirmActivity(email: String) {
        val intent = Intent(this, ResetPasswordCodeConfirmActivity::class.java)
        intent.putExtra("email", email)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    private fun setupButtons() {
        findViewById<Button>(ViewIds.sendCodeButton).setOnClickListener{
            if(checkInput()){
                // checkInput only rejects inputs of up to two characters, and EmailValidator then
                // judges the format: "ab" gets the second toast, while "abc" goes on to
                // EmailValidator.
                if(EmailValidator.isValidEmail(findViewById<TextInputEditText>(ViewIds.emailInput).text.toString())){
                    sendResetCode(findViewById<TextInputEditText>(ViewIds.emailInput).text.toString())
                }else{
                    Toast.makeText(this, "Digite um e-mail válido!", Toast.LENGTH_SHORT).show()
                }
            }else{
                Toast.makeText(this, "Digite o e-mail corretamente!", Toast.LENGTH_SHORT).show()
            }
        }
        // Skips the network call for users who already received a code, but applies the same two
        // checks before opening the confirmation screen.
        findViewById<Button>(ViewIds.alreadyHaveCodeButton).setOnClickListener{
            if(checkInput()) {
                if (EmailValidator.isValidEmail(findViewById<TextInputEditText>(ViewIds.emailInput).text.toString())) {
                    startCodeConfirmActivity(findViewById<TextInputEditText>(ViewIds.emailInput).text.toString())
                } else {
                    Toast.makeText(this, "Digite um e-mail válido!", Toast.LENGTH_SHORT).show()
                }
            }else{
                Toast.makeText(this, "Digite o e-mail corretamente!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun sendResetCode(email: String) {
        // Shown before the request is queued and dismissed in both the success and error
        // listeners.
        val dialog = ProgressAlertDialog(this)
        dialog.setTitle(getString(R.string.sending_info_text))
        dialog.show()

        val stringRequest = object : StringRequest(
            Request.Method.POST,
            "https://www.app.example/api/rest/v1/password-actions/save-temp-reset-code.php",
            Response.Listener { response: String ->
                if(dialog.isShowing){
                    dialog.dismiss()
                }
                // A JSON parse failure or any exception while handling the reply ends in a generic
                // toast instead of escaping the Volley listener.
                try{
                    val returnObject: ReturnObject = Gson().fromJson(response, ReturnObject::class.java)
                    val message = returnObject.message
                    val validationCode = returnObject.validationCode

                    // Any validationCode other than "NO_ERROR", null included, shows the server's
                    // message and keeps the user here. With "NO_ERROR" but data other than "1",
                    // nothing is shown.
                    if(validationCode != "NO_ERROR"){
                        Toast.makeText(
                            this,
                            message,
                            Toast.LENGTH_SHORT
                        ).show()
                    }else if(validationCode == "NO_ERROR"){
                        val data = returnObject.data
                        if(data == "1"){
                            Toast.makeText(
                                this,
                                message,
                                Toast.LENGTH_SHORT
                            ).show()
                            // Navigation follows only a confirmed send and carries the same e-mail
                            // that was posted.
                            startCodeConfirmActivity(email)
                        }
                    }
                }catch (e: Exception){
                    Toast.makeText(
                        this,
                        "Houve um erro ao enviar código...",
                        Toast.LENGTH_SHORT
                    ).show()
                    e.printStackTrace()
                }

            },
            Response.ErrorListener { error: VolleyError ->
                NetworkManager.getInstance(this).showError(this, error)
                // The isShowing check keeps dismiss from running on a dialog that is already
                // closed.
                if(dialog.isShowing){
                    dialog.dismiss()
                }
            }) {

            // Replaces Volley's default empty header map with a single User-Agent header.
            override fun getHeaders(): Map<String, String>? {
                val header = HashMap<String, String>()
                header["User-Agent"] = UserAgentProvider.userAgent()
                return header
            }

            // Volley form-encodes this map as the POST body, so the server receives one field,
            // email=<address>.
            override fun getParams(): MutableMap<String, String>? {
                val params: MutableMap<String, String> = HashMap()
                params["email"] = email
                return params
            }
        }
        stringRequest.setTag(requestTag)
        // 27000 ms first timeout, one retry, multiplier 1.0: the retry's timeout becomes 27000 +
        // 27000 × 1.0 = 54000 ms, so two timeouts take about 81 s before the error listener runs.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(
            27000,
            1,
            1.0f))
        requestQueue!!.add(stringRequest)
    }

    private fun checkInput(): Boolean{
        // Because emailLength > 2 already implies a non-empty text, the result is true exactly
        // when the field holds three or more characters, e.g. "a@b".
        val emailLength =  findViewById<TextInputEditText>(ViewIds.emailInput).text!!.length
        return emailLength > 0 && !findViewById<TextInputEditText>(ViewIds.emailInput).text.toString().isNullOrEmpty() && emailLength > 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        // Shows the up arrow, whose click arrives as android.R.id.home in onOptionsItemSelected.
        if(supportActionBar != null){
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        // Must be assigned before setupButtons, since any click can reach sendResetCode.
        requestQueue = NetworkManager.getInstance(this).getRequestQueue()
        setupButtons()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // Up acts like back, and the call still falls through to the superclass.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
