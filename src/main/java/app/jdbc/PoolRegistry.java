package app.jdbc;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Database connection pool registry.
 *
 * The following properties are used to define a registry entry:
 * <ul>
 * <li>URL</li>
 * <li>DRIVER</li>
 * <li>NUMCONNECTIONS</li>
 * <li>MAXCONNECTIONS</li>
 * <li>CONNECTIONTIMEOUT</li>
 * <li>LEAKDETECTION</li>
 * </ul>
 */
public class PoolRegistry extends Hashtable<String, ConnectionPoolApi>
{
	/**
	 * Created eagerly; all static lookups share this one table.
	 */
	private static PoolRegistry instance = new PoolRegistry();

	/**
	 * Key the default entry is stored under.
	 */
	static final String DEFAULT_NAME = "DEFAULT";
	private static final long serialVersionUID = 1L;

	/**
	 * Properties key for the JDBC url.
	 */
	public static final String	PROPERTY_URL = "URL";

	/**
	 * Properties key for the JDBC driver class name.
	 */
	public static final String	PROPERTY_DRIVER = "DRIVER";

	/**
	 * Properties key for the number of connections to pre-create.
	 */
	public static final String	PROPERTY_NUMCONNECTIONS = "NUMCONNECTIONS";

	/**
	 * Properties key for the maximum number of connections.
	 */
	public static final String	PROPERTY_MAXCONNECTIONS = "MAXCONNECTIONS";

	/**
	 * Properties key for the connection acquisition timeout, in milliseconds.
	 */
	public static final String	PROPERTY_CONNECTIONTIMEOUT = "CONNECTIONTIMEOUT";

	/**
	 * Properties key for the connection leak-detection timeout, in milliseconds.
	 */
	public static final String	PROPERTY_LEAKDETECTION = "LEAKDETECTION";

	protected static PoolRegistry getInstance() 
    {
		return instance;
	}

	/**
	 * Only drops the entry; the pool is not closed.
	 */
	public static ConnectionPoolApi removePool(String name) 
    {
		return getInstance().remove(name);
	}

	/**
	 * A convenience method to return the default pool. Calls {@link #getPoolByName(String)} with
	 * the value <code>"DEFAULT"</code>.
	 */
	public static ConnectionPoolApi getDefaultPool() 
    {
		return getPoolByName(DEFAULT_NAME);
	}

	/**
	 * Retrieves a reference to the pool identified by <code>name</code>. If no such pool exists
	 * a new entry will be created based upon the information in the properties file <code>dbpool.properties</code>.
	 * 
	 * @param name	name of the pool to retrieve or create
	 * @return database connection pool
	 */
	public static ConnectionPoolApi getPoolByName(String name) 
    {
		// Uses DbPool.DEFAULT_NUM_CONNECTIONS, 6, as the bootstrap count.
		return getPool( name, DbPool.DEFAULT_NUM_CONNECTIONS );
	}
			
	/**
	 * Retrieves a reference to the pool identified by <code>name</code>. If no such pool exists
	 * a new entry will be created based upon the information in the properties file <code>dbpool.properties</code>.
	 * The default connection pool size specified cannot override the value set in the properties file.
	 * 
	 * @param name	name of the pool to retrieve or create
	 * @return database connection pool
	 */
	public static ConnectionPoolApi getPool( String name, int numConnections ) 
    {
		return loadPool( name, DbPool.PROPERTIES_FILE, numConnections );
	}

