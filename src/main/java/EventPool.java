/**
 * Holds one static pool of twenty event slots, with read and write positions and counters.
 * setPoolEnabled builds the slots and calls reset when switched on, or drops them when switched
 * off. Both methods lock pool_lock, and the class cannot be instantiated.
 */
public final class EventPool
{	
	private static final Object pool_lock = new Object();
	private static final Object timer_lock = new Object();

	private static boolean enabled;

	private static int readIndex;
	private static int writeIndex;

	private static EventSlot[] pool;
	private static int poolSize;
	private static int eventCount;

	private static int flags;
	private static byte mode;
	private static long lastTime;

	private static final long startTime = System.currentTimeMillis();

	private EventPool()
	{
	}

	public static boolean setPoolEnabled(boolean on)
	{
		synchronized (pool_lock)
		{
			if (enabled != on)
			{
				// Assigns and tests in one step, so the branch follows the new value of on.
				if (enabled = on)
				{
					pool = new EventSlot[20];

					for (int n = pool.length - 1; n >= 0; --n)
						pool[n] = new EventSlot(null);

					reset();
				}
				else
				{
					pool = null;
					poolSize = 0;
				}
			}
		}

		// Returns true whether or not the state changed.
		return true;
	}

	public static void reset()
	{
		synchronized (pool_lock)
		{
			poolSize = 0;
			writeIndex = 19;
			readIndex = 0;
			eventCount = 0;
			flags = 0;
			mode = 0;
			lastTime = -1L;
		}
	}

}
