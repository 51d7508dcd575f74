/*
 * Second step of the password reset. It receives the e-mail from the previous screen, lets the
 * user submit the code sent to it or ask for the code again, and moves on to
 * ResetPasswordPasswordConfirmActivity once the server accepts the code. onCreate finishes the
 * activity if the "email" extra is missing or empty, which is why later requests can read email
 * with !!. verifyCode and resendCodeRequest each show a progress dialog, POST form fields to their
 * own endpoint and parse a ReturnObject, counting validationCode "NO_ERROR" with data "1" as
 * success. Only a successful verifyCode stores the code and forwards the e-mail and the code as
 * extras.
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
import ixveria.com.br.meupoema.util.UserAgentProvider
import java.util.HashMap

class ResetPasswordCodeConfirmActivity : AppCompatActivity() {
    /**
     * Set once in onCreate from the "email" extra, and never null or empty once buttons are wired,
     * because onCreate returns before setupButtons otherwise.
     */
    private var email: String? = null
    /**
     * Stays null until verifyCode succeeds, and openPasswordConfirmScreen reads it, so it has to
     * be assigned before that call.
     */
    private var code: String? = null
    /**
     * Shared queue taken in onCreate; both request methods dereference it with !!.
     */
    private var requestQueue: RequestQueue? = null
    /**
     * One tag for both the verify and the resend requests, so the two kinds share a group in the
     * queue.
     */
    private val requestTag: String = "RESET_PASS_CONFIRM_CODE"

    /**
     * The parameter shadows the code field: getParams sends this argument, and the field takes its
     * value only after the server accepts it.
     */
    private fun verifyCode(code: String) {
        val dialog = ProgressAlertDialog(this)
        dialog.setTitle(getString(R.string.sending_info_text))
        dialog.show()

        val stringRequest = object : StringRequest(
            Request.Method.POST,
            "https://www.app.example/api/rest/v1/password-actions/check-code.php",
            Response.Listener { response: String ->
                if(dialog.isShowing){
                    dialog.dismiss()
                }
                try{
                    // Gson maps the JSON reply onto ReturnObject; malformed JSON throws and lands
                    // in the catch below.
                    val returnObject: ReturnObject = Gson().fromJson(response, ReturnObject::class.java)
                    val message = returnObject.message
                    val validationCode = returnObject.validationCode

                    // On rejection the server's message is shown and the user stays here to try
                    // again. With "NO_ERROR" and data other than "1", nothing visible happens and
                    // the dialog is already closed.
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
                            // this.code targets the field, not the parameter, and it must be
                            // stored before openPasswordConfirmScreen, which reads the field.
                            this.code = code
                            openPasswordConfirmScreen()
                        }
                    }
                }catch (e: Exception){
                    Toast.makeText(
                        this,
                        "Houve um erro ao verificar código.",
                        Toast.LENGTH_SHORT
                    ).show()
                    e.printStackTrace()
                }

            },
            Response.ErrorListener { error: VolleyError ->
                NetworkManager.getInstance(this).showError(this, error)
                // Same order as the other requests: report the error first, then close the dialog
                // if it is still shown.
                if(dialog.isShowing){
                    dialog.dismiss()
                }
            }) {

            override fun getHeaders(): Map<String, String>? {
                val header = HashMap<String, String>()
                header["User-Agent"] = UserAgentProvider.userAgent()
                return header
            }

            // Posts the stored e-mail and the typed code as form fields, e.g.
            // email=<address>&code=<input>.
            override fun getParams(): MutableMap<String, String>? {
                val params: MutableMap<String, String> = HashMap()
                params["email"] = email!!
                params["code"] = code
                return params
            }
        }
        stringRequest.setTag(requestTag)
        // Same policy as the reset-code send: a 27000 ms first attempt and one retry at 54000 ms.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(
            27000,
            1,
            1.0f))
        requestQueue!!.add(stringRequest)
    }

    private fun openPasswordConfirmScreen(){
        // Carries the e-mail and the server-accepted code under "email" and "code"; SINGLE_TOP
        // reuses an instance already on top.
        val intent = Intent(this, ResetPasswordPasswordConfirmActivity::class.java)
        intent.putExtra("email", email)
        intent.putExtra("code", code)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    private fun setupButtons() {
        // The local check looks only at length, and the server decides whether the code is right.
        findViewById<Button>(ViewIds.confirmCodeButton).setOnClickListener{
            if(isCodeInputValid()){
                verifyCode(findViewById<TextInputEditText>(ViewIds.codeInput).text.toString())
            }else{
                Toast.makeText(this, "Digite o código corretamente!", Toast.LENGTH_SHORT).show()
            }
        }

        // Resend runs no local checks, since the e-mail has already passed onCreate's extras
        // check.
        findViewById<Button>(ViewIds.resendCodeButton).setOnClickListener{
            resendCodeRequest()
        }

    }

    /**
     * Same request shape as verifyCode but posts only the e-mail. On success it shows the server's
     * message and leaves the user on this screen to type the new code.
     */
    private fun resendCodeRequest(){
        val dialog = ProgressAlertDialog(this)
        dialog.setTitle(getString(R.string.sending_info_text))
        dialog.show()

        val stringRequest = object : StringRequest(
            Request.Method.POST,
            "https://www.app.example/api/rest/v1/password-actions/resend-code-to-email.php",
            Response.Listener { response: String ->
                if(dialog.isShowing){
                    dialog.dismiss()
                }
                try{
                    val returnObject: ReturnObject = Gson().fromJson(response, ReturnObject::class.java)
                    val message = returnObject.message
                    val validationCode = returnObject.validationCode

                    if(validationCode != "NO_ERROR"){
                        Toast.makeText(
                            this,
                            message,
                            Toast.LENGTH_SHORT
                        ).show()
                    }else if(validationCode == "NO_ERROR"){
                        val data = returnObject.data
                        // Unlike verifyCode, a successful resend changes no field and opens no
                        // screen.
                        if(data == "1"){
                            Toast.makeText(
                                this,
                                message,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }catch (e: Exception){
                    // Uses the same text as a failed verification, so the two failures look alike
                    // to the user.
                    Toast.makeText(
                        this,
                        "Houve um erro ao verificar código.",
                        Toast.LENGTH_SHORT
                    ).show()
                    e.printStackTrace()
                }

            },
            Response.ErrorListener { error: VolleyError ->
                NetworkManager.getInstance(this).showError(this, error)
                if(dialog.isShowing){
                    dialog.dismiss()
                }
            }) {

            override fun getHeaders(): Map<String, String>? {
                val header = HashMap<String, String>()
                header["User-Agent"] = UserAgentProvider.userAgent()
                return header
            }

            override fun getParams(): MutableMap<String, String>? {
                val params: MutableMap<String, String> = HashMap()
                // onCreate finishes before wiring buttons whenever the extra is null or empty, so
                // email is set here.
                params["email"] = email!!
                return params
            }
        }
        stringRequest.setTag(requestTag)
        stringRequest.setRetryPolicy(DefaultRetryPolicy(
            27000,
            1,
            1.0f))
        requestQueue!!.add(stringRequest)
    }

    private fun isCodeInputValid(): Boolean{
        // True for three or more characters: "123" passes and "12" is rejected.
        val codeLength =  findViewById<TextInputEditText>(ViewIds.codeInput).text!!.length
        return codeLength > 0 && !findViewById<TextInputEditText>(ViewIds.codeInput).text.toString().isNullOrEmpty() && codeLength > 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password_code_confirm)

        if(supportActionBar != null){
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        val extras = intent.extras
        // Without the extra there is no e-mail to post, so the screen closes with a toast, and the
        // return keeps the queue lookup and setupButtons from running.
        if (extras == null || !extras.containsKey("email")) {
            Toast.makeText(this, "E-mail inválido.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        email = extras.getString("email")
        // Covers a key that is present but holds null or "": both end the activity before any
        // request can reach email!!.
        if(email == null || email!!.isEmpty()){
            Toast.makeText(this, "Houve confirmar e-mail.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Assigned before setupButtons so that any click finds a queue.
        requestQueue = NetworkManager.getInstance(this).getRequestQueue()
        setupButtons()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // Up acts like back and still falls through to the superclass.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

}
