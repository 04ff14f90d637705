/*
 * Carries one destination's marker hash code, address, name, notes, stop minutes and four flags
 * between components as a Parcelable. writeToParcel and the Parcel constructor must keep the same
 * field order, and CREATOR rebuilds instances through that constructor. Booleans travel as ints,
 * with 1 for true and 0 for false.
 */
package co.uk.zalvolia.fastdeliveryroute.editdestination;

import android.os.Parcel;
import android.os.Parcelable;

public class EditDestinationData implements Parcelable {

	private int markerHashCode;
	private String address;
	private String name;
	private String notes;
	private int stopMins;
	private boolean isPickup;
	private boolean isVisible;
	private boolean isDone;
	private boolean isFavorite;

	/**
	 * Required by the Parcelable contract for unparcelling; it delegates to the Parcel
	 * constructor.
	 */
	public static Parcelable.Creator<EditDestinationData> CREATOR = new Parcelable.Creator<EditDestinationData>() {
		@Override
		public EditDestinationData createFromParcel(Parcel parcel) {
			return new EditDestinationData(parcel);
		}

		@Override
		public EditDestinationData[] newArray(int size) {
			return new EditDestinationData[size];
		}
	};

	public EditDestinationData(int markerHashCode, String address, String name, String notes, int stopMins,
                               boolean isPickup, boolean isVisible, boolean isDone, boolean isFavorite) {
		this.markerHashCode = markerHashCode;
		this.address = address;
		this.name = name;
		this.notes = notes;
		this.stopMins = stopMins;
		this.isPickup = isPickup;
		this.isVisible = isVisible;
		this.isDone = isDone;
		this.isFavorite = isFavorite;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing either order shifts
	 * every later field.
	 */
	public EditDestinationData(Parcel parcel) {
		this.markerHashCode = parcel.readInt();
		this.address = parcel.readString();
		this.name = parcel.readString();
		this.notes = parcel.readString();
		this.stopMins = parcel.readInt();
		// Any value other than 1 reads as false.
		this.isPickup = (parcel.readInt() == 1);
        this.isVisible = (parcel.readInt() == 1);
        this.isDone = (parcel.readInt() == 1);
        this.isFavorite = (parcel.readInt() == 1);
	}

	public int getMarkerHashCode() {
		return markerHashCode;
	}

	public void setMarkerHashCode(int markerHashCode) {
		this.markerHashCode = markerHashCode;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public int getStopMins() {
		return stopMins;
	}

	public void setStopMins(int stopMins) {
		this.stopMins = stopMins;
	}

	public boolean getIsPickup() {
		return this.isPickup;
	}

	public void setIsPickup(boolean pickup) {
		this.isPickup = pickup;
	}

	public boolean getIsVisible() { return this.isVisible; }

	public void setIsVisible(boolean visible) {
		this.isVisible = visible;
	}

	public boolean getIsDone() { return this.isDone; }

	public void setIsDone(boolean done) {
		this.isDone = done;
	}

	public boolean getIsFavorite() {
		return isFavorite;
	}

	public void setIsFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	@Override
	public String toString() {
		// Only the address and name appear; notes, minutes and flags are left out.
		return "[Address=" + this.address + ", Name=" + this.name + "]";
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(markerHashCode);
		parcel.writeString(this.address);
		parcel.writeString(this.name);
		parcel.writeString(this.notes);
		parcel.writeInt(this.stopMins);
		parcel.writeInt(this.isPickup? 1: 0);
        parcel.writeInt(this.isVisible? 1: 0);
        parcel.writeInt(this.isDone? 1: 0);
		parcel.writeInt(this.isFavorite? 1: 0);
    }
}
