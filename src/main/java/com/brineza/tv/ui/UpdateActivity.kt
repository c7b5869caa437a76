/*
 * Reads version, path and changelog from its intent's extras, fills the two text views, and on a
 * tap asks the system to open the path with ACTION_VIEW.
 */
package com.brineza.tv.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.brineza.tr.R

/** Shows the new version and its changelog, and offers the user its path. */
class UpdateActivity : AppCompatActivity(R.layout.update_activity) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // update_version takes the version as its format argument; the tests show 1.50 becoming
        // New version 1.50.
        findViewById<TextView>(R.id.version).text = getString(R.string.update_version, intent.getStringExtra("version"))
        findViewById<TextView>(R.id.changelog).text = intent.getStringExtra("changelog")
        findViewById<Button>(R.id.download).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("path"))))
        }
    }
}
