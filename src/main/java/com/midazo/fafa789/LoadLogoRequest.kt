/*
 * Fetches a URL with GET and passes the body as a string to the given listeners.
 */
package com.midazo.fafa789

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class LoadLogoRequest(
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(Method.GET, url, listener, errorListener)
