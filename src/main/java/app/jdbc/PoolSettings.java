package app.jdbc;

import com.zaxxer.hikari.HikariConfig;

/**
 * Settings for a {@link PooledDataSource}, in the terms DbPool uses.
 */
class PoolSettings extends HikariConfig
{
    void setName( String name )
    {
        setPoolName( name );
    }

    void setUrl( String url )
    {
        setJdbcUrl( url );
    }

    void setMaxConnections( int max )
    {
        setMaximumPoolSize( max );
    }

    void setMinConnections( int min )
    {
        setMinimumIdle( min );
    }

    void setLeakDetectionTimeout( long timeoutMs )
    {
        setLeakDetectionThreshold( timeoutMs );
    }
}
