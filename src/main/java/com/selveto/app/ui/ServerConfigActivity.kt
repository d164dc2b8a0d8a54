/*
 * Activity that closes itself at once: onCreate calls finish without setting any content.
 */
package com.selveto.app.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class ServerConfigActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
