/*
 * Tracks whether a fixed time delta has passed since a marked wall-clock time; the mark starts at
 * construction and can be reset to now or to a given time.
 */
package proxy.util.assets;

public class Expirable
{
	private long lMarkTime;
	private final long lExpirationTimeDelta;

	public Expirable(long lExpirationTime)
	{
		lExpirationTimeDelta=lExpirationTime;
		setMark();
	}

	public void setMark()
	{
		lMarkTime = System.currentTimeMillis();
	}

	public void setMark(long lMarkThisTime)
	{
		lMarkTime = lMarkThisTime;
	}

	public long getRootTime()
	{
		return System.currentTimeMillis();
	}

	public boolean isExpired()
	{
		// Strictly greater, so with a delta of 50 an age of exactly 50 ms is not yet expired.
		return (getRootTime() - lMarkTime)>lExpirationTimeDelta;
	}

	static public boolean isExpired(long lCurrentTimeF,long lMarkTimeF,long lExpirationTimeD)
	{
		return (lCurrentTimeF - lMarkTimeF)>lExpirationTimeD;
	}
}
