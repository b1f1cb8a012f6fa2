/*
 * Holds HikariConfig settings under the names DbPool uses. Each setter passes its value unchanged
 * to one HikariConfig setter, and the finished object goes to the PooledDataSource constructor,
 * which starts the pool from it.
 */
package app.jdbc;

import com.zaxxer.hikari.HikariConfig;

/**
 * Settings for a {@link PooledDataSource}, in the terms DbPool uses.
 */
class PoolSettings extends HikariConfig
{
    /**
     * The pool's name, as shown in its log lines.
     */
    void setName( String name )
    {
        setPoolName( name );
    }

    /**
     * The JDBC url connections are made to.
     */
    void setUrl( String url )
    {
        setJdbcUrl( url );
    }

    /**
     * Maximum number of connections, idle plus in use.
     */
    void setMaxConnections( int max )
    {
        setMaximumPoolSize( max );
    }

    /**
     * Number of idle connections the pool keeps open.
     */
    void setMinConnections( int min )
    {
        setMinimumIdle( min );
    }

    /**
     * How long, in milliseconds, a connection may be held before it is reported as a leak; 0
     * turns this off.
     */
    void setLeakDetectionTimeout( long timeoutMs )
    {
        setLeakDetectionThreshold( timeoutMs );
    }
}
