/*
 * Wraps a list of RouteInfo segments together with total distance and duration strings, so that a
 * whole route travels as one Parcelable, as ShowRouteInfoActivity receives it. The two totals are
 * written first, then the list as a typed list that is rebuilt through RouteInfo.CREATOR.
 */
package co.uk.zalvolia.fastdeliveryroute.routesummary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class RouteInfoList implements Parcelable
{

	/**
	 * Package-visible and returned directly by getRouteInfoList, so callers edit this same list.
	 */
	ArrayList<RouteInfo> _list = new ArrayList<RouteInfo>();
	private String totalDistance;
	private String totalDuration;

	/**
	 * Reads the totals before the list, matching writeToParcel; readTypedList fills the
	 * initialised empty list.
	 */
	public RouteInfoList(Parcel in)
	{
		totalDistance = in.readString();
		totalDuration = in.readString();
		in.readTypedList(_list, RouteInfo.CREATOR);
	}

	public RouteInfoList(ArrayList<RouteInfo> routeInfoList)
	{
		// Keeps the given list object itself; the totals stay null until their setters run.
		this._list = routeInfoList;
	}

	public RouteInfoList()
	{
		this(new ArrayList<RouteInfo>());
	}

	public final ArrayList<RouteInfo> getRouteInfoList()
	{
		return _list;
	}

	public final String getTotalDistance()
	{
		return totalDistance;
	}

	public final void setTotalDistance(String totalDistance)
	{
		this.totalDistance = totalDistance;
	}

	public final String getTotalDuration()
	{
		return totalDuration;
	}

	public final void setTotalDuration(String totalDuration)
	{
		this.totalDuration = totalDuration;
	}

	public final boolean add(RouteInfo ri)
	{
		return _list.add(ri);
	}

	public final void clear()
	{
		_list.clear();
	}

	public final int size()
	{
		return _list.size();
	}

	public final RouteInfo get(int elem)
	{
		return _list.get(elem);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(totalDistance);
		dest.writeString(totalDuration);
		dest.writeTypedList(_list);
	}

	public static Parcelable.Creator<RouteInfoList> CREATOR = new Parcelable.Creator<RouteInfoList>()
	{
		@Override
		public RouteInfoList createFromParcel(Parcel in)
		{
			return new RouteInfoList(in);
		}

		@Override
		public RouteInfoList[] newArray(int size)
		{
			return new RouteInfoList[size];
		}
	};

}
