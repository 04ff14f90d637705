package co.uk.zalvolia.fastdeliveryroute.classes;

/**
 * A stop's marker. The map itself is not drawn here; the marker's id is the stop's number on the
 * route.
 */
public final class MapMarker {
	private final int markerID;

	public MapMarker(int markerID) {
		this.markerID = markerID;
	}

	public int getMarkerID() {
		return markerID;
	}
}
