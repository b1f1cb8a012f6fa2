/*
 * Tests how PoolRegistry builds and keeps named pools: from the classpath dbpool.properties, from
 * properties files written to a temporary directory, and from code. The registry is static and
 * lives for the whole JVM, so every test uses its own pool names to keep one test's entries out of
 * another. Pools loaded from files share one in-memory database that DB_CLOSE_DELAY=-1 keeps open.
 */
package app.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Named pools from properties files and from code.
 */
class PoolRegistryTest
{
    private static final String URL = "URL=jdbc:h2:mem:load;DB_CLOSE_DELAY=-1";
    private static final String DRIVER = "DRIVER=org.h2.Driver";

    @TempDir
    Path dir;

    /**
     * Writes a properties file with the given lines and returns its path.
     */
    private String write( String name, String... lines ) throws IOException
    {
        // Returns the path as a string because loadPool takes a file path.
        return Files.write( dir.resolve( name ), List.of( lines ) ).toString();
    }

    /**
     * No dbpool.properties in the working directory, so the classpath's is read; the pool
     * is registered as DEFAULT and comes back on later calls.
     */
    @Test
    void defaultPoolFromClasspathIsRegistered() throws SQLException
    {
        // The test's classpath supplies the properties file, which names the registry database
        // checked below.
        ConnectionPoolApi pool = PoolRegistry.getDefaultPool();
        assertEquals( "jdbc:h2:mem:registry;DB_CLOSE_DELAY=-1", pool.getUrl() );
        assertTrue( pool.isInitialized() );
        assertSame( pool, PoolRegistry.getPoolByName( "DEFAULT" ) );
        // With the name already registered, getPool returns that instance and ignores the count of
        // 1.
        assertSame( pool, PoolRegistry.getPool( "DEFAULT", 1 ) );
        Connection c = pool.getConnection();
        // isValid waits at most 1 second for the database to answer.
        assertTrue( c.isValid( 1 ) );
        pool.releaseConnection( c );
    }

    /**
     * loadPool reads a file path; a positive NUMCONNECTIONS overrides the caller's count,
     * "0" and "abc" keep it; a registered entry comes back unchanged whatever the file says.
     */
    @Test
    void loadPoolCountsAndRegisteredEntry() throws IOException
    {
        assertTrue( PoolRegistry.loadPool( "numPositive", write( "a", URL, DRIVER, "NUMCONNECTIONS=2" ), 0 ).isInitialized() );
        // Count trace: numPositive has caller 0 and file 2, so it is built; numZero's 0 keeps the
        // caller's 0, so it is not; numBad's unparsable value keeps the caller's 1, so it is
        // built.
        assertFalse( PoolRegistry.loadPool( "numZero", write( "b", URL, DRIVER, "NUMCONNECTIONS=0" ), 0 ).isInitialized() );
        assertTrue( PoolRegistry.loadPool( "numBad", write( "c", URL, DRIVER, "NUMCONNECTIONS=abc" ), 1 ).isInitialized() );

        ConnectionPoolApi pool = PoolRegistry.getPoolByName( "numZero" );
        // The second file's URL and the count of 3 are ignored for a name already registered.
        assertSame( pool, PoolRegistry.loadPool( "numZero", write( "d", "URL=jdbc:h2:mem:other", DRIVER ), 3 ) );
        assertEquals( "jdbc:h2:mem:load;DB_CLOSE_DELAY=-1", pool.getUrl() );
        assertFalse( pool.isInitialized() );
    }

    /**
     * A missing URL, DRIVER or file, or a driver that can't be loaded, gives null and
     * registers nothing.
     */
    @Test
    void badConfigurationGivesNull() throws IOException
    {
        assertNull( PoolRegistry.loadPool( "noUrl", write( "e", DRIVER ), 1 ) );
        assertNull( PoolRegistry.loadPool( "noDriver", write( "f", URL ), 1 ) );
        assertNull( PoolRegistry.loadPool( "noFile", dir.resolve( "missing" ).toString(), 1 ) );
        assertNull( PoolRegistry.loadPool( "badDriver", write( "g", URL, "DRIVER=no.such.Driver" ), 1 ) );
        // Each failure also leaves nothing behind under its name.
        for ( String name : List.of( "noUrl", "noDriver", "noFile", "badDriver" ) )
        {
            assertFalse( PoolRegistry.getInstance().containsKey( name ) );
        }
    }

    /**
     * A pool built from code is registered under its name until removed.
     */
    @Test
    void createAndRemovePool()
    {
        ConnectionPoolApi pool = PoolRegistry.createPool( "coded", "jdbc:h2:mem:coded", "org.h2.Driver", 1 );
        assertSame( pool, PoolRegistry.getPoolByName( "coded" ) );
        Connection c = pool.getConnection();
        assertNotNull( c );
        pool.releaseConnection( c );

        // removePool returns the entry it took out; the test then closes the pool itself.
        assertSame( pool, PoolRegistry.removePool( "coded" ) );
        assertFalse( PoolRegistry.getInstance().containsKey( "coded" ) );
        pool.close();
    }
}
