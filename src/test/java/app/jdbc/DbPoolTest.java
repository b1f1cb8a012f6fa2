/*
 * Tests pools obtained from PoolRegistry against in-memory H2 databases, mostly through the log
 * lines the pool and HikariCP write. A LogRecords handler on the root logger collects every record
 * during a test and is detached after it. Tests count start and shutdown lines, warnings and leak
 * reports. Helpers write a properties file to a temporary directory and load it as a pool, or run
 * one statement on a pooled connection and hand the connection back.
 */
package app.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Pools as callers get them from PoolRegistry: connections, purging, warnings, leaks and
 * serialization.
 */
class DbPoolTest
{
    /**
     * Written as a key=value line of a properties file, not as a bare class name.
     */
    private static final String DRIVER = "DRIVER=org.h2.Driver";

    /**
     * The empty name is the root logger, so records from every logger reach this handler,
     * including the pool and HikariCP lines the tests count.
     */
    private final LogRecords log = new LogRecords( "" );

    @TempDir
    Path dir;

    @AfterEach
    void stopLogging()
    {
        // Detaches the handler so the next test's instance starts from an empty list.
        log.close();
    }

    /**
     * Loads a pool named after the properties file written from the given lines, pre-creating
     * nothing.
     */
    private ConnectionPoolApi load( String name, String... lines ) throws IOException
    {
        Path file = Files.write( dir.resolve( name ), List.of( lines ) );
        // The file name doubles as the pool name, and a count of 0 pre-creates nothing; a
        // NUMCONNECTIONS line in the file can still change that.
        return PoolRegistry.loadPool( name, file.toString(), 0 );
    }

    /**
     * Runs one statement on a connection from the pool and hands the connection back.
     * @return the first value of a query's first row, or null
     */
    private static Object execute( ConnectionPoolApi pool, String sql ) throws SQLException
    {
        Connection c = pool.getConnection();
        try ( Statement s = c.createStatement() )
        {
            if ( !s.execute( sql ) )
            {
                // A statement that gives an update count instead of rows yields null.
                return null;
            }
            ResultSet rs = s.getResultSet();
            // The ResultSet is not closed separately because closing its Statement at the end of
            // the try closes it too.
            return rs.next() ? rs.getObject( 1 ) : null;
        }
        finally
        {
            // In finally, so the connection goes back even when the statement throws, as it does
            // in the last step of the first test.
            pool.releaseConnection( c );
        }
    }

    /**
     * The pool is built on first use, replaced by initialize with connections pre-created,
     * and built again after close(); the same URL or driver keeps it, a new driver closes it, and
     * a new URL closes it and points the next one at the new database.
     */
    @Test
    void connectionsFollowInitializeCloseAndTarget() throws SQLException, InterruptedException
    {
        // A count of 0 leaves the pool unbuilt. DB_CLOSE_DELAY=-1 keeps the in-memory database
        // alive while no connection is open, so table a outlives close() and the rebuilds.
        ConnectionPoolApi pool = PoolRegistry.createPool( "conn", "jdbc:h2:mem:connA;DB_CLOSE_DELAY=-1", "org.h2.Driver", 0 );
        assertFalse( pool.isInitialized() );
        execute( pool, "CREATE TABLE a (id INT)" );
        // Replaces the pool that the first execute built on demand; that shutdown is the single
        // one counted below.
        pool.initialize( 2 );
        assertTrue( pool.isInitialized() );
        String sessions = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
        // Polls up to 50 times with 100 ms pauses, about 5 s, because pre-created connections can
        // open in the background. The query runs on one of the pool's own two sessions.
        for ( int i = 0; i < 50 && !Long.valueOf( 2 ).equals( execute( pool, sessions ) ); i++ )
        {
            Thread.sleep( 100 );
        }
        assertEquals( 2L, execute( pool, sessions ) );
        // Setting the same URL and driver must not close the pool, so the shutdown count stays at
        // 1.
        pool.setUrl( pool.getUrl() );
        pool.setDriver( pool.getDriver() );
        assertTrue( pool.isInitialized() );
        assertEquals( 1, log.messages( "conn - Shutdown completed" ).size() );

        pool.close();
        assertFalse( pool.isInitialized() );
        execute( pool, "SELECT * FROM a" );
        pool.setDriver( "org.h2.Driver " );
        // Count trace: 1 from initialize, 2 from close(), 3 from the driver string that differs by
        // a trailing space.
        assertEquals( 3, log.messages( "conn - Shutdown completed" ).size() );
        execute( pool, "SELECT * FROM a" );

        // connB has no DB_CLOSE_DELAY and is a separate, empty database, so table a is not found
        // and the query below throws.
        pool.setUrl( "jdbc:h2:mem:connB" );
        assertEquals( 4, log.messages( "conn - Shutdown completed" ).size() );
        assertThrows( SQLException.class, () -> execute( pool, "SELECT * FROM a" ) );
        pool.close();
    }

    /**
     * Connections failing the test query are purged from the pool, three in all, then null
     * is returned.
     */
    @Test
    void deadConnectionsArePurged() throws SQLException
    {
        // A count of 1 builds the pool at once with one connection.
        ConnectionPoolApi pool = PoolRegistry.createPool( "purge", "jdbc:h2:mem:purge", "org.h2.Driver", 1 );
        Connection first = physical( pool );
        // The check query names a table that doesn't exist, so every connection fails the check
        // and is purged in turn.
        pool.setTestQuery( "SELECT * FROM missing" );
        assertNull( pool.getConnection() );
        assertEquals( 3, log.messages( "Dead DB Connection purged." ).size() );

        pool.setTestQuery( "SELECT 1" );
        // After a passing query is restored, a different physical connection shows that the first
        // one was evicted, not reused.
        assertNotSame( first, physical( pool ) );
        pool.close();
    }

