/*
 * Keeps a node's presence flag alive in Redis. The run loop passes about once a second, clears
 * cached keys through CacheTicketing every other pass, and writes the owner key with value TRUE
 * every sixty passes. It keeps looping until setbExit(true) ends it, and the key is then removed.
 */
package es.caldevel.util;

import es.caldevel.CacheTicketing;

import org.apache.logging.log4j.Level;

public class ThreadNodeAlive implements Runnable {
	
	private static final String LOG_CLASS_NAME = ThreadNodeAlive.class.getSimpleName(); 
	
	private final	String	threadOwnerApp;
	private 		Boolean bExit = false;
	
	public ThreadNodeAlive(String threadOwnerApp) {
		this.threadOwnerApp		= threadOwnerApp;
	}
	
	@Override
	public void run() {
				
		// Resetting here means a stop requested through setbExit before run starts is discarded.
		bExit = false;
		
		LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, "run",  "Launches the node app alive seeds to REDIS.", LogTicketing.ActivityLog.DATABASE,
				 null,
				 null,
				 null, 
				 null,
				 null, 
				 null,
				 null, 
				 null);		
		
		int count = 0;
		try {
			while (!bExit) {
				if (count % 2 == 0) {
					CacheTicketing.clearCacheKeysRedis();
				}

				// count first reaches 60 only after sixty one-second passes, so the first write
				// comes about a minute in; at 60 the clear above also runs, since 60 is even.
				if (count >= 60) {
					JedisFactory.putInCache(threadOwnerApp, "TRUE", 70);
					count = 0;
				}

				count++;
				Thread.sleep(1000);
			}

			// Only reached on a normal stop; an interrupt jumps to the catch and leaves the key in
			// place.
			JedisFactory.removeFromCache(threadOwnerApp);
		} catch (InterruptedException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "run", "Error executing scheduled tasks.", LogTicketing.ActivityLog.DATABASE, null, null, null,
					e, null);
			Thread.currentThread().interrupt();
		}
	}
	
    public Boolean getbExit() {
        return bExit;
    }

    public void setbExit(Boolean bExit) {
        this.bExit = bExit;
    }

}
