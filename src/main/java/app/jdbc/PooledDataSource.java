/*
 * Wraps one HikariDataSource, which the constructor starts from a PoolSettings, so an instance
 * exists only once its pool is up. Callers take connections, evict broken ones, read counts for
 * their warnings and finally close it.
 */
package app.jdbc;

import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;
import com.zaxxer.hikari.pool.HikariPool;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The connection pool under {@link DbPool}; the pooling is done by HikariCP.
 */
class PooledDataSource
{
    private final HikariDataSource dataSource;

    /**
     * Starts the pool.
     * @throws PoolTimeoutException if the pool cannot be started
     */
    PooledDataSource( PoolSettings settings )
    {
        try
        {
            dataSource = new HikariDataSource( settings );
        }
        catch ( HikariPool.PoolInitializationException e )
        {
            // Passes on the inner cause rather than Hikari's own exception, so callers see the
            // driver's or the database's error as the cause.
            throw new PoolTimeoutException( e.getMessage(), e.getCause() );
        }
    }

    /**
     * Takes a connection, waiting up to the connection timeout for one to become free.
     */
    Connection getConnection() throws SQLException
    {
        return dataSource.getConnection();
    }

    /**
     * Evicts the connection from the pool.
     */
    void discard( Connection connection )
    {
        // HikariCP closes this connection instead of keeping it idle, so later calls get a
        // different physical connection.
        dataSource.evictConnection( connection );
    }

    /**
     * @return the pool's current counts, or null when there is no pool
     */
    PoolStats getStats()
    {
        HikariPoolMXBean bean = dataSource.getHikariPoolMXBean();
        // HikariDataSource gives no bean when it has no pool, and callers then get null instead of
        // counts.
        return ( bean == null ) ? null
            : new PoolStats( bean.getActiveConnections(), bean.getIdleConnections(), bean.getThreadsAwaitingConnection() );
    }

    /**
     * Closes the pool and its connections.
     */
    void close()
    {
        dataSource.close();
    }
}
