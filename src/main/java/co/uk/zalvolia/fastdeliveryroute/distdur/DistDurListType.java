/*
 * Holds the cached distance in metres and duration in seconds for one directed address pair, so A
 * St to B St and B St to A St are separate values. It cannot be changed after it is built.
 */
package co.uk.zalvolia.fastdeliveryroute.distdur;

/**
 * Distance (metres) and duration (seconds) from one address to another.
 */
public final class DistDurListType {
	private final String from;
	private final String to;
	private final int distance;
	private final int duration;

	public DistDurListType(String from, String to, int distance, int duration) {
		this.from = from;
		this.to = to;
		this.distance = distance;
		this.duration = duration;
	}

	public String getFrom() { return from; }
	public String getTo() { return to; }
	public int getDistance() { return distance; }
	public int getDuration() { return duration; }
}
