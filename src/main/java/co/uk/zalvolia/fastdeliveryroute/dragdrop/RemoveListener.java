/*
 * Callback reporting the position of a row that is to be removed.
 */
package co.uk.zalvolia.fastdeliveryroute.dragdrop;

public interface RemoveListener {
	void onRemove(int which);
}