	/**
	 * Retrieves a reference to the pool identified by <code>name</code>. If no such pool exists
	 * a new entry will be created based upon the information in the properties file <code>propertyFile</code>.
	 * 
	 * @param name	key to use for the pool
	 * @param propertyFile	filename of a properties file to use for configuration information
	 * @param bootStrapConnectionCount count of connections to initialize on startup of a pool
	 * @return database connection pool
	 */
	public static ConnectionPoolApi loadPool(String name, String propertyFile, int bootStrapConnectionCount) 
    {
		// A cached entry is returned as is; propertyFile and bootStrapConnectionCount are ignored
		// then.
		ConnectionPoolApi entry = getInstance().get(name);
		if (entry == null) 
        {
			InputStream in;
			try 
            {
				in = new FileInputStream(propertyFile);
			}
			catch (FileNotFoundException fnfe) 
            {
				in = PoolRegistry.class.getClassLoader().getResourceAsStream(propertyFile);
			}
			// The file is looked up as a filesystem path first, then as a classpath resource. If
			// neither exists, the result is null and nothing is registered.
			if (in != null) 
            {
				try 
                {
					Properties dbProps = new Properties();
					dbProps.load(in);
					
					String jdbcURL = dbProps.getProperty(PROPERTY_URL);
					String jdbcDriver = dbProps.getProperty(PROPERTY_DRIVER);
					
					// A positive NUMCONNECTIONS value overrides the caller's count. "0", "-3" or
					// "abc" keep the caller's value, e.g. 6 via getPoolByName.
					int numConnections = bootStrapConnectionCount;

					String num = dbProps.getProperty(PROPERTY_NUMCONNECTIONS);
					if (num != null) 
                    {
                    	try 
                        {
                            int val = Integer.parseInt( num );
                            if ( val > 0 )
                            {
                                numConnections = val;
                            }
                        }
                        catch ( Exception ignore ) 
                        {
                            // ignore bad property value, use local default
                        }
                    }

					// A missing URL or DRIVER makes buildPool return null without registering
					// anything.
					entry = buildPool( name, jdbcURL, jdbcDriver, numConnections, dbProps );
				}
				catch (Exception e) 
                {
					// Any failure, including an unloadable driver during initialize, yields null.
					// Nothing was registered, so the next call reads the file again.
					entry = null;
					e.printStackTrace();
				}
				finally 
                {
					if (in != null) 
                    {
                    	try 
                        {
                            in.close();
                        }
                        catch ( IOException e ) 
                        {
                            // ignore problem closing file
                        }
					}
				}
			}
		}
		return entry;
	}

	/**
	 * Makes a new pool ready for access. This is used to make a connection pool using non-PROPERTY
	 * defined attributes. The two primary calling methods for pools are:
	 * <ul>
	 * <li>{@link #getPoolByName(String)}</li>
	 * <li>{@link #loadPool(String, String, int)}</li>
	 * </ul>
	 * @param name
	 * @param url
	 * @param driver
	 * @param numConnections
	 * @return	{@link DbPool}
	 */
	public static ConnectionPoolApi createPool(String name, String url, String driver, int numConnections) 
    {
		// Without properties, max connections and both timeouts keep the DbPool defaults.
		return buildPool(name, url, driver, numConnections, null);
	}

	private static synchronized ConnectionPoolApi buildPool( String name, String jdbcURL, String jdbcDriver, int numConnections, Properties props )
    {
		// A null name yields null and creates nothing.
		if ( name != null ) 
        {
			ConnectionPoolApi entry = getInstance().get(name);
			// An existing entry is returned unchanged; the given url, driver and count are
			// ignored.
			if (entry == null && jdbcURL != null && jdbcDriver != null ) 
            {
				DbPool dbPool = new DbPool();
                dbPool.setPoolName( name );

                if (props != null)
                {
                    // The default -1 leaves a missing or unparsable property at the DbPool
                    // default, since those setters ignore negative values.
                    dbPool.setMaxConnections( (int)getLongProperty( props, PROPERTY_MAXCONNECTIONS, -1 ) );
                    dbPool.setConnectionTimeout( getLongProperty( props, PROPERTY_CONNECTIONTIMEOUT, -1 ) );
                    dbPool.setLeakTimeout( getLongProperty( props, PROPERTY_LEAKDETECTION, -1 ) );
                }
				entry = dbPool;
				entry.setUrl( jdbcURL );
				entry.setDriver( jdbcDriver );

				// With a count of zero or less, no connections are pre-created; the pool is built
				// on the first getConnection.
				if ( numConnections > 0 )
				{
					entry.initialize( numConnections );
				}
				
				// Registered only after initialize returned without throwing.
				getInstance().put( name, entry );
			}
			return entry;
		}
		else 
        {
			return null;
		}
	}

    private static long getLongProperty( Properties props, String key, long dflt )
    {
        String val = props.getProperty( key );
        if ( val != null )
        {
            try
            {
                // Surrounding whitespace is trimmed, so " 5000 " parses as 5000.
                return Long.parseLong( val.trim() );
            }
            catch ( NumberFormatException nfe )
            {
                // ignore bad property value, use local default
            }
        }
        return dflt;
    }
}
