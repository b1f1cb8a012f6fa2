package app.jdbc;

import com.metaforge.util.StringUtil;

import lombok.SneakyThrows;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps a lazily built PooledDataSource. The lock guards url, driver, initialized and every swap
 * of pool. testQuery is volatile and read without the lock.
 */
public class DbPool implements Serializable, ConnectionPoolApi
{
    private static final long serialVersionUID = 2L;
    private static final Logger LOG = Logger.getLogger( DbPool.class.getName() );
    
    /**
     * Default filename for connection pool properties.
     */
    public static final String PROPERTIES_FILE = "dbpool.properties";
    
    /**
     * Number of connections to initially create in the pool.
     */
    public static final int DEFAULT_NUM_CONNECTIONS  = 6;
    
    /**
     * Maximum number of connections in the pool (inactive plus active).
     */
    public static final int DEFAULT_MAX_CONNECTIONS  = 30;
    
    /**
     * Connection timeout, in milliseconds.
     */
    public static final long DEFAULT_CONNECTION_TIMEOUT = 5000L;
    
    /**
     * Connection leak detection threshold, in milliseconds.
     */
    public static final long DEFAULT_LEAK_TIMEOUT = 60000L; // 1 minute.

    /**
     * Connection policy to use by default.
     */
    public static final ConnectionPolicy DEFAULT_CONNECTION_POLICY = 
        ConnectionPolicy.CREATE_NEW_CONNECTION;
    
    // Number of attempts to obtain a live connection before giving up.
    private static final int MAX_RETRIES = 3;

    /**
     * Transient fields are not serialized, so readObject recreates the lock and counters. A
     * deserialized instance has no pool and builds one on first use.
     */
    private transient Object lock = new Object();

    private String url;
    private String driver;
    private String poolName = "DBPool";
    private volatile String testQuery;
    private int maxConnections = DEFAULT_MAX_CONNECTIONS;
    private long connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    private long leakTimeout = DEFAULT_LEAK_TIMEOUT;
    
    // Set once initialize() has created the pool; cleared by close() and by URL or driver changes.
    private transient boolean initialized;
    
    // The underlying connection pool. Can be lazily initialized or re-initialized,
    // and therefore must be marked volatile for safe publication.
    private transient volatile PooledDataSource pool;
    
    /**
     * Warning spam control state.
     */
    private transient AtomicLong lastWarningTime = new AtomicLong();
    /**
     * Counts failures not logged since the last WARNING line; reset whenever a line is emitted.
     */
    private transient AtomicInteger suppressedWarnings = new AtomicInteger();
    /**
     * Minimum interval between WARNING lines, in milliseconds. Failures inside
     * this window are tallied and reported as a single summarized count when
     * the next warning is emitted.
     */
    private static final long WARNING_INTERVAL_MS = 10000L;
        
    /**
     * Creates an unconfigured pool; the URL and driver must be set before use.
     */
    DbPool()
    {
    	initialized = false;
    }
    
    /**
     * Constructor
     * @param url	JDBC URL
     * @param driver complete driver class name
     */
    DbPool( String url, String driver )
    {
    	this();
    	setUrl( url );
    	setDriver( driver );
    }

    /**
     * Re-establish the transient state after deserialization.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // defaultReadObject must run first. Until the next line, lock is null and every
        // synchronized setter would throw.
        in.defaultReadObject();
        lock = new Object();
        lastWarningTime = new AtomicLong();
        suppressedWarnings = new AtomicInteger();
    }
    
    /**
     * Sets the JDBC Url to use when making a connection.
     * 
     * The actual connection isn't made until the getConnection() method is called; this
     * simply defines the pool's target.
     * 
     * If the url is the same as the existing url, this is a no-op. If it is different,
     * any existing pool is closed.
     */
	@Override
	public final void setUrl(String url) 
    {
		synchronized (lock) 
        {
			// Equal URLs are a no-op. The first assignment only records the value, while a
			// different later value closes the current pool so the next use rebuilds against the
			// new target.
			if (null == this.url || !this.url.equals(url)) 
            {
				if (null != this.url) 
                {
					// close() takes the same lock again; Java monitors are reentrant, so this does
					// not deadlock.
					close();
				}
				this.initialized = false;
				this.url = url;
			}
		}
	}
    
