/*
 * Sets up the servlet: it loads a Log4j configuration from the classpath resource log4j2.xml, sets
 * the JVM crypto policy, loads the configuration singleton and LogTicketing, and then starts a
 * daemon thread that runs a ThreadNodeAlive built from redisServerSeed. The protected static
 * fields are shared by every subclass and instance. They are read here but never set, so their
 * values at init time decide the thread name and the Redis seed. destroy reverses the startup: it
 * flags the worker to exit, interrupts it, joins it, and then releases the Redis resources.
 */
package es.caldevel.util;

import java.io.InputStream;
import java.security.Security;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;

public abstract class BaseServletInit extends HttpServlet {
	
	protected static String loggerName;

    protected static String redisServerSeed;
	
	protected static String threadSeedName;
	
	protected static String appServletName;
	
    /** The dt seed. */
    protected static Thread dtSeed;
    
    /** The dt seed node alive. */
    protected static ThreadNodeAlive dtSeedNodeAlive;
	
	private static final long serialVersionUID = 5445260747642736721L;

	@Override
	public void init(ServletConfig srvCfg) throws ServletException {
		System.out.println("[ServletInicio] Initializing ticketing " + appServletName);
		
        // Start Log4j
		try (InputStream isLog4jProperties = BaseServletInit.class.getResourceAsStream("/log4j2.xml"); ) {

			try (LoggerContext context = new LoggerContext("palco4")) {
				ConfigurationFactory factory = ConfigurationFactory.getInstance();
				ConfigurationSource source = new ConfigurationSource(isLog4jProperties);
				Configuration configuration = factory.getConfiguration(context,source);
				context.start(configuration);
				
				// Lets the JCE use unlimited-strength cryptographic key sizes for the rest of the
				// JVM's life.
				Security.setProperty("crypto.policy", "unlimited");
				
				
				// Called only to force the configuration singleton to be created; the returned
				// instance is discarded.
				ConfiguracionTicketing.getInstance();		
				LogTicketing.initilize(appServletName);
				
				LogTicketing.log(Level.INFO, this.getClass().getName(), "init", appServletName + " start", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null, null, null, null);
				
			    dtSeedNodeAlive = new ThreadNodeAlive(redisServerSeed);	    
			    dtSeed = new Thread(dtSeedNodeAlive, threadSeedName);
			    // As a daemon, the thread cannot keep the JVM alive if destroy is never called.
			    dtSeed.setDaemon(true);
			    dtSeed.start();
				
			}
		} catch (Exception ex) {
			// Any failure in the steps above is printed and swallowed, so super.init still runs,
			// possibly with no background thread.
			System.err.println("Error initializing log4j: " + ex.getMessage());
		}
		
		super.init(srvCfg);
	}	
	
	public void destroy(){
	
		// Both fields are non-null only if init reached the thread-creation step.
		if (dtSeedNodeAlive != null && dtSeed != null){
			// The exit flag is set before the interrupt so that the worker, once woken, can see it
			// should stop; join then waits for it to finish.
			dtSeedNodeAlive.setbExit(Boolean.TRUE);
			try {
				dtSeed.interrupt(); //interrupt the Thread
	            dtSeed.join();
	        } catch (InterruptedException e) {
	        	LogTicketing.log(Level.WARN, this.getClass().getName(), "destroy", "Servlet " + appServletName + "  Thread Seed "
						+ "Node alive Interruption Exception", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null, null, e, null);
	        	Thread.currentThread().interrupt(); //reset interruption flag
	        }
			
			// Runs only after the worker has finished, so the pool is not destroyed while the
			// thread may still use it.
			JedisFactory.removeFromCache(redisServerSeed);
			JedisFactory.jedisPool.destroy();
	     }
	}

}
