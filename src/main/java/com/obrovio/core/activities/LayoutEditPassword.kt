/*
 * Compound view that inflates a password field, an eye icon and a footer text, and checks the
 * password on every text change. Each check first compares the length with minCharCount and writes
 * the number of missing characters to the footer. Once the minimum is reached, it runs the
 * built-in rule plus any custom PasswordValidation. The outcome is kept in isValidPassword and,
 * when valid, reported to the optional listener, while tapping the footer shows a requirements
 * dialog.
 */
package com.obrovio.core.activities

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.obrovio.core.R
import com.obrovio.core.managers.LanguageManager
import com.google.android.material.textfield.TextInputEditText

class LayoutEditPassword @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Lazy lookups resolve only on first use, which inside init comes after the layout is inflated
     * into this view.
     */
    private val _editText by lazy { findViewById<TextInputEditText>(R.id.edit_text) }
    private val imageEye by lazy { findViewById<ImageView>(R.id.image_eye) }
    private val textFooter by lazy { findViewById<TextView>(R.id.text_footer) }

    private val DEFAULT_MIN_CHAR_COUNT = 8

    /**
     * Minimum length checked before any validation rule; it comes from the minCharCount attribute,
     * defaults to 8, and can be set through getMinCharCount.
     */
    private var minCharCount = 8
    var isValidPassword = false
        private set

    private var passwordValidation: PasswordValidation? = null
    private var passwordValidateListener: PasswordValidateListener? = null
    private val defaultPasswordValidation: PasswordValidation = object : PasswordValidation() {}

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_edit_password, this, true)

        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.LayoutEditPassword)
            val hint = typedArray.getString(R.styleable.LayoutEditPassword_hint)
            _editText.hint = hint
            minCharCount = typedArray.getInteger(R.styleable.LayoutEditPassword_minCharCount, DEFAULT_MIN_CHAR_COUNT)
            typedArray.recycle()
        }

        _editText.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkPasswordLength(s?.toString())
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
        // Show the password in plain text only while the eye icon is held down
        imageEye.setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_MOVE -> {
                }
                MotionEvent.ACTION_DOWN -> _editText.transformationMethod = HideReturnsTransformationMethod.getInstance()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    _editText.transformationMethod = PasswordTransformationMethod.getInstance()
                    // Posting defers moving the caret to the end of the text until the current
                    // touch event has been handled.
                    _editText.post(Runnable { _editText.setSelection(_editText.text!!.length) })
                }
            }
            // Returning true consumes the touch, so the icon keeps receiving the events up to
            // ACTION_UP or ACTION_CANCEL.
            true
        }
        textFooter.setOnClickListener {
            // The requirements dialog is shown only once the text has at least minCharCount
            // characters.
            if (getPassword().length < minCharCount) {
                return@setOnClickListener
            }
            AlertDialog.Builder(context)
                .setTitle(LanguageManager.getText("PasswordRequirements"))
                .setMessage(getPasswordValidationRequirementText())
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }

        // Sets the initial footer and validity for whatever text the field holds after inflation;
        // an empty field shows the minimum-length message.
        checkPasswordLength(_editText.text.toString())
    }

    private fun checkPasswordLength(password: String?) {
        if (password == null || password.isEmpty()) {
            isValidPassword = false
            val message = String.format(LanguageManager.getText("PasswordMinChar"), minCharCount)
            textFooter.text = message
            return
        }
        // For example, minCharCount 8 and a 5-character password give 3, which is shown through
        // the PasswordCharsLeft text.
        val value = minCharCount - password.length
        // While the password is shorter than the minimum, isValidPassword is false.
        if (value > 0) {
            isValidPassword = false
            val message = String.format(LanguageManager.getText("PasswordCharsLeft"), value)
            textFooter.text = message
        } else {
            textFooter.text = ""
            checkPasswordValidation(password)
        }
    }

    private fun checkPasswordValidation(password: String) {
        val valid = validatePassword(password)
        // The listener is notified on every edit that leaves a valid password, so it can fire
        // repeatedly for the same field.
        if (valid) {
            isValidPassword = true
            textFooter.text = ""
            if (passwordValidateListener != null) {
                passwordValidateListener!!.onValidated(this, password)
            }
        } else {
            isValidPassword = false
            textFooter.text = LanguageManager.getText("PasswordNotValid")
        }
    }

    private fun validatePassword(password: String?): Boolean {
        if (password == null || password.isEmpty()) {
            return false
        }
        if (passwordValidation != null) {
            // A custom rule can only add requirements, because both it and the default rule must
            // pass. With minCharCount 6, a 6-character password passes the length check but still
            // fails here.
            return defaultPasswordValidation.validate(password) && passwordValidation!!.validate(password)
        }
        return defaultPasswordValidation.validate(password)
    }

    private fun getPasswordValidationRequirementText(): String {
        // A custom rule with empty requirement text falls back to the localized default formatted
        // with minCharCount.
        val customText = passwordValidation?.validationRequirementText
        val text =
            if (customText.isNullOrEmpty()) {
                val requirementText = LanguageManager.getText("PasswordValidationRequirement")
                String.format(requirementText, minCharCount)
            } else {
                customText
            }
        return text
    }

    fun compareWith(password: String) {
        // The mismatch message is written only while this field holds a valid password, and
        // isValidPassword is left unchanged.
        if (isValidPassword) {
            if (password != _editText.text.toString()) {
                textFooter.text = "Las contraseñas no coinciden"
            }
        }
    }

    fun setPasswordValidation(passwordValidation: PasswordValidation) {
        // Does not re-validate; the new rule applies from the next text change.
        this.passwordValidation = passwordValidation
    }

    fun setPasswordValidateListener(passwordValidateListener: PasswordValidateListener) {
        this.passwordValidateListener = passwordValidateListener
    }

    fun setHint(hint: CharSequence) {
        _editText.hint = hint
    }

    fun getPassword(): String {
        return _editText.text.toString()
    }

    var getMinCharCount: Int
        get() = minCharCount
        set(value) {
            this.minCharCount = value
            // Re-runs the length check so the footer and validity match the new minimum right
            // away.
            checkPasswordLength(_editText.text.toString())
        }

    interface PasswordValidateListener {
        fun onValidated(layout: LayoutEditPassword, password: String)
    }

    abstract class PasswordValidation {
        /**
         * Base rule inherited by the default instance, which keeps this 8-character minimum
         * whatever minCharCount is; subclasses may override it.
         */
        open fun validate(password: String): Boolean {
            return password.length >= 8
        }

        open val validationRequirementText: String
            get() = ""
    }
}
