package app.jdbc;

import java.sql.Connection;

/**
 * A named JDBC connection pool, as kept by {@link PoolRegistry}.
 */
public interface ConnectionPoolApi
{
    /**
     * Sets the JDBC url; a different value closes the current pool.
     */
    void setUrl( String url );

    /**
     * Sets the JDBC driver class name; a different value closes the current pool.
     */
    void setDriver( String driver );

    /**
     * Sets the query run to check a connection before it is handed out.
     */
    void setTestQuery( String testQuery );

    /**
     * @return the test query, or null if none is configured
     */
    String getTestQuery();

    /**
     * @return the JDBC driver class name
     */
    String getDriver();

    /**
     * @return the JDBC url
     */
    String getUrl();

    /**
     * @return true once initialize() has created the pool
     */
    boolean isInitialized();

    /**
     * @return a connection, or null if none could be obtained
     */
    Connection getConnection();

    /**
     * Creates the pool, pre-creating the given number of connections.
     */
    void initialize( int numConnections );

    /**
     * Creates the pool with the default number of connections.
     */
    void initialize();

    /**
     * @return a connection obtained under the given policy, or null if none could be obtained
     */
    Connection getConnection( ConnectionPolicy connectionPolicy );

    /**
     * Hands a connection back to the pool.
     */
    void releaseConnection( Connection connection );

    /**
     * Closes the pool.
     */
    void close();
}