    /**
     * Sets the JDBC driver classname. The driver is tested when
     * the pool is initialized.
     * 
     * Whether or not the classname represents a valid driver class isn't tested until
     * the initialize() method is called.
     */
	@Override
	public final void setDriver(String driver) 
    {
		synchronized (lock) 
        {
			if (null == this.driver || !this.driver.equals(driver)) 
            {
				if (null != this.driver) 
                {
					close();
				}
				this.initialized = false;
				this.driver = driver;
			}
		}
	}
    
    /**
     * Sets the test query for the pool.
     * @param testQuery A valid SQL statement.
     */
    @Override
    public void setTestQuery( String testQuery ) 
    {
        // No lock is needed; the volatile write is seen by the next isValid call.
        this.testQuery = testQuery;
    }
    
    /**
     * Returns the test query configured for this pool, or null if no
     * test query is configured.
     */
    @Override
    public String getTestQuery() 
    {
        return testQuery;
    }

    /**
     * The JDBC driver in use by the pool.
     */
	@Override
    public String getDriver() 
    {
		return driver;
	}

    /**
     * The JDBC url in use by the pool.
     */
	@Override
    public String getUrl() 
    {
		return url;
	}
    
    /**
     * True once initialize() has created the pool.
     */
    @Override
    public boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Sets the logical pool name. The name appears in the connection log
     * line and is propagated to the underlying pool for identification.
     * @param name pool name; ignored if null or empty
     */
    void setPoolName( String name )
    {
        if ( !StringUtil.isEmpty( name ) )
        {
            poolName = name;
        }
    }

    /**
     * Sets the maximum number of connections the pool may hold.
     * @param max maximum connections; ignored unless positive
     */
    void setMaxConnections( int max )
    {
        if ( max > 0 )
        {
            maxConnections = max;
        }
    }

    /**
     * @return maximum number of connections the pool may hold
     */
    public int getMaxConnections()
    {
        return maxConnections;
    }

    /**
     * Sets how long, in milliseconds, a caller will wait for a connection to
     * become available before giving up.
     * @param timeoutMs connection timeout in milliseconds; ignored unless positive
     */
    void setConnectionTimeout( long timeoutMs )
    {
        if ( timeoutMs > 0 )
        {
            connectionTimeout = timeoutMs;
        }
    }

    /**
     * @return connection timeout, in milliseconds
     */
    public long getConnectionTimeout()
    {
        return connectionTimeout;
    }

    /**
     * Sets the connection leak detection threshold, in milliseconds. Zero is
     * passed to the underlying pool unchanged.
     * @param timeoutMs leak timeout in milliseconds; ignored if negative
     */
    void setLeakTimeout( long timeoutMs )
    {
        if ( timeoutMs >= 0 )
        {
            leakTimeout = timeoutMs;
        }
    }

    /**
     * @return leak-detection timeout, in milliseconds
     */
    public long getLeakTimeout()
    {
        return leakTimeout;
    }

