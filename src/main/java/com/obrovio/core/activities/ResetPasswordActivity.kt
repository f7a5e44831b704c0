/*
 * Collects a user name, email and client from three fields, asks the user to confirm them, and
 * then submits a password reset request on a background thread. One shared text watcher enables
 * the send button only while all three fields hold text. Pressing the button copies the trimmed
 * values into fields, and both the confirmation message and the request read those copies. A
 * progress dialog covers the call. Success shows a dialog whose OK closes the screen, while
 * failure shows a toast and leaves the form open. When a default client is configured, the client
 * field is prefilled and hidden.
 */
package com.obrovio.core.activities

import android.app.ProgressDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.obrovio.core.R
import com.obrovio.core.globals.Global
import com.obrovio.core.managers.LanguageManager
import com.obrovio.core.managers.ServiceManager
import com.obrovio.webservice.rest.RestException
import com.obrovio.webservice.rest.request.ResetPasswordRequest

class ResetPasswordActivity : AppCompatActivity() {

    /**
     * Kept so hideSendingProgress can dismiss it from the worker's finally step or from onDestroy;
     * it is null whenever no dialog is showing.
     */
    private var progressDialog: ProgressDialog? = null

    private val editUser: EditText by lazy { findViewById(R.id.edit_user) }
    private val editEmail: EditText by lazy { findViewById(R.id.edit_email) }
    private val editClient: EditText by lazy { findViewById(R.id.edit_client) }
    private val buttonSend: Button by lazy { findViewById(R.id.button_send) }

    /**
     * Trimmed copies taken by setData at the moment send is pressed; the confirmation text and the
     * request read these, not the live fields.
     */
    private var user = ""
    private var email = ""
    private var client = ""

    /**
     * Shared by all three fields, so an edit in any one of them re-checks every field.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Do nothing
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // Do nothing
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Runs on each keystroke, so the button follows the fields' current content.
            buttonSend.isEnabled = this@ResetPasswordActivity.canSend()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reset_password)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        title = LanguageManager.getText("ResetPassword")

        init()
    }

    override fun onDestroy() {
        // Dismisses a progress dialog that is still showing so it does not outlive the activity
        // window.
        hideSendingProgress()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }

        // Reports every menu item as handled, though only the up arrow acts, closing the screen.
        return true
    }

    private fun init() {
        val header: TextView = findViewById(R.id.header)
        header.text = LanguageManager.getText("ResetPasswordHeader")

        editUser.hint = LanguageManager.getText("ResetPasswordUser")
        editUser.addTextChangedListener(textWatcher)

        editEmail.hint = LanguageManager.getText("ResetPasswordEmail")
        editEmail.addTextChangedListener(textWatcher)

        editClient.hint = LanguageManager.getText("ResetPasswordClient")
        editClient.addTextChangedListener(textWatcher)

        buttonSend.text = LanguageManager.getText("ResetPasswordSend")
        // This sets the initial state. With a default client, the setText below fires the watcher
        // and updates the button again.
        buttonSend.isEnabled = canSend()
        buttonSend.setOnClickListener { beginSend() }

        if (Global._DefaultClient.isNotEmpty()) {
            editClient.setText(Global._DefaultClient)
            editClient.visibility = View.GONE
            // With the client field hidden, email is the last visible field, so its keyboard
            // action becomes Done instead of moving to the next field.
            editEmail.imeOptions = EditorInfo.IME_ACTION_DONE
        }
    }

    private fun beginSend() {
        // The copies must be taken before askForSend, because getConfirmationMessage builds its
        // text from them.
        setData()
        askForSend()
    }

    private fun setData() {
        user = editUser.text.toString().trim()
        email = editEmail.text.toString().trim()
        client = editClient.text.toString().trim()
    }

    private fun askForSend() {
        AlertDialog.Builder(this@ResetPasswordActivity)
            .setTitle(LanguageManager.getText("ResetPasswordConfirm"))
            .setMessage(getConfirmationMessage())
            .setPositiveButton(LanguageManager.getText("OK")) { dialog, _ ->
                send()
                dialog.dismiss()
            }
            .setNegativeButton(LanguageManager.getText("Cancel")) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    private fun getConfirmationMessage(): String {
        var message = LanguageManager.getText("ResetPasswordCheckInfo")

        // The result is the check-info text, a blank line, then "label: value" lines for user and
        // email. The client line is added only when the client field is visible.
        message += "\r\n\r\n"
        message += LanguageManager.getText("ResetPasswordUser") + ": " + user
        message += "\r\n"
        message += LanguageManager.getText("ResetPasswordEmail") + ": " + email

        if (Global._DefaultClient.isEmpty()) {
            message += "\r\n"
            message += LanguageManager.getText("ResetPasswordClient") + ": " + client
        }
        return message
    }

    private fun send() {
        showSendingProgress()

        // The network call runs off the main thread; each UI change it causes is posted back with
        // runOnUiThread.
        Thread {
            try {
                ServiceManager.resetPassword(ResetPasswordRequest(client, user, email))
                // The success dialog is skipped when the activity is already finishing or
                // destroyed.
                runOnUiThread { if (!isFinishing && !isDestroyed) showSuccess() }
            } catch (ex: Exception) {
                runOnUiThread {
                    // On failure the activity stays open so the user can retry; the toast shows
                    // the server's refusal text, else the exception's message or description.
                    Toast.makeText(applicationContext, (ex as? RestException)?.errorResponse?.message ?: ex.message ?: ex.toString(), Toast.LENGTH_LONG).show()
                }
            } finally {
                // Posted from finally so the progress dialog closes after success and failure
                // alike; on success it is queued after the success dialog.
                runOnUiThread { hideSendingProgress() }
            }
        }.start()
    }

    private fun showSendingProgress() {
        progressDialog = ProgressDialog(this@ResetPasswordActivity).apply {
            setTitle(LanguageManager.getText("ResetPasswordSent"))
            setMessage(LanguageManager.getText("ResetPasswordSendingInfo"))
            show()
        }
    }

    private fun hideSendingProgress() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    private fun showSuccess() {
        AlertDialog.Builder(this@ResetPasswordActivity)
            .setTitle(LanguageManager.getText("ResetPassword"))
            .setMessage(LanguageManager.getText("ResetPasswordSuccess"))
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                // Closing is tied to the OK button, so the screen stays until the user
                // acknowledges success.
                finish()
            }
            .show()
    }

    private fun canSend(): Boolean {
        // Checks the raw text, so input made only of spaces counts as filled; trimming happens
        // later in setData.
        return editUser.text.isNotEmpty() && editEmail.text.isNotEmpty() && editClient.text.isNotEmpty()
    }
}
