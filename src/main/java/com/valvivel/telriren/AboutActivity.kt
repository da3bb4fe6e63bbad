package com.valvivel.telriren

import android.os.Bundle
import android.widget.TextView
import androidx.activity.ComponentActivity

/**
 * The About screen: the app's name and what it is.
 */
class AboutActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            fitsSystemWindows = true
            setPadding(48, 48, 48, 48)
            setText(R.string.about_text)
        })
    }
}
