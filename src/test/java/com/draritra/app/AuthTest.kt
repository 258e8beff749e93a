/*
 * Robolectric tests for the entry flow: what the splash screen starts and where it routes, then
 * login, demo login, sign-up and social sign-in on the auth screen. Each test builds the activity
 * directly, clicks views by id, and reads results from the DataRepository singleton, the toast and
 * dialog shadows, and the class of the next activity the screen started. The sign-up test also
 * queries the server to check the stored account.
 */
package com.draritra.app

import android.app.AlarmManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.draritra.app.data.DataRepository
import com.draritra.app.models.User
import com.draritra.app.services.CallBackgroundService
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val app = RuntimeEnvironment.getApplication()


    private fun openAuth() = Robolectric.buildActivity(AuthActivity::class.java).setup().get()

    /**
     * Lookups go through the latest dialog's content view, so they only reach views of that
     * dialog.
     */
    private fun dialogView(): View = ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.content)

    /**
     * Robolectric hands each started intent out once, so a second call for the same start returns
     * null.
     */
    private fun startedActivity(activity: android.app.Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun launchStartsCallServiceAndWatchdogThenOpensAuthOrMain() {
        DataRepository.getInstance(app).logout()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The call service is started and an alarm is scheduled on launch, before the splash
        // screen is tapped.
        assertEquals(CallBackgroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
        splash.findViewById<View>(R.id.splashRoot).performClick()
        assertEquals(AuthActivity::class.java.name, startedActivity(splash))
        assertTrue(splash.isFinishing)

        // A current user set on the repository is enough for a new splash screen to route to
        // MainActivity instead of the auth screen.
        DataRepository.getInstance(app).currentUser = User(id = "usr_splash", name = "Splash", email = "splash@mail.example")
        val loggedIn = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        loggedIn.findViewById<View>(R.id.splashRoot).performClick()
        assertEquals(MainActivity::class.java.name, startedActivity(loggedIn))
    }

    @Test
    fun loginChecksFieldsThenStoresUserAndOpensMain() {
        DataRepository.getInstance(app).logout()
        val auth = openAuth()
        auth.findViewById<View>(R.id.btnLogin).performClick()
        val view = dialogView()
        val error = view.findViewById<TextView>(R.id.tvLoginError)
        // With the email field still empty, forgot-password only shows a toast.
        view.findViewById<View>(R.id.tvForgotPassword).performClick()
        assertEquals("Please enter your registered email first", ShadowToast.getTextOfLatestToast())

        // Checks run in order: an email without a domain fails first, then a 5-character password
        // fails the 6-character minimum, and nothing is stored while either fails.
        view.findViewById<EditText>(R.id.etLoginEmail).setText("meera.studio")
        view.findViewById<View>(R.id.btnSubmitLogin).performClick()
        assertEquals("Please enter a valid email address", error.text.toString())
        view.findViewById<EditText>(R.id.etLoginEmail).setText("meera.rao@mail.example")
        view.findViewById<EditText>(R.id.etLoginPassword).setText("12345")
        view.findViewById<View>(R.id.btnSubmitLogin).performClick()
        assertEquals("Password must be at least 6 characters", error.text.toString())
        assertFalse(DataRepository.getInstance(app).isLoggedIn())

        view.findViewById<EditText>(R.id.etLoginPassword).setText("secret99")
        view.findViewById<View>(R.id.btnSubmitLogin).performClick()
        val repository = DataRepository.getInstance(app)
        assertTrue(repository.isLoggedIn())
        // The name comes from the email's local part: the dot becomes a space and only the first
        // letter is capitalised.
        assertEquals("Meera rao", repository.currentUser.name)
        assertEquals("Photographer", repository.currentUser.userType)
        assertEquals("secret99", repository.getUserPassword())
        // The repository outlives each test's Application, so its own preferences are read
        assertFalse(ReflectionHelpers.getField<SharedPreferences>(repository, "prefs").getString("user_password", "")!!.contains("secret99"))
        assertEquals(MainActivity::class.java.name, startedActivity(auth))
    }

    @Test
    fun demoLoginSignsInTheDemoPhotographer() {
        val auth = openAuth()
        auth.findViewById<View>(R.id.btnLogin).performClick()
        dialogView().findViewById<View>(R.id.btnQuickDemoLogin).performClick()
        assertEquals("arjun.demo@mail.example", DataRepository.getInstance(app).currentUser.email)
        assertEquals(MainActivity::class.java.name, startedActivity(auth))
    }

    @Test
    fun signUpTakesReferralFromClipboardAndRegistersOnTheServer() {
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("invite", "Join me: https://app.example/join?ref=abc12345"))
        val auth = openAuth()
        auth.findViewById<View>(R.id.btnSignUp).performClick()
        val view = dialogView()
        assertEquals("ABC12345", view.findViewById<EditText>(R.id.etSignUpReferralCode).text.toString())
        val error = view.findViewById<TextView>(R.id.tvSignUpError)
        // An untouched form fails the required-field check before any other rule runs.
        view.findViewById<View>(R.id.btnSubmitSignUp).performClick()
        assertEquals("Please fill in all required fields", error.text.toString())

        // nanoTime makes the email unique on every run, so the server's register lookup finds this
        // run's account only.
        val email = "nisha.${System.nanoTime()}@mail.example"
        view.findViewById<EditText>(R.id.etSignUpName).setText("Nisha Pal")
        view.findViewById<EditText>(R.id.etSignUpEmail).setText(email)
        view.findViewById<EditText>(R.id.etSignUpPhone).setText("9830012345")
        view.findViewById<EditText>(R.id.etSignUpPassword).setText("lens2026")
        val types = view.findViewById<Spinner>(R.id.spUserType).adapter
        // Only the first word of each spinner entry is compared, so the labels may carry further
        // text.
        assertEquals(listOf("Photographer", "Customer"), (0 until types.count).map { types.getItem(it).toString().substringBefore(" ") })
        view.findViewById<Spinner>(R.id.spUserType).setSelection(1)
        view.findViewById<View>(R.id.btnSubmitSignUp).performClick()
        assertEquals("Customer", DataRepository.getInstance(app).currentUser.userType)
        assertEquals(MainActivity::class.java.name, startedActivity(auth))

        var account: JSONObject? = null
        // Registration reaches the server on its own schedule, so the lookup repeats until it
        // answers 200 with the account.
        waitFor {
            val conn = URL("https://app.example/api/app/register?email=$email").openConnection() as HttpURLConnection
            if (conn.responseCode == 200) account = JSONObject(conn.inputStream.bufferedReader().readText())
            account != null
        }
        val stored = account!!.getJSONObject("user")
        assertEquals("ABC12345", stored.getString("referralCode"))
        assertEquals("Customer", stored.getString("userType"))
    }

    @Test
    fun socialSignInAndTerms() {
        val auth = openAuth()
        auth.findViewById<View>(R.id.tvTerms).performClick()
        // Tapping the terms link opens a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        auth.findViewById<View>(R.id.btnSocialGoogle).performClick()
        assertEquals("Connecting with Google…", ShadowToast.getTextOfLatestToast())
        // The social button signs in one fixed account and then opens MainActivity.
        assertEquals("kiran.das@app.example", DataRepository.getInstance(app).currentUser.email)
        assertEquals(MainActivity::class.java.name, startedActivity(auth))
    }
}
