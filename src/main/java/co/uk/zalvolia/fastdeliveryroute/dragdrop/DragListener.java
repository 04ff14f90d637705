/*
 * Callbacks that a dragging list view uses to report the start, movement and end of a drag to its
 * host.
 */
package co.uk.zalvolia.fastdeliveryroute.dragdrop;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
	void onDrag(int x, int y, ListView listView);
	void onStartDrag(View itemView);
	void onStopDrag(View itemView);
}
