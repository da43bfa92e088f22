/*
 * Runs a login screen. On creation it fills the fields with saved credentials from the activity's
 * private preferences and localizes the labels. When online, it also sends an app-info request and
 * a public-IP request through one shared Volley queue. The app-info response fills apiVersion,
 * androidlink, newtab and httpUri, and the login and register buttons compare apiVersion with the
 * hard-coded appVersion before going on. On a successful login response, the credentials are saved
 * and seven fields are joined with "**", RSA-encrypted with a key from GlobalVariable and made
 * URL-friendly. The result is handed to MainActivity with the session data. The click handlers,
 * the network callbacks and alertDialog share the countClick and iCount flags.
 */
package com.midazo.fafa789

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.midazo.fafa789.adapter.MyPreference
import com.midazo.fafa789.adapter.WrapperLanguage

import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import org.json.JSONObject

/**
 * attachBaseContext runs before onCreate, so myPreference is already assigned when onCreate and
 * the click handlers read the language from it.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Debounce counter for the login button. Only the click that raises it to 1 starts work. It
     * returns to 0 through alertDialog, a successful login, several branches in the click handler,
     * or a reset posted two seconds after a repeated click.
     */
    var countClick = 0
    /**
     * Set to 1 when the screen opens or a button is pressed while cd reports no connection. The
     * next connected press refreshes app info with type 3 and clears the flag instead of going on,
     * so the user must press again.
     */
    var iCount = 0

    lateinit var myPreference: MyPreference
    val CRYPTO_METHOD: String = "RSA"
    val CRYPTO_BITS: Int = 2048
    /**
     * RSA/ECB/PKCS1Padding encrypts a single block. With a 2048-bit key that block holds at most
     * 256 − 11 = 245 plaintext bytes, so the joined token text must stay under that size or
     * doFinal throws IllegalBlockSizeException.
     */
    val CRYPTO_TRANSFORM: String = "$CRYPTO_METHOD/ECB/PKCS1Padding"

    /**
     * Embedded in the login token and passed to RegisterActivity. It is read from the "publicip"
     * preference, which getPublicIp writes asynchronously.
     */
    var pubIP:String = ""
    /**
     * This field and the three below it stay empty strings until a loadLogo response arrives. An
     * empty apiVersion never equals appVersion, so while connected the buttons go through loadLogo
     * rather than straight on.
     */
    var httpUri:String = ""
    var newtab: String = ""
    var apiVersion: String = ""
    var androidlink: String = ""
    var appVersion: String = ""
    /**
     * Created on first use, when the activity already has a context, and shared by the app-info,
     * public-IP and login requests.
     */
    val queue by lazy { Volley.newRequestQueue(this) }

    /**
     * Hides the keyboard for the focused view, if there is one. It then sets the window's input
     * mode so the keyboard stays hidden; with no focused view, only the mode changes.
     */
    private fun hideKeyboard() {
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // hideStatusBar calls requestWindowFeature, which Android accepts only before content is
        // added, so it must stay ahead of setContentView.
        hideStatusBar()
        setFullScreen()
        setContentView(R.layout.activity_login)

        var cd = ConnectionDetector()

        // Reads the activity-private store. Missing username and password read as empty strings,
        // so both fields start blank on first run.
        val pref = getPreferences(Context.MODE_PRIVATE) ?: return
        val name = pref.getString("username", "")
        val pwd = pref.getString("password", "")
        findViewById<EditText>(R.id.txtusername).setText(name.toString())
        findViewById<EditText>(R.id.txtpwd).setText(pwd.toString())

        // Tapping the background dismisses the keyboard and re-applies the immersive flags.
        findViewById<LinearLayout>(R.id.linear_login).setOnClickListener {
            hideKeyboard()
            setFullScreen()
        }

        // The extra "hello" with value "99" wipes the saved credentials. This happens after the
        // fields were already filled above, so they still show the old values on this screen.
        if (intent.getStringExtra("hello") == "99") {
            this.clearPreferences()
        }

        // When connected, a pending iCount first forces a type 3 refresh. A version mismatch hands
        // off to loadLogo type 2, which shows the install dialog or opens RegisterActivity. A
        // match opens RegisterActivity directly. When offline, it marks iCount and opens
        // RegisterActivity with whatever the fields hold.
        findViewById<Button>(R.id.btnRegister).setOnClickListener{
            val intent = Intent(this, RegisterActivity::class.java)
            intent.putExtra("pubIP", pubIP)
            intent.putExtra("httpUri", httpUri)
            intent.putExtra("newtab", newtab)

            if (cd.isConnected(this)) {
                if (iCount == 1) {
                    loadLogo(this, "", "",3)
                    iCount = 0
                } else if (appVersion.trim() != apiVersion.trim()) {
                    loadLogo(this, "", "",2)
                } else {
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            } else {
                iCount = 1
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }

        }

        // The progress bar is shown on every click and hidden two seconds later, whatever the
        // outcome.
        findViewById<View>(R.id.btnLoginProgress).setOnClickListener {
            val pBar:ProgressBar = findViewById(R.id.proCircular)
            pBar.visibility = View.VISIBLE
            // Pre-increment: a first click gives 1 and proceeds. A second click while the first is
            // pending gives 2 and only schedules a reset. After login() is called the counter is
            // left at 1 here, and loginRequest or alertDialog clears it.
            if(++countClick == 1) {
                val username: String = findViewById<EditText>(R.id.txtusername).text.toString()
                val password: String = findViewById<EditText>(R.id.txtpwd).text.toString()
                if (cd.isConnected(this)) {
                    if (iCount == 1) {
                        loadLogo(this, "", "",3)
                        iCount = 0
                        countClick = 0
                    } else if (appVersion.trim() != apiVersion.trim()) {
                        // Type 1 makes loadLogo go on to login with these values once the
                        // refreshed versions match.
                        loadLogo(this, username, password,1)
                        countClick = 0
                    } else {
                        login(username,password)
                    }
                } else {
                    // login() finds no connection and shows message "1", so this path always ends
                    // in a dialog.
                    iCount = 1
                    login(username,password)
                    countClick = 0
                }
                setFullScreen()
            } else {
                Handler().postDelayed({
                    countClick = 0
                }, 2000)
            }

            Handler().postDelayed({
                pBar.visibility = View.GONE

            }, 2000)
        }

        // The !! throws a NullPointerException if getLanguage returns null; attachBaseContext
        // already depends on the same value.
        val lang = myPreference.getLanguage()!!
        changeLanguageRealtime(lang)

        // Each flag passes a code that changeLanguageRealtime matches in its when block to dim the
        // chosen flag.
        findViewById<ImageView>(R.id.ivFlagId).setOnClickListener({
            changeLanguageRealtime("in")
        })

        findViewById<ImageView>(R.id.ivFlagEn).setOnClickListener({
            changeLanguageRealtime("en")
        })

        findViewById<ImageView>(R.id.ivFlagTh).setOnClickListener({
            changeLanguageRealtime("th")
        })

        findViewById<ImageView>(R.id.ivFlagCn).setOnClickListener({
            changeLanguageRealtime("cn")
        })

        findViewById<ImageView>(R.id.ivFlagHk).setOnClickListener({
            changeLanguageRealtime("hk")
        })

        findViewById<ImageView>(R.id.ivFlagKh).setOnClickListener({
            changeLanguageRealtime("kh")
        })

        findViewById<ImageView>(R.id.ivFlagKr).setOnClickListener({
            changeLanguageRealtime("kr")
        })

        findViewById<ImageView>(R.id.ivFlagVn).setOnClickListener({
            changeLanguageRealtime("vn")
        })

        findViewById<ImageView>(R.id.ivFlagMa).setOnClickListener({
            changeLanguageRealtime("ma")
        })

        // The startup refresh uses type 3, so it only stores the version, link, tabs and domain
        // and never opens a dialog or another screen.
        if (cd.isConnected(this)) {
            loadLogo(this, "", "",3)
            getPublicIp()
        } else {
            iCount = 1
        }

        // Reads an IP cached by an earlier getPublicIp call. The request started just above writes
        // asynchronously, so on first run the default comes back and a second read, with a
        // different default, is scheduled three seconds later.
        val pip = pref.getString("publicip", "127.0.0.1")
        pubIP = pip.toString()
        if (pubIP == "127.0.0.1") {
            Handler().postDelayed({
                val pip = pref.getString("publicip", "203.0.113.38")
                pubIP = pip.toString()
            }, 3000)
        }

        // Compared after trimming with the server's android_version: "1.0.3" against "1.0.3 "
        // counts as a match.
        appVersion = "1.0.3"
        findViewById<TextView>(R.id.tvVersion).text = "v"+appVersion
    }

    /**
     * On a response with code "1", it stores the version, download link, new-tab list and domain.
     * types selects the follow-up. With 3, it only stores the fields. With 1 or any other value, a
     * version mismatch shows the install dialog. Otherwise, 1 goes on to login and any other value
     * opens RegisterActivity.
     */
    private fun loadLogo(context: Context, username: String, password: String, types: Int) {
        val url = "https://api.portal.example/index.php?page=app_info"

        val listener = Response.Listener<String> { response ->
            if (response != null) {
                val gson = Gson()
                // Gson reads only the top-level code. The same text is then parsed again with
                // org.json, whose getString and getJSONObject throw JSONException when a key is
                // missing.
                val myjson = gson.fromJson(response, UserEntity.DomainInfo::class.java)
                if (myjson.code == "1") {
                    val data = JSONObject(response).getJSONObject("data")
                    apiVersion = data.getString("android_version")
                    androidlink = data.getString("android_link")

                    // Joins the array with "##": ["a","b","c"] becomes "a##b##c". An empty array
                    // skips the loop and leaves the previous newtab unchanged.
                    val arrnewtab = data.getJSONArray("new_tab")
                    val length = arrnewtab.length()
                    for (i: Int in 0.until(length)) {
                        if (i == 0) {
                            newtab = arrnewtab[i].toString()
                        } else {
                            newtab += "##" + arrnewtab[i].toString()
                        }
                    }

                    httpUri = data.getString("domain")

                    // Any type other than 3 is a user action waiting on this response, so the
                    // version check and the follow-up happen here rather than in the click
                    // handler.
                    if (types != 3) {
                        if (appVersion.trim() != apiVersion.trim()) {
                            alertInstall(androidlink)
                        } else if (types == 1) {
                            login(username, password)
                        } else {
                            startActivity(Intent(this, RegisterActivity::class.java).putExtra("pubIP", pubIP).putExtra("httpUri", httpUri).putExtra("newtab", newtab))
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        }
                    }
                }
            }
        }
        // Failures are only logged. The stored fields keep their earlier values, and the pending
        // button press produces nothing beyond the progress bar.
        val errorListener = Response.ErrorListener { error ->
            Log.d("888",error.message.toString())
        }

        val postRequest = LoadLogoRequest(url, listener, errorListener
        )
        queue.add(postRequest)
    }

    /**
     * Shows a 700×600 pixel dialog that a touch outside does not close. Install opens url with
     * ACTION_VIEW and leaves the dialog open; Close dismisses it.
     */
    private fun alertInstall(url: String) {
        val mDView = LayoutInflater.from(this).inflate(R.layout.alert_install, null)
        val mBuilder = AlertDialog.Builder(this)
            .setView(mDView)
        val mAlertDialog = mBuilder.show()
        mAlertDialog.window!!.setLayout(700, 600)
        mAlertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        mDView.findViewById<Button>(R.id.btnInstall).setText("Install")
        mDView.findViewById<Button>(R.id.btnCloseInstall).setOnClickListener{
            mAlertDialog.dismiss()
        }

        mDView.findViewById<Button>(R.id.btnInstall).setOnClickListener{

            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
        mAlertDialog.setCanceledOnTouchOutside(false)
    }

    /**
     * Localizes four labels through a context wrapped for lang, without recreating the activity,
     * and stores lang for later launches. It then dims the chosen flag to half alpha and sets the
     * other eight to full. A code not listed in the when leaves every flag as it was.
     */
    private fun changeLanguageRealtime(lang: String) {
        var context: ContextWrapper = WrapperLanguage.wrap(this, lang)
        var resour: Resources = context.resources

        findViewById<Button>(R.id.btnRegister).setText(resour.getString(R.string.Register))
        findViewById<View>(R.id.btnLoginProgress).findViewById<TextView>(R.id.tvProgressbar).setText(resour.getString(R.string.Login))
        findViewById<EditText>(R.id.txtusername).hint = resour.getString(R.string.Username)
        findViewById<EditText>(R.id.txtpwd).hint = resour.getString(R.string.Password)
        myPreference.setLanguage(lang)

        when (lang) {
            "en" -> {
                findViewById<ImageView>(R.id.ivFlagMa).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagKr).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagVn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagEn).setAlpha(0.5F)
                findViewById<ImageView>(R.id.ivFlagId).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagTh).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagCn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagHk).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagKh).setAlpha(1F)
            }
            "th" -> {
                findViewById<ImageView>(R.id.ivFlagMa).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagKr).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagVn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagEn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagId).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagTh).setAlpha(0.5F)
                findViewById<ImageView>(R.id.ivFlagCn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagHk).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagKh).setAlpha(1F)
            }
            "cn" -> {
                findViewById<ImageView>(R.id.ivFlagMa).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagKr).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagVn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagEn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagId).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagTh).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagCn).setAlpha(0.5F)
                findViewById<ImageView>(R.id.ivFlagHk).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagKh).setAlpha(1F)
            }
            "hk" -> {
                findViewById<ImageView>(R.id.ivFlagMa).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagKr).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagVn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagEn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagId).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagTh).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagCn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagHk).setAlpha(0.5F)
                findViewById<ImageView>(R.id.ivFlagKh).setAlpha(1F)
            }
            "kh" -> {
                findViewById<ImageView>(R.id.ivFlagMa).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagKr).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagVn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagEn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagId).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagTh).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagCn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagHk).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagKh).setAlpha(0.5F)
            }
            "kr" -> {
                findViewById<ImageView>(R.id.ivFlagMa).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagKr).setAlpha(0.5F)
                findViewById<ImageView>(R.id.ivFlagVn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagEn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagId).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagTh).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagCn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagHk).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagKh).setAlpha(1F)
            }
            "vn" -> {
                findViewById<ImageView>(R.id.ivFlagMa).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagKr).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagVn).setAlpha(0.5F)
                findViewById<ImageView>(R.id.ivFlagEn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagId).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagTh).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagCn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagHk).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagKh).setAlpha(1F)
            }
            "ma" -> {
                findViewById<ImageView>(R.id.ivFlagMa).setAlpha(0.5F)
                findViewById<ImageView>(R.id.ivFlagKr).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagVn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagEn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagId).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagTh).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagCn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagHk).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagKh).setAlpha(1F)
            }
            "in" -> {
                findViewById<ImageView>(R.id.ivFlagMa).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagKr).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagVn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagEn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagId).setAlpha(0.5F)
                findViewById<ImageView>(R.id.ivFlagTh).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagCn).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagHk).setAlpha(1F)
                findViewById<ImageView>(R.id.ivFlagKh).setAlpha(1F)
            }
        }
    }

    /**
     * This is the first point where myPreference is assigned. Wrapping newBase makes the
     * activity's own resources use the saved language from the start.
     */
    override fun attachBaseContext(newBase: Context) {
        myPreference = MyPreference(newBase)
        val lang = myPreference.getLanguage()!!
        val context: ContextWrapper = WrapperLanguage.wrap(newBase, lang)
        super.attachBaseContext(context);
    }

    /**
     * Asks ipify for the public address and caches the response's "ip" field under "publicip".
     * This callback does not set pubIP; the value reaches pubIP only when onCreate reads the
     * preference.
     */
    private fun getPublicIp() {
        val url = "https://api.ipify.org?format=json"

        val postRequest = JsonObjectRequest(
            Request.Method.GET,url,null,
            Response.Listener { response ->
                val pref =  getPreferences(Context.MODE_PRIVATE) ?: return@Listener

                with (pref.edit()) {
                    putString("publicip", response.get("ip").toString())
                    apply()
                }
            },
            Response.ErrorListener { err ->
                Log.d("888",err.message.toString())
            }
        )
        queue.add(postRequest)
    }

    /**
     * A connection is checked before any request is made. The call is rejected locally only when
     * both fields are empty, so a single blank field is still sent to the server.
     */
    fun login(username: String, password: String) {
        var cd = ConnectionDetector()

        if (cd.isConnected(this)) {
            if (username.count() == 0 && password.count() == 0) {
                showMessage("3")
            } else {
                loginRequest(this, username, password)
            }
        } else {
            showMessage("1")
        }

    }

    /**
     * Maps a code to a localized title and text. "0" covers network errors, "1" no connection and
     * "3" both fields blank, while the negative codes arrive in the login response. Any other
     * code, including an unexpected server value, falls through to fixed English text.
     */
    fun showMessage(msg:String){
        var context: ContextWrapper = WrapperLanguage.wrap(this, myPreference.getLanguage()!!)
        var resour: Resources = context.resources
        var strCancel = resour.getString(R.string.Cancel)

        when(msg){
            "0" ->{
                var strTitle = resour.getString(R.string.Incorrect)
                var strContent = resour.getString(R.string.Failed_to_Login)
                alertDialog(strTitle, strContent, strCancel)
            }
            "1" ->{
                var strTitle = resour.getString(R.string.No_internet_connection)
                var strContent = resour.getString(R.string.Please_turn_on_your_internet)
                alertDialog(strTitle, strContent, strCancel)
            }
            "2" -> {
                var strTitle = resour.getString(R.string.Incorrect)
                var strContent = resour.getString(R.string.Please_input_again)
                alertDialog(strTitle, strContent, strCancel)

            }
            "3" -> {
                var strTitle = resour.getString(R.string.Data_empty)
                var strContent = resour.getString(R.string.Please_input_your_data)
                alertDialog(strTitle, strContent, strCancel)
            }
            "-1" -> {
                var strTitle = resour.getString(R.string.Incorrect)
                var strContent = resour.getString(R.string.Username_or_password_malformed_input)
                alertDialog(strTitle, strContent, strCancel)
            }
            "-2" -> {
                var strTitle = resour.getString(R.string.Incorrect)
                var strContent = resour.getString(R.string.Username_and_password_not_match)
                alertDialog(strTitle, strContent, strCancel)
            }
            "-3" -> {
                var strTitle = resour.getString(R.string.Incorrect)
                var strContent = resour.getString(R.string.Empty_some_data_requirement)
                alertDialog(strTitle, strContent, strCancel)
            }
            "-4" -> {
                var strTitle = resour.getString(R.string.Please_waiting)
                var strContent = resour.getString(R.string.Loginmany)
                alertDialog(strTitle, strContent, strCancel)
            }
            "-5" ->{
                var strTitle = resour.getString(R.string.Incorrect)
                var strContent = resour.getString(R.string.Captcha_not_match)
                alertDialog(strTitle, strContent, strCancel)
            }
            "-22" ->{
                var strTitle = resour.getString(R.string.Incorrect)
                var strContent = resour.getString(R.string.User_suspended)
                alertDialog(strTitle, strContent, strCancel)
            }
            else ->{
                alertDialog("Defualt!", "Defualt", strCancel)
            }
        }
    }

    /**
     * Builds a 700×600 pixel dialog with a transparent background. The Cancel button and a cancel
     * by Back both re-apply immersive mode; the close button only dismisses.
     */
    private fun alertDialog(title: String, msg: String, strCancel: String) {
        val mDView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_internet, null)
        val mBuilder = AlertDialog.Builder(this)
            .setView(mDView)
        val mAlertDialog = mBuilder.show()
        mAlertDialog.window!!.setLayout(700, 600)
        mAlertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        mDView.findViewById<TextView>(R.id.tvTitle).setText(title)
        mDView.findViewById<TextView>(R.id.tvContent).setText(msg)
        mDView.findViewById<Button>(R.id.btnCancel).setText(strCancel)
        mDView.findViewById<Button>(R.id.btnCloseInternet).setOnClickListener{
            mAlertDialog.dismiss()
        }

        mDView.findViewById<Button>(R.id.btnCancel).setOnClickListener{
            mAlertDialog.dismiss()
            setFullScreen()
        }

        mAlertDialog.setOnCancelListener {
            setFullScreen()
        }
        // Clearing countClick here means every message re-enables the login button at once,
        // without waiting for the two-second reset.
        countClick = 0
    }

    /**
     * Does not call super, so Back never leaves this screen; it only re-applies immersive mode.
     */
    override fun onBackPressed() {
        setFullScreen()
    }

    /**
     * Writes empty strings rather than removing the keys, so onCreate reads "" either way.
     */
    private fun clearPreferences() {
        val pref =  getPreferences(Context.MODE_PRIVATE) ?: return
        with (pref.edit()) {
            putString("username", "")
            putString("password", "")
            apply()
        }
    }

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Encrypts the UTF-8 bytes of message as one RSA block. The result is encoded with
     * Base64.DEFAULT, which wraps its output with newline characters.
     */
    fun encrypt(message: String, key: String): String {
        val publicKey = toPublickey(key)
        val cipher = Cipher.getInstance(CRYPTO_TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        val mainTextByte = message.toByteArray(StandardCharsets.UTF_8)
        val mainTextByteEncripted = cipher.doFinal(mainTextByte)
        return Base64.encodeToString(mainTextByteEncripted, Base64.DEFAULT)
    }

    /**
     * Expects Base64 of an X.509 SubjectPublicKeyInfo encoding. Other encodings fail in
     * generatePublic with InvalidKeySpecException.
     */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun toPublickey(key:String) : PublicKey {

        val keyBytes = Base64.decode(key, Base64.DEFAULT)
        val spec = X509EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance(CRYPTO_METHOD)
        return keyFactory.generatePublic(spec)
    }

    /**
     * On code "1", it saves the credentials, builds and encrypts the token, then opens
     * MainActivity and finishes this activity so Back cannot return here. Any other code goes to
     * showMessage.
     */
    private fun loginRequest(context: Context, username: String, password: String) {
        val LoginURL = "https://api.portal.example/index.php?page=login_submitter"

        val listener = Response.Listener<String> { response ->
            if (response != null) {
                val gson = Gson()
                val myjson = gson.fromJson(response, UserEntity.MineUserInfo::class.java)
                val code = myjson.code
                if (code == "1") {
                    val gApp = GlobalVariable()
                    val webids = gApp.gweb_id
                    val froms = gApp.fromWhere
                    val mysess = myjson.data.session_id
                    val userids = myjson.data.user_id
                    // Saved before encryption is attempted, so these credentials are kept even if
                    // building the token fails below.
                    savePreferences(username, password)

                    // The order is web id, username, password, pubIP, fromWhere, session id, user
                    // id, with "**" between each pair; reading it back means splitting on "**" in
                    // that same order.
                    var plainText = webids + "**" + username + "**" + password + "**" + pubIP + "**" + froms + "**" + mysess + "**" + userids
                    try {
                        var token: String = encrypt(plainText, gApp.pubKey)
                        // Maps the Base64 characters '+', '/' and '=' to '.', '_' and '-'.
                        // Decoding the token means reversing this mapping first.
                        token = token.replace("+", ".")
                        token = token.replace("/", "_")
                        token = token.replace("=", "-")

                        var intent = Intent(this, MainActivity::class.java)
                        intent.putExtra("userid", userids)
                        intent.putExtra("sessid", mysess)
                        intent.putExtra("keys", token)
                        intent.putExtra("httpUri", httpUri)
                        intent.putExtra("newtab", newtab)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        countClick = 0
                    } catch (err: java.lang.Exception) {
                        Log.d("888key",err.message.toString())
                    }
                } else {
                    showMessage(code)
                }
            }
        }

        // Shows message "0", and through alertDialog this also clears countClick.
        val errorListener = Response.ErrorListener { error ->
            Log.d("888",error.message.toString())
            showMessage("0")
        }
        val postRequest = LoginPostRequest(
            LoginURL, this,
            username,
            password,
            listener, errorListener
        )
        queue.add(postRequest)

    }

    /**
     * Called by loginRequest after a code "1" response, so the fields filled in onCreate hold the
     * last credentials the server accepted.
     */
    fun savePreferences(username: String, password: String) {
        val pref =  getPreferences(Context.MODE_PRIVATE) ?: return
        with (pref.edit()) {
            putString("username", username)
            putString("password", password)
            apply()
        }
    }

    /**
     * Sticky immersive mode: a swipe shows the bars briefly and they hide again on their own. The
     * flags are re-applied after background taps, dialogs and Back.
     */
    private fun setFullScreen(){
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }
    /**
     * Must run before setContentView, because requestWindowFeature fails once content is set. This
     * is why onCreate calls it first.
     */
    private fun hideStatusBar(){
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)

    }

}
