/*
 * Sends a username and password as a Volley POST request and returns the response body as a
 * string.
 */
package com.midazo.fafa789

import android.content.Context
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class LoginPostRequest(
    url: String,
    context: Context,
    private val username: String,
    private val password: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(Method.POST, url, listener, errorListener) {

    /**
     * Volley form-encodes this map into the POST body, so the server receives the two fields
     * username and password.
     */
    override fun getParams(): Map<String, String> {
        return mapOf("username" to username, "password" to password)
    }
}
