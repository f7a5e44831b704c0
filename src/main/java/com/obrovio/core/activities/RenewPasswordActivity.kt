/*
 * Lets a user change their password for a client and user passed in through the intent extras, and
 * submits the change to the web service. Three password fields drive whether the send button is
 * enabled. The new and confirmation fields use the requirement check in passwordValidation, and
 * every field reports back through a shared listener. Pressing send runs local checks in a fixed
 * order, stores the new password, and calls the service on a background thread. While that call
 * runs a progress dialog is shown. Every outcome is reported through dialogs that are posted to
 * the UI thread, and only the success dialog closes the activity.
 */
package com.obrovio.core.activities

import android.app.ProgressDialog
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.obrovio.core.R
import com.obrovio.core.globals.Global
import com.obrovio.core.managers.AMPLogManager
import com.obrovio.core.managers.LanguageManager
import com.obrovio.core.managers.NetworkManager
import com.obrovio.core.managers.ServiceManager
import com.obrovio.webservice.rest.RestException
import com.obrovio.webservice.rest.RestServiceError
import com.obrovio.webservice.rest.request.RenewPasswordRequest
import java.io.IOException
import java.net.HttpURLConnection

class RenewPasswordActivity : AppCompatActivity() {

    /**
     * The lazy views are resolved on first access, so they must not be touched before
     * setContentView in onCreate.
     */
    private val layoutPasswordCurrent: LayoutEditPassword by lazy {
        findViewById(R.id.layout_password)
    }

    private val layoutPasswordNewPassword: LayoutEditPassword by lazy {
        findViewById(R.id.layout_new_password)
    }

    private val layoutPasswordNewPasswordConfirm: LayoutEditPassword by lazy {
        findViewById(R.id.layout_new_password_confirm)
    }

    private val buttonSend: Button by lazy {
        findViewById(R.id.button_send)
    }

    /**
     * This is non-null only while a send is running, between showSendingProgress and
     * hideSendingProgress.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * These values come from the intent extras, and each stays empty when its extra is absent. The
     * stored password is compared with the current-password field and is sent as the current
     * password.
     */
    private var client: String = ""
    private var user: String = ""
    private var password: String = ""
    private var newPassword: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent?.let { intent ->
            intent.getStringExtra(EXTRA_CLIENT)?.let {
                client = it
            }

            intent.getStringExtra(EXTRA_USER)?.let {
                user = it
            }

            intent.getStringExtra(EXTRA_PASSWORD)?.let {
                password = it
            }
        }

        // Calling finish() does not return from onCreate, so the layout and views below are still
        // set up before the activity closes.
        if (client.isEmpty()) {
            finish()
        }

        setContentView(R.layout.activity_renew_password)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = LanguageManager.getText("RenewPassword")

