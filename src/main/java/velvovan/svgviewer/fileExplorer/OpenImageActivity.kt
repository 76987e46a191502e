/*
 * Displays one image full screen with pinch zoom. Glide loads the calling intent's data Uri into a
 * PhotoView, and the toolbar's arrow closes the screen.
 */
package velvovan.svgviewer.fileExplorer

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import velvovan.svgviewer.R

import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView

/**
 * Shows the image in the data of the calling intent, zoomable, under a toolbar with back.
 */
class OpenImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.open_image)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // supportActionBar stays null until the toolbar is set here. After this, the toolbar's
        // arrow is reported as android.R.id.home.
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left)
        }

        // Glide.with(this) ties the load to this activity's lifecycle. A null or unreadable Uri
        // shows broken_doc.
        Glide.with(this)
            .load(intent.data)
            .error(R.drawable.broken_doc)
            .into(findViewById<PhotoView>(R.id.image_view))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // finish() returns to whatever started this screen instead of navigating to a parent.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
