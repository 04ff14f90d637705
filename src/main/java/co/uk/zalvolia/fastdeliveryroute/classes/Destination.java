package co.uk.zalvolia.fastdeliveryroute.classes;

import com.google.android.gms.maps.model.LatLng;

/**
 * One stop of a route: its address and coordinates, and what the driver does there. A place found
 * by Places autocomplete keeps its place id until its coordinates are known.
 */
public final class Destination {
	private String address;
	private LatLng latlng;
	private boolean isEstablishment;
	private boolean isPickup = false;
	private boolean isDone = false;
	private boolean isVisible = true;
	private int stopMinutes = 0;
	private String name = "";
	private String url = "";
	private String notes = "";
	private String placeID = null;

	public Destination(String address, LatLng latlng, boolean isEstablishment) {
		this.address = address;
		this.latlng = latlng;
		this.isEstablishment = isEstablishment;
	}

	public Destination(String description, String placeID, boolean isEstablishment) {
		this(description, (LatLng) null, isEstablishment);
		this.placeID = placeID;
	}

	public Destination(String address, double lat, double lng, boolean isEstablishment, boolean isPickup,
			boolean isDone, boolean isVisible, String name, String url, String notes) {
		this(address, new LatLng(lat, lng), isEstablishment);
		this.isPickup = isPickup;
		this.isDone = isDone;
		this.isVisible = isVisible;
		this.name = name;
		this.url = url;
		this.notes = notes;
	}

	public String getAddress() { return address; }

	public LatLng getLatlng() { return latlng; }

	public double getLat() { return latlng.latitude; }
	public double getLng() { return latlng.longitude; }

	/** "lat,lng", the form the web services take, e.g. "51.5,-0.12". */
	public String getLatLngStr() { return latlng.latitude + "," + latlng.longitude; }

	public boolean getIsEstablishment() { return isEstablishment; }

	public boolean getIsPickup() { return isPickup; }
	public void setIsPickup(boolean isPickup) { this.isPickup = isPickup; }

	public boolean getIsDone() { return isDone; }
	public void setIsDone(boolean isDone) { this.isDone = isDone; }

	public boolean getIsVisible() { return isVisible; }
	public void setIsVisible(boolean isVisible) { this.isVisible = isVisible; }

	public int getStopMinutes() { return stopMinutes; }
	public void setStopMinutes(int stopMinutes) { this.stopMinutes = stopMinutes; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getNotes() { return notes; }
	public void setNotes(String notes) { this.notes = notes; }

	public String getPlaceID() { return placeID; }
	public void setPlaceID(String placeID) { this.placeID = placeID; }

	/** How a Directions request names this stop: "place_id:<id>" when it has a place id, else its address. */
	public String getDestinationStringPlace() {
		return (placeID != null && !placeID.equals("")) ? "place_id:" + placeID : address;
	}
}
