/*
 * Callback that Route invokes after a background geocode stores new home coordinates.
 */
package co.uk.zalvolia.fastdeliveryroute.classes;

public interface RouteHomeGeocodeCompleteListener {
	public void onRouteHomeGeocodeComplete();
}
