/*
 * Holds one route segment between a start and a finish address: text and numeric distance and
 * duration, eta, etd, ata and atd strings, stop minutes, a pickup flag and a list of instructions.
 * It passes between Android components as a Parcelable. A Parcel is read by position, so
 * writeToParcel and the Parcel constructor must handle the fields in exactly the same order; a new
 * field must go in the same place in both.
 */
package co.uk.zalvolia.fastdeliveryroute.routesummary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class RouteInfo implements Parcelable
{
	private String startAddress;
	private String finishAddress;
	private String distanceText;
	private String durationText;
	private String eta;
	private String etd;
	private String ata;
	private String atd;
	private int distance;
	private int durationMins;
	private int stopMins;
	private boolean isPickup;
	/**
	 * Starts as an empty list so that the Parcel constructor has a target for readStringList.
	 */
	private ArrayList<String> instructions = new ArrayList<String>();

	/**
	 * Reads in the order writeToParcel writes: four strings, two ints, eta, stopMins, three
	 * strings, the pickup int, then the instruction list.
	 */
	public RouteInfo(Parcel in)
	{
		startAddress = in.readString();
		finishAddress = in.readString();
		distanceText = in.readString();
		durationText = in.readString();
		distance = in.readInt();
		durationMins = in.readInt();
		eta = in.readString();
		stopMins = in.readInt();
		etd = in.readString();
		ata = in.readString();
		atd = in.readString();
		// Booleans travel as ints: 1 reads as true and any other value as false.
		isPickup = in.readInt() == 1;
		in.readStringList(instructions);
	}

	public RouteInfo(String _startAddress, String _finishAddress, String _distanceText, String _durationText,
	        int _distance, int _durationMins, String _eta, int _stopMins, String _etd, String _ata, String _atd,
	        boolean _isPickup, ArrayList<String> _instructions)
	{
		startAddress = _startAddress;
		finishAddress = _finishAddress;
		distanceText = _distanceText;
		durationText = _durationText;
		distance = _distance;
		durationMins = _durationMins;
		eta = _eta;
		stopMins = _stopMins;
		etd = _etd;
		ata = _ata;
		atd = _atd;
		isPickup = _isPickup;
		// Keeps the caller's list object, so later changes made by either side are shared.
		instructions = _instructions;
	}

	public RouteInfo(String _startAddress, String _finishAddress, String _distanceText, String _durationText,
	        int _distance, int _durationMins, String _eta, int _stopMins, String _etd, String _ata, String _atd,
	        boolean _isPickup)
	{
		// Passes null, so instructions starts null here rather than as the empty list the field
		// initializer gives.
		this(_startAddress, _finishAddress, _distanceText, _durationText, _distance, _durationMins, _eta, _stopMins,
		        _etd, _ata, _atd, _isPickup, null);
	}

	public final String getStartAddress()
	{
		return startAddress;
	}

	public final void setStartAddress(String _start)
	{
		startAddress = _start;
	}

	public final String getFinishAddress()
	{
		return finishAddress;
	}

	public final void setFinishAddress(String _finish)
	{
		this.finishAddress = _finish;
	}

	public final String getDistanceText()
	{
		return distanceText;
	}

	public final void setDistanceText(String _distanceText)
	{
		this.distanceText = _distanceText;
	}

	public final String getDurationText()
	{
		return durationText;
	}

	public final void setDurationText(String _durationText)
	{
		this.durationText = _durationText;
	}

	public final int getDistance()
	{
		return distance;
	}

	public final void setDistance(int _distance)
	{
		this.distance = _distance;
	}

	public final int getDurationMins()
	{
		return durationMins;
	}

	public final void setDurationMins(int _durationMins)
	{
		this.durationMins = _durationMins;
	}

	public final String getEta()
	{
		return eta;
	}

	public final void setEta(String _eta)
	{
		this.eta = _eta;
	}

	public final int getStopMins()
	{
		return stopMins;
	}

	public final void setStopMins(int _stopMins)
	{
		this.stopMins = _stopMins;
	}

	public final String getEtd()
	{
		return etd;
	}

	public final void setEtd(String _etd)
	{
		this.etd = _etd;
	}

	public String getAta()
	{
		return ata;
	}

	public void setAta(String _ata)
	{
		this.ata = _ata;
	}

	public String getAtd()
	{
		return atd;
	}

	public void setAtd(String _atd)
	{
		this.atd = _atd;
	}

	public final boolean isPickup()
	{
		return isPickup;
	}

	public final void setPickup(boolean _isPickup)
	{
		this.isPickup = _isPickup;
	}

	public final ArrayList<String> getInstructions()
	{
		return instructions;
	}

	public final void setInstructions(ArrayList<String> instructions)
	{
		this.instructions = instructions;
	}

	@Override
	public String toString()
	{
		// Only the two addresses appear, for example "[Start Address=A, Finish Address=B]".
		return "[Start Address=" + startAddress + ", Finish Address=" + finishAddress + "]";
	}

	@Override
	public int describeContents()
	{
		// Returning 0 declares that the contents hold no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(startAddress);
		dest.writeString(finishAddress);
		dest.writeString(distanceText);
		dest.writeString(durationText);
		dest.writeInt(distance);
		dest.writeInt(durationMins);
		dest.writeString(eta);
		dest.writeInt(stopMins);
		dest.writeString(etd);
		dest.writeString(ata);
		dest.writeString(atd);
		// Written as 1 or 0 to match the read in the Parcel constructor.
		dest.writeInt(isPickup ? 1 : 0);
		dest.writeStringList(instructions);
	}

	// this is used to regenerate your object. All Parcelables must have a
	// CREATOR that implements these two methods
	public static Parcelable.Creator<RouteInfo> CREATOR = new Parcelable.Creator<RouteInfo>()
	{
		@Override
		public RouteInfo createFromParcel(Parcel in)
		{
			// Rebuilds an object through the Parcel constructor; newArray supplies empty typed
			// arrays when arrays of this type are read.
			return new RouteInfo(in);
		}

		@Override
		public RouteInfo[] newArray(int size)
		{
			return new RouteInfo[size];
		}
	};

}
