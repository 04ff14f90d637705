/*
 * Shows a route summary. onCreate takes a RouteInfoList and several header strings from the
 * launching intent's extras, lists each segment in an expandable list, and fills the header fields
 * and totals. A long press on any row records that row's group index with the application through
 * setNavigateHereID and closes the screen. An ad banner is set up on every resume and is paused,
 * resumed and destroyed with the activity, unless the listed flavors or the no-ads flag from the
 * extras hide it.
 */
package co.uk.zalvolia.fastdeliveryroute.routesummary;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import co.uk.zalvolia.fastdeliveryroute.FDRApplication;
import co.uk.zalvolia.fastdeliveryroute.R;
import co.uk.zalvolia.fastdeliveryroute.classes.Constants;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class ShowRouteInfoActivity extends Activity
{
	private RouteInfoList routeInfoList;
	ExpandableListView expListView;
	ShowRouteInfoAdapter listAdapter;
	private AdView adView;
	private boolean mNoAdsUpgrade = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Applies the app's screen mode before content is set; onConfigurationChanged repeats
		// this.
		FDRApplication.setScreenMode(this, this);
		setContentView(R.layout.route_info_listview);
		Bundle bundle = getIntent().getExtras();
		// The launching intent must supply these extras, because the bundle, routeInfoList, base
		// and home are dereferenced below.
		routeInfoList = (RouteInfoList) bundle
		        .getParcelable(Constants.routeInfoList);

		// get the listview
		expListView = (ExpandableListView) findViewById(R.id.custom_list);
		listAdapter = new ShowRouteInfoAdapter(ShowRouteInfoActivity.this, routeInfoList.getRouteInfoList());
		expListView.setAdapter(listAdapter);
		// Read in onCreate, so setupBanner already sees it on the first resume.
		mNoAdsUpgrade = bundle.getBoolean("noAdsUpgrade", false);
		TextView tv = (TextView) findViewById(R.id.base);
		String base = bundle.getString(Constants.routeInfoHeadBase);
		tv.setText(base);
		tv = (TextView) findViewById(R.id.home);
		String home = bundle.getString(Constants.routeInfoHeadHome);
		tv.setText(home);
		tv = (TextView) findViewById(R.id.start_route_at);
		String startRouteAt = bundle.getString(Constants.routeInfoHeadStartRouteAt);
		tv.setText(startRouteAt);
		tv = (TextView) findViewById(R.id.finish_route_at);
		String finishRouteAt = bundle.getString(Constants.routeInfoHeadFinishRouteAt);
		tv.setText(finishRouteAt);
		tv = (TextView) findViewById(R.id.travel_mode);
		String travelMode = bundle.getString(Constants.routeInfoHeadTravelMode);
		tv.setText(travelMode);
		tv = (TextView) findViewById(R.id.optimized);
		String optimized = bundle.getString(Constants.routeInfoHeadOptimized);
		tv.setText(optimized);

		tv = (TextView) findViewById(R.id.distance);
		tv.setText(routeInfoList.getTotalDistance());
		tv = (TextView) findViewById(R.id.duration);
		tv.setText(routeInfoList.getTotalDuration());
		// An empty base or home string hides both the value and its title label.
		if (base.equals(""))
		{
			tv = (TextView) findViewById(R.id.base);
			tv.setVisibility(View.GONE);
			tv = (TextView) findViewById(R.id.base_title);
			tv.setVisibility(View.GONE);
		}
		if (home.equals(""))
		{
			tv = (TextView) findViewById(R.id.home);
			tv.setVisibility(View.GONE);
			tv = (TextView) findViewById(R.id.home_title);
			tv.setVisibility(View.GONE);
		}
		expListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id)
			{
				boolean done = false;
				// The id is decoded as a packed list position. Group and child rows are both
				// accepted, and each yields its group index, so a long press on a child of group 1
				// stores 1.
				if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
				        || ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
				{
					int groupPosition = ExpandableListView.getPackedPositionGroup(id);
					((FDRApplication) getApplicationContext()).setNavigateHereID(groupPosition);
					// Returning true marks the long press as consumed; other packed types return
					// false and leave the press to the list.
					finish();
					done = true;
				}

				return done;
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		FDRApplication.setScreenMode(this, this);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, while the banner view is created only once and then reused.
		setupBanner();
		if (adView != null)
		{
			adView.resume();
		}
	}

	@Override
	protected void onPause()
	{
		// The banner pauses with the activity; onResume resumes it.
		if (adView != null)
		{
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		if (adView != null)
		{
			adView.destroy();
		}
		super.onDestroy();
	}

	private void setupBanner()
	{
		final String flavor = "fdrflavor";
		// These flavors and the no-ads upgrade hide the banner container and skip ad loading.
		if (flavor.equals("fdrplusflavor")
		        || flavor.equals("frpplusflavor") || mNoAdsUpgrade)
		{
			try
			{
				ViewGroup adContainer = (ViewGroup) findViewById(R.id.banner_layout);
				adContainer.setVisibility(View.GONE);
			}
			catch (IllegalStateException e)
			{
			}
			return;
		}

		if (adView == null)
		{
			adView = new AdView(this);
			adView.setAdUnitId(Constants.getAdmobBannerId(this));
			adView.setAdSize(AdSize.BANNER);
		}
		ViewGroup adContainer = (ViewGroup) findViewById(R.id.banner);
		try
		{
			// On later resumes adView already has this parent, so addView throws
			// IllegalStateException; it is ignored, and the banner stays in place.
			adContainer.addView(adView);
		}
		catch (IllegalStateException e)
		{
		}
		// A fresh ad request is built and loaded on each resume.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Start loading the ad.
		adView.loadAd(adRequest);
	}
}
