/*
 * Callback reporting that a dragged row moved from one position to another.
 */
package co.uk.zalvolia.fastdeliveryroute.dragdrop;

public interface DropListener {
	void onDrop(int from, int to);
}
