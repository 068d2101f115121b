/* Stand-in for ActionBar-PullToRefresh's ViewDelegate (not served by any registry): the one member the app implements. */
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;

public interface ViewDelegate {
    boolean isReadyForPull(View view, float x, float y);
}