    /**
     * @return the physical connection behind one taken from the pool and handed back
     */
    private static Connection physical( ConnectionPoolApi pool ) throws SQLException
    {
        Connection c = pool.getConnection();
        Connection physical = c.unwrap( Connection.class );
        pool.releaseConnection( c );
        return physical;
    }

    /**
     * An unreachable database gives null and one warning without counts; failures within
     * 10 s are only counted, and the next line reports them.
     */
    @Test
    void unreachableDatabaseWarnsThenReportsSuppressed() throws InterruptedException
    {
        // IFEXISTS=TRUE makes H2 refuse to create the database, so every attempt to connect fails.
        ConnectionPoolApi pool = PoolRegistry.createPool( "down", "jdbc:h2:mem:down;IFEXISTS=TRUE", "org.h2.Driver", 0 );
        assertNull( pool.getConnection() );
        // This second failure comes inside the 10 s window, so it is only counted, which leaves
        // one line.
        assertNull( pool.getConnection() );
        List<String> lines = log.messages( "DBPool 'down'" );
        assertEquals( 1, lines.size() );
        assertTrue( lines.get( 0 ).startsWith( "DBPool 'down': no database connection (" ) );
        // No counts are given here, unlike the built pool in exhaustedPoolWarnsWithCounts.
        assertFalse( lines.get( 0 ).contains( "active=" ) );

        // Waits out the full window, so this test takes at least 10 s.
        Thread.sleep( 10000 );
        assertNull( pool.getConnection() );
        lines = log.messages( "DBPool 'down'" );
        assertEquals( 2, lines.size() );
        // The single failure counted at the second call is reported on this next line.
        assertTrue( lines.get( 1 ).endsWith( "; 1 similar warnings suppressed" ) );
    }

    /**
     * With the pool built: MAXCONNECTIONS=1 and a timeout raised from 100 to 250 ms, so a
     * second caller waits it out and the warning carries the counts.
     */
    @Test
    void exhaustedPoolWarnsWithCounts() throws IOException
    {
        // With MAXCONNECTIONS=1 the first caller takes the only connection.
        ConnectionPoolApi pool = load( "busy", "URL=jdbc:h2:mem:busy", DRIVER, "MAXCONNECTIONS=1", "CONNECTIONTIMEOUT=100" );
        Connection held = pool.getConnection();
        assertNotNull( held );
        // Waits the connection timeout, then gives null because held is still out.
        assertNull( pool.getConnection() );
        List<String> lines = log.messages( "DBPool 'busy'" );
        assertEquals( 1, lines.size() );
        // held is the one active connection; none is idle, and no other thread is waiting when the
        // line is written.
        assertTrue( lines.get( 0 ).endsWith( "; active=1 idle=0 waiting=0 max=1" ) );
        pool.releaseConnection( held );
        pool.close();
    }

    /**
     * LEAKDETECTION=500 is raised to 2 s, and a connection held longer is reported.
     */
    @Test
    void heldConnectionIsReportedAsLeak() throws IOException, InterruptedException
    {
        ConnectionPoolApi pool = load( "leak", "URL=jdbc:h2:mem:leak", DRIVER, "LEAKDETECTION=500" );
        Connection held = pool.getConnection();
        // Polls up to about 5 s, because the report appears only after the connection has been
        // held past the 2 s threshold.
        for ( int i = 0; i < 50 && log.messages( "leak detection" ).isEmpty(); i++ )
        {
            Thread.sleep( 100 );
        }
        assertEquals( 1, log.messages( "leak detection" ).size() );
        pool.releaseConnection( held );
        pool.close();
    }

    /**
     * A serialized pool keeps its settings and name and builds its pool on first use.
     */
    @Test
    void serializedPoolKeepsSettings() throws IOException, ClassNotFoundException, SQLException
    {
        // Cast to DbPool for the getters that ConnectionPoolApi does not declare.
        DbPool pool = (DbPool) load( "saved", "URL=jdbc:h2:mem:saved", DRIVER, "MAXCONNECTIONS=4", "CONNECTIONTIMEOUT=3000", "LEAKDETECTION=0" );
        pool.setTestQuery( "SELECT 1" );
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try ( ObjectOutputStream out = new ObjectOutputStream( bytes ) )
        {
            out.writeObject( pool );
        }
        DbPool copy = (DbPool) new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ).readObject();
        // List equality compares boxed values, so 4 must be an Integer and 3000L and 0L must be
        // Longs to match the getters' types.
        assertEquals( List.of( "jdbc:h2:mem:saved", "org.h2.Driver", "SELECT 1", 4, 3000L, 0L ),
            List.of( copy.getUrl(), copy.getDriver(), copy.getTestQuery(), copy.getMaxConnections(),
                copy.getConnectionTimeout(), copy.getLeakTimeout() ) );

        // The copy has no pool until this first use. One start line under the name saved shows
        // that the name survived and that a single pool was built.
        execute( copy, "SELECT 1" );
        assertEquals( 1, log.messages( "saved - Start completed" ).size() );
        copy.close();
    }
}
