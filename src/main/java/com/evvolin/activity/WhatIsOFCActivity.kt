/*
 * Fetches an HTML description through InfoApi and shows it in a WebView under a title bar where
 * only the back button is visible. onCreate creates the shared handler, sets the layout, checks
 * the network, binds the views and starts a background thread. That thread parses the JSON reply
 * into an ApiResponse and posts it to the handler. The handler calls handleResult on the main
 * thread if the activity still exists. The handler lives in the companion object so the thread can
 * reach it, and each onCreate replaces it.
 */
package com.evvolin.activity

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.evvolin.R
import com.evvolin.api.InfoApi
import com.evvolin.base.BaseActivity
import com.evvolin.model.ApiResponse
import com.evvolin.util.AppUtils
import com.umeng.analytics.MobclickAgent
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.lang.ref.WeakReference

class WhatIsOFCActivity : BaseActivity() {

    companion object {
        private var whatisofcHandler: WhatisofcHandler? = null
    }

    private var titleLayout: RelativeLayout? = null
    private var titleText: TextView? = null
    private var backButton: ImageButton? = null
    private var homeButton: ImageButton? = null
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before fetchWhatIsOFC starts the thread, which dereferences the handler
        // with !!.
        whatisofcHandler = WhatisofcHandler(this)
        setContentView(R.layout.act_about_evvolin_layout_webview)
        checkNetwork()
        // The view is bound before the fetch so that handleResult finds webView set.
        webView = findViewById(R.id.act_about_evvolin_webview) as WebView?
        initViews()
        fetchWhatIsOFC()
    }

    private fun initViews() {
        titleLayout = findViewById(R.id.title_aboutleqian_webview) as RelativeLayout?
        titleText = titleLayout!!.findViewById(R.id.title_tv) as TextView?
        backButton = titleLayout!!.findViewById(R.id.title_back_iB) as ImageButton?
        homeButton = titleLayout!!.findViewById(R.id.title_home_iB) as ImageButton?
        titleText!!.text = "什么是OFC"
        backButton!!.visibility = View.VISIBLE
        homeButton!!.visibility = View.INVISIBLE
        backButton!!.setOnClickListener { finish() }
    }

    private fun fetchWhatIsOFC() {
        // Loads the OFC description off the main thread and hands the result to the handler
        Thread {
            try {
                val obj = JSONObject(InfoApi.fetchOfcDesc())
                Log.e("ofc", "" + obj.toString())
                val message = Message()
                // A result_code of 0 stores result_object as the data; any other code stores the
                // result_message string instead.
                if (obj.getInt("result_code") == 0) {
                    message.obj = ApiResponse(obj.getInt("result_code"), obj.getJSONObject("result_object"))
                } else {
                    message.obj = ApiResponse(obj.getInt("result_code"), obj.getString("result_message"))
                }
                whatisofcHandler!!.sendMessage(message)
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }.start()
    }

    private fun handleResult(respModel: ApiResponse) {
        // The thread branched on the literal 0, while this compares against AppUtils.STATUS_OK.
        if (respModel.code == AppUtils.STATUS_OK) {
            try {
                val content: String = respModel.data.getString("content")
                // The null base URL means the page has no origin for relative links, and prefixing
                // "" turns the content into a string.
                webView!!.loadDataWithBaseURL(null, "" + content, "text/html", "utf-8", null)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // Success returns here, even when "content" is missing, so handleResponse only sees
            // non-zero codes.
            return
        }
        handleResponse(respModel)
    }

    class WhatisofcHandler(activity: WhatIsOFCActivity) : Handler() {

        /**
         * A weak reference lets the activity be collected after it finishes; a message that
         * arrives afterwards is dropped.
         */
        var activityReference: WeakReference<WhatIsOFCActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity = activityReference.get()
            // The cast holds only because fetchWhatIsOFC is the one sender and always puts an
            // ApiResponse in obj.
            activity?.handleResult(msg.obj as ApiResponse)
        }
    }

    override fun onResume() {
        super.onResume()
        // This pairs with MobclickAgent.onPause so the analytics library sees when the page is in
        // the foreground.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