    /**
     * Builds a {@link PooledDataSource} from this pool's settings.
     * A minimum wait of 250ms and, unless it is zero, a minimum
     * leak threshold of 2s are enforced.
     *
     * @param minimumConnections pre-create this many connections at startup
     * @return a new pool
     */
    private PooledDataSource createPool( int minimumConnections )
    {
        PoolSettings s = new PoolSettings();
        s.setName( poolName );
        s.setUrl( url );
        s.setMaxConnections( maxConnections );
        // Clamps to [0, maxConnections]: with max 30, a request of 6 stays 6, 40 becomes 30 and -1
        // becomes 0.
        int min = Math.max( 0, Math.min( minimumConnections, maxConnections ) );
        s.setMinConnections( min );
        // A configured timeout of 100 ms is raised to 250 ms.
        long wait = Math.max( 250L, connectionTimeout );
        s.setConnectionTimeout( wait );
        // Zero passes through unchanged; 500 becomes 2000 and 60000 stays 60000.
        long leak = ( leakTimeout == 0 ) ? 0 : Math.max( 2000L, leakTimeout );
        s.setLeakDetectionTimeout( leak );
        return new PooledDataSource( s );
    }

    /**
     * Returns the underlying pool, lazily creating it if a URL is configured.
     */
    private PooledDataSource getOrCreatePool()
    {
        // The lock makes concurrent first callers share one pool. No connections are pre-created
        // here, and on failure pool stays null so the next call tries again.
        synchronized (lock)
        {
            if (pool == null && url != null)
            {
                try
                {
                    pool = createPool( 0 );
                }
                catch (RuntimeException e)
                {
                    logConnectionFailure( null, e );
                }
            }
            return pool;
        }
    }
    
    /**
     * Calls getConnection with the default policy.
     */
    @Override
    public Connection getConnection() 
    {
        return getConnection( DEFAULT_CONNECTION_POLICY );
    }
    
    /**
     * (Re-)initializes the pool. Replaces the current pool, if any, with
     * a new pool, pre-creating the given number of connections. Does nothing
     * if the pool is already initialized or numConnections is not positive.
     */
    @Override
    @SneakyThrows
    public void initialize( int numConnections )
    {
        synchronized (lock)
        {
            // After one success, further calls do nothing until close() or a URL or driver change
            // clears the flag.
            if (!initialized && numConnections > 0)
            {
                // test the driver
                Class.forName( driver );

                // Replace the prior pool with a new pre-warmed one.
                PooledDataSource old = pool;
                // The field is cleared before the old pool closes. Unlocked readers in
                // getConnection then see null and wait in getOrCreatePool rather than use a
                // closing pool.
                pool = null;

                if (old != null)
                {
                    old.close();
                }

                try
                {
                    // If creation throws, pool stays null and initialized stays false, so a later
                    // call may try again.
                    pool = createPool( numConnections );
                }
                catch (PoolTimeoutException pte)
                {
                    // Report pool creation failure as an SQLException.
                    throw new SQLException( pte.getLocalizedMessage(), pte.getCause() instanceof SQLException ? pte.getCause() : pte );
                }

                // only one shot at it
                initialized = true;
            }
        }
    }
    
    /**
     * (Re-)initializes the pool. Replaces the current pool, if any, with
     * a new pool.
     */
    @Override
    public void initialize() 
    {
    	initialize( DEFAULT_NUM_CONNECTIONS );    	
    }

    /**
     * Returns a connection from the pool, lazily creating the pool if needed.
     * 
     * Connections that fail the test query are discarded and another one is
     * tried, up to MAX_RETRIES times. Returns null if no connection could be
     * obtained.
     */
    @Override
    public Connection getConnection( ConnectionPolicy connectionPolicy ) 
    {
        // The field is copied once so every retry uses the same pool even if close() or
        // initialize() swaps it meanwhile.
        PooledDataSource lpool = pool;
        
        if (lpool == null)
        {
            lpool = getOrCreatePool();
        }
        
        if (lpool == null)
        {
            return null;
        }
        
        // A checkout SQLException ends the loop at once without retrying; only connections that
        // fail isValid are retried, up to three in total.
        for (int retries = 0; retries < MAX_RETRIES; ++retries) 
        {
            Connection connection;
            try 
            {
                connection = lpool.getConnection();
            } 
            catch ( SQLException e ) 
            {
                logConnectionFailure( lpool, e );
                return null;
            }
            
            if (isValid(connection)) 
            {
                return connection;
            }
            
            // Dead connection: discard it and try again
            LOG.log(Level.WARNING, "Dead DB Connection purged.");
            // The connection is discarded from the pool first and then closed; releaseConnection
            // swallows a close failure.
            lpool.discard(connection);
            releaseConnection(connection);
        }
        
        // Failed to get a good connection after MAX_RETRIES
        return null;
    }

