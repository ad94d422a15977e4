// Stand-in for the Kotlin Android Extensions' synthetic views of layout activity_find_inverters
// (a Kotlin 1 compiler plugin that no longer exists): each property looks its view up by id.
package kotlinx.android.synthetic.main.activity_find_inverters

import android.app.Activity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.brireria.trannergymonitor.R
import com.brireria.trannergymonitor.view.ContentWrappingListView

/**
 * Looks the view up on every access, whereas the plugin's synthetics cached it.
 */
val Activity.mainLayout: FrameLayout get() = findViewById(R.id.mainLayout)
val Activity.loading: ProgressBar get() = findViewById(R.id.loading)
val Activity.foundInvertersList: ContentWrappingListView get() = findViewById(R.id.foundInvertersList)
val Activity.savedInvertersView: LinearLayout get() = findViewById(R.id.savedInvertersView)
val Activity.savedInvertersList: ContentWrappingListView get() = findViewById(R.id.savedInvertersList)
