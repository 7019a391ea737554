package za.co.alletro.dash;

import android.widget.Filter;

import org.robolectric.annotation.Implements;

/**
 * Filtering as Android does it, the host's part: Robolectric's own Filter shadow runs
 * performFiltering on the calling (main) thread; with this empty shadow in its place the real
 * Filter runs it on its "Filter" worker thread and publishes on the main looper. A test class uses
 * it with @Config(shadows = FilterThread.class).
 */
@Implements(Filter.class)
public class FilterThread {
}