    /**
     * Checks if a connection from the pool is a valid connection to the database.
     * The test statement and result set are always closed before returning.
     * @return true if the connection is valid, false if the connection is dead.
     */
    private boolean isValid(Connection connection)
    {
        // Read once so the emptiness check and the executed query use the same string.
        String test = this.testQuery;
        if (StringUtil.isEmpty(test))
        {
            // no way to be sure; hope for the best.
            return true;
        }

        Statement s = null;
        ResultSet rs = null;
        try
        {
            s = connection.createStatement();
            rs = s.executeQuery(test);
            // Any query that executes counts as success; its rows are never read. The finally
            // block still closes both resources.
            return true;
        }
        catch (SQLException e)
        {
            // dead connection
        }
        finally
        {
            SqlUtils.closeAll(s, rs, LOG);
        }

        return false;
    }

    /**
     * Logs a connection failure. Spam is controlled built on the atomic
     * {@code lastWarningTime} field; failures inside the window are tallied.
     * 
     * @param lpool the pool, or null
     * @param e the connection failure
     */
    private void logConnectionFailure(PooledDataSource lpool, Exception e)
    {
        long now = System.currentTimeMillis();
        long last = lastWarningTime.get();
        // The compareAndSet lets only one of several threads arriving after the window emit the
        // line; the others fall into the tally. Example: failures at 0 s, 3 s, 7 s and 12 s log at
        // 0 s and at 12 s, the second reporting 2 suppressed.
        if ((now - last) >= WARNING_INTERVAL_MS
                && lastWarningTime.compareAndSet( last, now ))
        {
            // Read and reset in one step so no concurrent increment is lost.
            int suppressed = suppressedWarnings.getAndSet(0);

            // Summarize the pool's health in the single WARNING line.
            StringBuilder msg = new StringBuilder();
            msg.append("DBPool '").append(poolName).append("': no database connection (")
               .append(e.getLocalizedMessage()).append(')');

            // lpool is null when the pool itself could not be built, and the line then carries no
            // counts.
            PoolStats stats = (lpool == null) ? null : lpool.getStats();
            if (stats != null)
            {
                msg.append("; active=").append(stats.getActive())
                   .append(" idle=").append(stats.getIdle())
                   .append(" waiting=").append(stats.getWaiting())
                   .append(" max=").append(maxConnections);
            }

            if (suppressed > 0)
            {
                msg.append("; ").append(suppressed).append(" similar warnings suppressed");
            }

            LOG.log(Level.WARNING, msg.toString());
        }
        else
        {
            suppressedWarnings.incrementAndGet();
        }
    }

    /**
     * Return a connection (or any connection) to the pool.
     * @param connection	database connection or null
     */
    @Override
    public void releaseConnection( Connection connection ) 
    {
        if (connection != null) 
        {
            try 
            {
                connection.close();
            } 
            catch (SQLException ex) 
            {
                LOG.log(Level.FINE, "Exception returning connection.", ex);
            }
        }
    }

    /**
     * Closes the pool.
     */
    @Override
    public final void close() 
    {
		synchronized (lock) 
        {
			PooledDataSource old = pool;
            // The pool and initialized are cleared before the old pool closes. This object stays
            // usable: a later getConnection builds a fresh pool while a URL is set.
            pool = null;
            initialized = false;
            if (old != null) 
            {
				try 
                {
                    old.close();
				} 
                catch (Exception ex) 
                {
                    LOG.log(Level.FINE, "Exception closing pool.", ex);
				}
			}
		}
	}
}
