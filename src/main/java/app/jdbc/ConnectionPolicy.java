package app.jdbc;

/**
 * How a pool obtains a connection for a caller.
 */
public enum ConnectionPolicy
{
    /**
     * Take a pooled connection, letting the pool open a new one when none is idle.
     */
    CREATE_NEW_CONNECTION
}
