/*
 * Robolectric tests for the login screen, the portal screen and the register screen, run against a
 * Python stub portal process. The stub is started before each test on the port in the
 * http.proxyPort system property, so the app's HTTP calls reach it. Each test advances the main
 * looper while it waits for async results such as dialogs, started activities or saved
 * preferences. Saved login data lives in the "LoginActivity" preferences file, which the tests
 * write and read directly.
 */
package com.midazo.fafa789

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * Holds the running stub process, or null before the first start.
     */
    private var portal: Process? = null

    /**
     * Stops any earlier stub and then launches one reporting the given version. Reading the first
     * output line blocks until the stub prints, so tests only begin once it is up.
     */
    private fun startPortal(version: String = "1.0.3") {
        tearDown()
        val port = System.getProperty("http.proxyPort")
        portal = ProcessBuilder("python3", "stubs/portal.py", port, version).redirectErrorStream(true).start()
        portal!!.inputStream.bufferedReader().readLine()
    }

    @Before
    fun setUp() = startPortal()

    /**
     * waitFor after destroy makes sure the old process has exited before a new one binds the same
     * port.
     */
    @After
    fun tearDown() {
        portal?.destroy()
        portal?.waitFor()
    }

    /**
     * Polls the condition for up to 10 seconds. It idles the main looper each round so that posted
     * callbacks and responses run, and it fails with an assertion if the time runs out.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("LoginActivity", Context.MODE_PRIVATE)

    private fun start(intent: Intent? = null) = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    /**
     * Waits until the activity has received apiVersion, which it needs for the version check
     * before login.
     */
    private fun appInfo(activity: LoginActivity) = activity.also { a -> waitFor { a.apiVersion.isNotEmpty() } }

    /**
     * Fills both fields and taps the login button, which starts the async login flow.
     */
    private fun login(activity: LoginActivity, username: String, password: String) {
        activity.findViewById<EditText>(R.id.txtusername).setText(username)
        activity.findViewById<EditText>(R.id.txtpwd).setText(password)
        activity.findViewById<View>(R.id.btnLoginProgress).performClick()
    }

    /**
     * Returns null when there is no dialog or no view with that id, so the wait keeps polling.
     */
    private fun dialogText(id: Int): String? =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(id)?.text?.toString()

    private fun waitForDialog(title: String, content: String) =
        waitFor { dialogText(R.id.tvTitle) == title && dialogText(R.id.tvContent) == content }

    /**
     * nextStartedActivity removes the intent it returns, so the first non-null result is kept
     * rather than asked for again.
     */
    private fun nextStarted(activity: LoginActivity): Intent {
        var next: Intent? = null
        waitFor { next = next ?: shadowOf(activity).nextStartedActivity; next != null }
        return next!!
    }

    /**
     * Lists the flags in one fixed order, so the alpha lists below can be compared by position.
     */
    private fun flags(activity: LoginActivity) = listOf(R.id.ivFlagId, R.id.ivFlagEn, R.id.ivFlagTh, R.id.ivFlagCn,
        R.id.ivFlagHk, R.id.ivFlagKh, R.id.ivFlagKr, R.id.ivFlagVn, R.id.ivFlagMa).map { activity.findViewById<ImageView>(it) }

    @Test
    fun startFillsSavedLoginAndVersion() {
        prefs().edit().putString("username", "alice").putString("password", "alice123").commit()
        val activity = appInfo(start())
        assertEquals("alice", activity.findViewById<EditText>(R.id.txtusername).text.toString())
        assertEquals("alice123", activity.findViewById<EditText>(R.id.txtpwd).text.toString())
        assertEquals("v1.0.3", activity.findViewById<TextView>(R.id.tvVersion).text.toString())
        // A selected flag is dimmed to 0.5. English is selected when no language has been saved.
        assertEquals(0.5f, activity.findViewById<ImageView>(R.id.ivFlagEn).alpha)
    }

    @Test
    fun helloNinetyNineClearsSavedLogin() {
        prefs().edit().putString("username", "alice").putString("password", "alice123").commit()
        start(Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java).putExtra("hello", "99"))
        assertEquals("", prefs().getString("username", null))
        assertEquals("", prefs().getString("password", null))
    }

    @Test
    fun flagSwitchesLanguageAndKeepsIt() {
        var activity = start()
        for ((flag, texts) in listOf(R.id.ivFlagTh to listOf("สมัครสมาชิก", "เข้าสู่ระบบ", "ชื่อผู้ใช้", "รหัสผ่าน"),
            R.id.ivFlagCn to listOf("注册", "登录", "用户名", "密码"))) {
            activity.findViewById<ImageView>(flag).performClick()
            assertEquals(texts, listOf(activity.findViewById<TextView>(R.id.btnRegister).text,
                activity.findViewById<TextView>(R.id.tvProgressbar).text, activity.findViewById<EditText>(R.id.txtusername).hint,
                activity.findViewById<EditText>(R.id.txtpwd).hint).map { it.toString() })
            // Only the tapped flag is dimmed. For example, after Thai is tapped the list is [1, 1,
            // 0.5, 1, ...] and every other flag stays at 1.
            assertEquals(flags(activity).map { if (it.id == flag) 0.5f else 1f }, flags(activity).map { it.alpha })
        }
        // A fresh activity still shows Chinese, so the flag choice is persisted and not just
        // applied to the current screen.
        activity = appInfo(start())
        assertEquals("注册", activity.findViewById<TextView>(R.id.btnRegister).text.toString())
        assertEquals(0.5f, activity.findViewById<ImageView>(R.id.ivFlagCn).alpha)
        login(activity, "", "")
        waitForDialog("数据为空", "请输入您的数据")
    }

    @Test
    fun goodLoginOpensPortalWithEncryptedToken() {
        val activity = appInfo(start())
        login(activity, "alice", "alice123")
        val next = nextStarted(activity)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("101", next.getStringExtra("userid"))
        assertEquals("https://api.portal.example/", next.getStringExtra("httpUri"))
        assertEquals("/deposit##/livechat", next.getStringExtra("newtab"))
        // Strips the PEM header lines and all whitespace, leaving Base64 PKCS#8 data.
        val pem = File("stubs/portal.key").readText().replace(Regex("-----[A-Z ]+-----|\\s"), "")
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)))
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, key) }
        // Reverses the token's URL-safe substitutions: "." becomes "+", "_" becomes "/" and "-"
        // becomes "=".
        val keys = next.getStringExtra("keys")!!.replace(".", "+").replace("_", "/").replace("-", "=")
        val token = String(cipher.doFinal(Base64.getMimeDecoder().decode(keys)))
        // The token holds seven "**"-separated fields: id, username, password, public IP, source,
        // session id and user id.
        assertEquals(listOf("1", "alice", "alice123", "127.0.0.1", "android", next.getStringExtra("sessid"), "101"), token.split("**"))
        assertEquals("alice", prefs().getString("username", null))
        assertEquals("alice123", prefs().getString("password", null))
    }

    @Test
    fun refusedLoginShowsItsDialog() {
        val activity = appInfo(start())
        login(activity, "alice", "wrong")
        waitForDialog("Incorrect", "Username and password not match")
        login(activity, "carol", "carol789")
        waitForDialog("Incorrect", "User suspended")
        login(activity, "", "")
        waitForDialog("Data empty", "Please input your data")
        // With no active network info, ConnectionDetector.isConnected returns false.
        shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        login(activity, "alice", "alice123")
        waitForDialog("No internet connection", "Please turn on your internet")
    }

    @Test
    fun otherVersionOffersInstall() {
        startPortal("1.0.4")
        val activity = appInfo(start())
        login(activity, "alice", "alice123")
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnInstall) != null }
        val dialog = ShadowDialog.getLatestDialog()
        // Install opens the stub's APK URL with ACTION_VIEW, and close dismisses the dialog.
        dialog.findViewById<View>(R.id.btnInstall).performClick()
        val next = nextStarted(activity)
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals("https://api.portal.example/app.apk", next.dataString)
        dialog.findViewById<View>(R.id.btnCloseInstall).performClick()
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun registerOpensSignUpEvenBeforeAppInfo() {
        tearDown()
        val activity = start()
        waitFor { ShadowLog.getLogsForTag("888").size == 2 }
        startPortal()
        activity.findViewById<View>(R.id.btnRegister).performClick()
        val next = nextStarted(activity)
        assertEquals(RegisterActivity::class.java.name, next.component!!.className)
        assertEquals("https://api.portal.example/", next.getStringExtra("httpUri"))
        assertEquals("/deposit##/livechat", next.getStringExtra("newtab"))
        assertEquals("127.0.0.1", next.getStringExtra("pubIP"))
        activity.findViewById<View>(R.id.btnRegister).performClick()
        assertEquals(RegisterActivity::class.java.name, nextStarted(activity).component!!.className)
    }

    @Test
    fun publicIpIsKept() {
        start()
        waitFor { prefs().getString("publicip", null) == "127.0.0.1" }
    }

    @Test
    fun portalScreensLoadPortalAndOpenNewTabsOutside() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("httpUri", "https://api.portal.example/").putExtra("keys", "abc").putExtra("newtab", "/deposit##/livechat")
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The WebView is the only child of the content view because MainActivity sets it as the
        // whole content.
        val web = main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://api.portal.example/?keys=abc", shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        // "/livechat" is a newtab marker, so the link is handed to an outside ACTION_VIEW activity
        // and true is returned. "/games" matches nothing and stays in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://api.portal.example/livechat"))
        assertEquals("https://api.portal.example/livechat", shadowOf(main).nextStartedActivity.dataString)
        assertTrue(!client.shouldOverrideUrlLoading(web, "https://api.portal.example/games"))
        intent.setClass(RuntimeEnvironment.getApplication(), RegisterActivity::class.java)
        val register = Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()
        val registerWeb = register.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        // RegisterActivity ignores "keys" and loads httpUri unchanged.
        assertEquals("https://api.portal.example/", shadowOf(registerWeb).lastLoadedUrl)
    }
}
