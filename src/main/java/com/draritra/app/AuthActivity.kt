/*
 * Runs the sign-in screen. It lays the content out edge to edge, wires the login, sign-up, social
 * and terms controls, and sends each accepted entry through proceedToHome. Login, demo and social
 * entries build a User locally and set it as the repository's currentUser. Sign-up does the same,
 * and also posts the entered fields to a registration endpoint on an IO coroutine without waiting
 * for the result. Each dialog is a fresh BottomSheetDialog whose views live only inside that call.
 */
package com.draritra.app

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.draritra.app.data.DataRepository
import com.draritra.app.models.User
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class AuthActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any click handler can run; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var repository: DataRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        
        // Force edge-to-edge display so the window background covers the entire screen
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Transparent bars let the layout drawn beneath them show through; the inset listener
        // below supplies the padding that keeps content clear of them.
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        
        // Keep the status and navigation bar icons light
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = false
        windowInsetsController.isAppearanceLightNavigationBars = false

        val rootAuth = findViewById<View>(R.id.rootAuth)
        val contentLayout = findViewById<View>(R.id.authContentLayout)
        
        // Runs on every inset dispatch, such as rotation or a bar change. It sets absolute padding
        // (bar height plus 24dp) rather than adding to the current padding, so repeated calls
        // don't pile up. For example, at density 2.75 the extra is 66 px, so an 80 px status bar
        // gives a top padding of 146.
        ViewCompat.setOnApplyWindowInsetsListener(rootAuth) { _, insets ->
            val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            val navBarHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            contentLayout.setPadding(contentLayout.paddingLeft, statusBarHeight + (24 * resources.displayMetrics.density).toInt(), contentLayout.paddingRight, navBarHeight + (24 * resources.displayMetrics.density).toInt())
            // Returning the insets unconsumed lets child views still receive them.
            insets
        }

        // Fetched before setupListeners so the field is set by the time any handler fires.
        repository = DataRepository.getInstance(this)

        setupListeners()
    }

    // Sign in and signup buttons
    private fun setupListeners() {
        findViewById<MaterialButton>(R.id.btnLogin).setOnClickListener {
            showLoginDialog()
        }

        findViewById<MaterialButton>(R.id.btnSignUp).setOnClickListener {
            showSignUpDialog()
        }

        // Google / Facebook / Apple buttons
        findViewById<ImageView>(R.id.btnSocialGoogle).setOnClickListener {
            // The provider string only changes the toast text; handleSocialAuth builds the same
            // kind of user whatever is passed.
            handleSocialAuth("Google")
        }

        findViewById<ImageView>(R.id.btnSocialFacebook).setOnClickListener {
            handleSocialAuth("Facebook")
        }

        findViewById<ImageView>(R.id.btnSocialApple).setOnClickListener {
            handleSocialAuth("Apple")
        }

        // Terms dialog
        findViewById<TextView>(R.id.tvTerms).setOnClickListener {
            showTermsDialog()
        }
    }

    /**
     * Builds a new sheet on each call. The submit and demo handlers capture these local views and
     * this sheet, so nothing is kept after the dialog closes.
     */
    private fun showLoginDialog() {
        val bottomSheetDialog = BottomSheetDialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_login, null)
        
        val etEmail = view.findViewById<EditText>(R.id.etLoginEmail)
        val etPassword = view.findViewById<EditText>(R.id.etLoginPassword)
        val tvError = view.findViewById<TextView>(R.id.tvLoginError)
        val tvForgot = view.findViewById<TextView>(R.id.tvForgotPassword)
        val btnSubmit = view.findViewById<MaterialButton>(R.id.btnSubmitLogin)
        val btnDemo = view.findViewById<MaterialButton>(R.id.btnQuickDemoLogin)

        // Only checks for non-empty input and shows a toast; no request is made here.
        tvForgot.setOnClickListener {
            val em = etEmail.text.toString().trim()
            if (em.isEmpty()) {
                Toast.makeText(this, "Please enter your registered email first", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Password reset instructions sent to $em", Toast.LENGTH_LONG).show()
            }
        }

        btnSubmit.setOnClickListener {
            val em = etEmail.text.toString().trim()
            val pwd = etPassword.text.toString().trim()

            // Any trimmed text containing '@' passes, so "a@" is accepted. The same error label is
            // reused for every failure.
            if (em.isEmpty() || !em.contains("@")) {
                tvError.text = "Please enter a valid email address"
                tvError.visibility = View.VISIBLE
                return@setOnClickListener
            }
            // The password is trimmed before the length check, so "  abc12  " counts as 5
            // characters and is rejected.
            if (pwd.length < 6) {
                tvError.text = "Password must be at least 6 characters"
                tvError.visibility = View.VISIBLE
                return@setOnClickListener
            }

            // Simulated successful login as a Photographer
            tvError.visibility = View.GONE
            // The sheet closes before the user state is written; the activity carries on the rest
            // of the flow.
            bottomSheetDialog.dismiss()
            
            // Save password to repository
            repository.saveUserPassword(pwd)
            repository.currentUser = User(
                id = "usr_${System.currentTimeMillis()}",
                name = em.substringBefore("@").replace(".", " ").replaceFirstChar { it.uppercase() },
                email = em,
                phone = "+91 98765 43210",
                userType = "Photographer"
            )
            proceedToHome()
        }

        // Skips all validation and installs a fixed demo profile and password.
        btnDemo.setOnClickListener {
            bottomSheetDialog.dismiss()
            
            // Set Demo credentials
            repository.saveUserPassword("password123")
            repository.currentUser = User(
                id = "usr_arjun",
                name = "Arjun",
                email = "arjun.demo@mail.example",
                phone = "+91 98765 43210",
                userType = "Photographer"
            )
            proceedToHome()
        }

        // The view is attached only after every listener is wired, then show() displays the sheet.
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()
    }

    private fun showSignUpDialog() {
        val bottomSheetDialog = BottomSheetDialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_signup, null)

        val etName = view.findViewById<EditText>(R.id.etSignUpName)
        val etEmail = view.findViewById<EditText>(R.id.etSignUpEmail)
        val etPhone = view.findViewById<EditText>(R.id.etSignUpPhone)
        val etPassword = view.findViewById<EditText>(R.id.etSignUpPassword)
        val spUserType = view.findViewById<Spinner>(R.id.spUserType)
        val etReferralCode = view.findViewById<EditText>(R.id.etSignUpReferralCode)
        val tvError = view.findViewById<TextView>(R.id.tvSignUpError)
        val btnSubmit = view.findViewById<MaterialButton>(R.id.btnSubmitSignUp)

        // Try to auto-fill referral code from clipboard
        try {
            // The safe cast yields null instead of throwing, and the null check then skips the
            // auto-fill.
            val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
                val clipData = clipboardManager.primaryClip
                val pasteValue = clipData?.getItemAt(0)?.text?.toString()?.trim() ?: ""
                // A "ref=" pattern in the clip wins. For example, "…?ref=ab12cd" gives group 1
                // "ab12cd", which becomes "AB12CD". Otherwise the whole clip is used only if it is
                // 6 to 10 letters and digits. find takes the first 10 of a longer run, so
                // "ref=ABCDEFGHIJKL" gives "ABCDEFGHIJ".
                val match = Regex("ref=([A-Za-z0-9]{6,10})").find(pasteValue)
                val code = match?.groupValues?.get(1) ?: if (pasteValue.matches(Regex("^[A-Za-z0-9]{6,10}$"))) pasteValue else null
                // The null check on etReferralCode lets a layout without that field still open the
                // sheet.
                if (etReferralCode != null && !code.isNullOrBlank()) {
                    etReferralCode.setText(code.uppercase(Locale.ROOT))
                }
            }
        } catch (e: Exception) {}

        // Setup user type spinner
        val adapter = ArrayAdapter.createFromResource(
            this, R.array.user_types, android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spUserType.adapter = adapter

        btnSubmit.setOnClickListener {
            val name = etName.text.toString().trim()
            val em = etEmail.text.toString().trim()
            val ph = etPhone.text.toString().trim()
            val pwd = etPassword.text.toString().trim()
            // The spinner's text is cut at its first space before use, e.g. an entry "Customer -
            // Hire" is stored as "Customer".
            val type = spUserType.selectedItem.toString()

            // The required-field check runs first, so an empty form shows this message rather than
            // the email one.
            if (name.isEmpty() || em.isEmpty() || ph.isEmpty() || pwd.isEmpty()) {
                tvError.text = "Please fill in all required fields"
                tvError.visibility = View.VISIBLE
                return@setOnClickListener
            }
            if (!em.contains("@")) {
                tvError.text = "Please enter a valid email address"
                tvError.visibility = View.VISIBLE
                return@setOnClickListener
            }
            if (pwd.length < 6) {
                tvError.text = "Password must be at least 6 characters"
                tvError.visibility = View.VISIBLE
                return@setOnClickListener
            }

            tvError.visibility = View.GONE
            bottomSheetDialog.dismiss()
            
            // Extract referral code from input
            val ref = etReferralCode?.text?.toString()?.trim()?.uppercase(Locale.ROOT) ?: ""
            
            // Simulated successful registration
            repository.saveUserPassword(pwd)
            val newUser = User(
                id = "usr_${System.currentTimeMillis()}",
                name = name,
                email = em,
                phone = ph,
                userType = type.substringBefore(" ")
            )
            repository.currentUser = newUser
            
            // Register the account on the web server; failures are ignored
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val url = URL("https://app.example/api/app/register")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.doOutput = true
                    // The 6-second connect and read timeouts bound how long the background job can
                    // block on the network.
                    conn.connectTimeout = 6000
                    conn.readTimeout = 6000
                    
                    val json = JSONObject().apply {
                        put("name", name)
                        put("email", em)
                        put("phone", ph)
                        put("password", pwd)
                        put("userType", type.substringBefore(" "))
                        // The key is added only when the user entered a code.
                        if (ref.isNotBlank()) put("referralCode", ref)
                    }
                    
                    try {
                        // use closes the stream once the UTF-8 body has been written.
                        conn.outputStream.use { os: OutputStream ->
                            val input = json.toString().toByteArray(Charsets.UTF_8)
                            os.write(input)
                        }
                        // Reading responseCode makes HttpURLConnection send the request and read
                        // the status line; the value itself is discarded.
                        conn.responseCode
                    } finally {
                        // In finally, so the connection is released whether the write succeeds or
                        // throws.
                        conn.disconnect()
                    }
                } catch (e: Exception) {}
            }

            // Shown regardless of the server's answer, since the request above is not awaited.
            Toast.makeText(this, "Account created successfully! Welcome to DrariTra.",
                Toast.LENGTH_LONG).show()

            proceedToHome()
        }

        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()
    }

    /**
     * No external sign-in happens. Every provider gets the same profile, and only the timestamp in
     * the id differs between calls.
     */
    private fun handleSocialAuth(provider: String) {
        Toast.makeText(this, "Connecting with $provider…", Toast.LENGTH_SHORT).show()

        // Simulate social account success
        repository.currentUser = User(
            id = "usr_social_${System.currentTimeMillis()}",
            name = "Kiran Das",
            email = "kiran.das@app.example",
            phone = "+91 98765 43210",
            userType = "Customer"
        )

        proceedToHome()
    }

    /**
     * The text is fixed. The null listener on the positive button means tapping it only dismisses
     * the dialog.
     */
    private fun showTermsDialog() {
        AlertDialog.Builder(this)
            .setTitle("Terms & Privacy Policy")
            .setMessage(
                "app.example — India's Premier Photography Marketplace\n\n" +
                "1. Security: Client deposits and advance tokens are protected under digital escrow.\n" +
                "2. Copyright: Customers receive non-exclusive rights for personal & celebration sharing.\n" +
                "3. Privacy: Personal contact details and event addresses are shared only with accepted photographers."
            )
            .setPositiveButton("I Understand", null)
            .show()
    }

    /**
     * Shared exit for the login, demo, sign-up and social paths.
     */
    private fun proceedToHome() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Called right after startActivity so the fade applies to this switch.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        // finish() removes this screen from the back stack, so Back from MainActivity does not
        // return here.
        finish()
    }
}