        init()
    }

    /**
     * Dismissing here keeps a progress dialog from outliving the activity's window if the activity
     * is destroyed during a send.
     */
    override fun onDestroy() {
        hideSendingProgress()
        super.onDestroy()
    }

    /**
     * Every menu item is reported as handled, but only the home (up) button closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return true
    }

    /**
     * This needs the views from setContentView. The button starts in whatever state the fields'
     * initial validity gives it.
     */
    private fun init() {
        findViewById<TextView>(R.id.header).text = LanguageManager.getText("RenewPasswordHeader")

        findViewById<TextView>(R.id.text_user_title).text = "${LanguageManager.getText("RenewPasswordUser")}:"

        findViewById<TextView>(R.id.text_client_title).text = "${LanguageManager.getText("RenewPasswordClient")}:"

        findViewById<TextView>(R.id.text_user).text = user

        findViewById<TextView>(R.id.text_client).text = client

        layoutPasswordCurrent.setHint(LanguageManager.getText("RenewPasswordCurrent"))
        layoutPasswordNewPassword.setHint(LanguageManager.getText("RenewPasswordNew"))
        layoutPasswordNewPasswordConfirm.setHint(LanguageManager.getText("RenewPasswordConfirmNew"))

        buttonSend.text = LanguageManager.getText("RenewPasswordSend")
        buttonSend.isEnabled = canSend()

        buttonSend.setOnClickListener {
            beginSend()
        }

        // The current-password field gets the listener but no requirement check of its own, so its
        // validity comes from LayoutEditPassword's own behaviour.
        layoutPasswordCurrent.setPasswordValidateListener(passwordValidateListener)

        layoutPasswordNewPassword.setPasswordValidation(passwordValidation)
        layoutPasswordNewPassword.setPasswordValidateListener(passwordValidateListener)

        layoutPasswordNewPasswordConfirm.setPasswordValidation(passwordValidation)
        layoutPasswordNewPasswordConfirm.setPasswordValidateListener(passwordValidateListener)
    }

    /**
     * The checks stop at the first failure and show one dialog for it. For example, mismatched new
     * passwords are only reported once the network is available and the current password matches.
     */
    private fun beginSend() {
        // The button is refreshed only when a field becomes valid, so a field made invalid since
        // then is checked here.
        if (!canSend()) return

        if (!NetworkManager.isNetworkAvailable(applicationContext)) {
            showNoInternetDialog()
            return
        }

        if (!isCurrentPasswordValid()) {
            showInvalidCurrentPasswordDialog()
            return
        }

        if (!areSameNewPasswords()) {
            showDifferentNewPasswordsDialog()
            return
        }

        if (!isNewPasswordDifferent()) {
            showNotDifferentNewPasswordDialog()
            return
        }

        setData()
        send()
    }

    /**
     * Only the new password is copied into a field, because the background thread reads it after
     * the UI may have changed.
     */
    private fun setData() {
        newPassword = layoutPasswordNewPassword.getPassword()
    }

    /**
     * The typed current password must equal the one passed in through EXTRA_PASSWORD. The service
     * is then sent that stored value.
     */
    private fun isCurrentPasswordValid(): Boolean {
        return password == layoutPasswordCurrent.getPassword()
    }

    private fun areSameNewPasswords(): Boolean {
        return layoutPasswordNewPassword.getPassword() ==
                layoutPasswordNewPasswordConfirm.getPassword()
    }

    /**
     * Compares the typed current and new passwords, so reusing the current password is caught
     * before any network call.
     */
    private fun isNewPasswordDifferent(): Boolean {
        return layoutPasswordCurrent.getPassword() != layoutPasswordNewPassword.getPassword()
    }

    private fun send() {
        showSendingProgress()

        // The service call blocks, so it runs off the main thread. The dialog helpers post
        // themselves to the UI thread, which lets them be called from here.
        Thread {
            try {
                ServiceManager.renewPassword(client, user, RenewPasswordRequest(
                    password, newPassword))

                runOnUiThread {
                    showSuccessDialog()
                }
            } catch (exception: RestException) {
                // Only an HTTP 409 with a recognised error code gets a specific message. Any other
                // code, or a 409 without an error response, falls back to the generic error and is
                // logged.
                if (exception.httpCode == HttpURLConnection.HTTP_CONFLICT) {
                    exception.errorResponse?.let { errorResponse ->
                        when (errorResponse.code) {
                            RestServiceError.RestServiceErrorCode.UserPaswordBadFormat.value ->
                                showWarningDialog("RenewPasswordBadFormat")
                            RestServiceError.RestServiceErrorCode.UserPasswordUsedPassword.value ->
                                showWarningDialog("RenewPasswordUsedPassword")
                            RestServiceError.RestServiceErrorCode.UserPasswordForbiddenWord.value ->
                                showWarningDialog("RenewPasswordForbbidenWord")
                            else -> {
                                showGenericErrorDialog()
                                AMPLogManager.error("Renovar contraseña - $exception")
                            }
                        }
                    } ?: run {
                        showGenericErrorDialog()
                        AMPLogManager.error("Renovar contraseña - $exception")
                    }
                } else {
                    showGenericErrorDialog()
                    AMPLogManager.error("Renovar contraseña - $exception")
                }
            } catch (exception: IOException) {
                showIOErrorDialog()
                AMPLogManager.error(Global.getStackTraceLog("Renovar contraseña", exception))
            } catch (exception: Exception) {
                showGenericErrorDialog()
                AMPLogManager.error(Global.getStackTraceLog("Renovar contraseña", exception))
            } finally {
                // The finally block hides the progress dialog on every path, including success,
                // where the success dialog has already been queued.
                runOnUiThread {
                    hideSendingProgress()
                }
            }
        }.start()
    }

    /**
     * The field keeps the dialog so that hideSendingProgress and onDestroy can dismiss it.
     */
    private fun showSendingProgress() {
        progressDialog = ProgressDialog(this).apply {
            setTitle(LanguageManager.getText("RenewPasswordSent"))
            setMessage(LanguageManager.getText("RenewPasswordSendingInfo"))
            show()
        }
    }

    private fun hideSendingProgress() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    private fun showNoInternetDialog() {
        showWarningDialog("RenewPasswordNoInternet")
    }

    private fun showInvalidCurrentPasswordDialog() {
        showWarningDialog("RenewPasswordInvalidCurrentPassword")
    }

    private fun showDifferentNewPasswordsDialog() {
        showWarningDialog("RenewPasswordPasswordsNotMatch")
    }

    private fun showNotDifferentNewPasswordDialog() {
        showWarningDialog("RenewPasswordNewPasswordMustBeDifferent")
    }

    private fun showIOErrorDialog() {
        showWarningDialog("RenewPasswordIOError")
    }

    private fun showGenericErrorDialog() {
        showWarningDialog("RenewPasswordError")
    }

    /**
     * This can be called from any thread. The text key is looked up through LanguageManager, and
     * the dialog is skipped once the activity is finishing or destroyed, since its window can no
     * longer host a dialog.
     */
    private fun showWarningDialog(textKey: String) {
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread
            AlertDialog.Builder(this).apply {
                setTitle(LanguageManager.getText("RenewPassword"))
                setMessage(LanguageManager.getText(textKey))
                setPositiveButton(android.R.string.ok, null)
                show()
            }
        }
    }

    private fun showSuccessDialog() {
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread
            AlertDialog.Builder(this).apply {
                setTitle(LanguageManager.getText("RenewPassword"))
                setMessage(LanguageManager.getText("RenewPasswordSuccess"))

                // Closing happens only when the user confirms, so the success message stays
                // visible until it is acknowledged.
                setPositiveButton(android.R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }

                show()
            }
        }
    }

    /**
     * Sending is allowed only when all three fields report a valid password.
     */
    private fun canSend(): Boolean {
        return layoutPasswordCurrent.isValidPassword &&
                layoutPasswordNewPassword.isValidPassword &&
                layoutPasswordNewPasswordConfirm.isValidPassword
    }

    private val passwordValidation = object: LayoutEditPassword.PasswordValidation() {
        override val validationRequirementText: String get() = LanguageManager.getText("RenewPasswordValidationRequirement")
        // A password needs at least 8 characters with an uppercase letter, a lowercase letter and
        // a digit. For example, "Abcdefg1" passes, while "abcdefg1" fails for lacking an uppercase
        // letter.
        override fun validate(password: String): Boolean {
            return password.length >= 8 &&
                    password.any { it.isUpperCase() } &&
                    password.any { it.isLowerCase() } &&
                    password.any { it.isDigit() }
        }
    }

    /**
     * Each field shares this one listener, and it recomputes the button state from all three
     * fields rather than from the field that fired.
     */
    private val passwordValidateListener = object: LayoutEditPassword.PasswordValidateListener {
        override fun onValidated(layoutEditPassword: LayoutEditPassword, password: String) {
            buttonSend.isEnabled = canSend()
        }
    }

    /**
     * These are the intent extra keys read in onCreate. A missing or empty client closes the
     * screen.
     */
    companion object {
        const val EXTRA_CLIENT = "client"
        const val EXTRA_USER = "user"
        const val EXTRA_PASSWORD = "password"
    }
}
