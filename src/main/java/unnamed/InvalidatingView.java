/*
 * Invalidates the view only when current is set and items is non-empty, as canInvalidate always
 * allows it.
 */
package unnamed;

import android.view.View;

public class InvalidatingView extends BaseInvalidator {
	@Override
	public void invalidateView(View v) {
		if ((current != null) && !items.isEmpty() && canInvalidate())
			v.invalidate();
	}

	@Override
	public boolean canInvalidate() {
		return true;
	}


}
