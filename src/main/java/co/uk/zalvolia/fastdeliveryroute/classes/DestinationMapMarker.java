/*
 * Keeps a stop together with its marker. Both references are final, set once by the constructor
 * and returned as given, with no null checks.
 */
package co.uk.zalvolia.fastdeliveryroute.classes;

/**
 * A destination paired with its map marker.
 */
public final class DestinationMapMarker {
	private final Destination destination;
	private final MapMarker mapMarker;

	public DestinationMapMarker(Destination destination, MapMarker mapMarker) {
		this.destination = destination;
		this.mapMarker = mapMarker;
	}

	public Destination getDestination() {
		return destination;
	}

	public MapMarker getMapMarker() {
		return mapMarker;
	}
}
