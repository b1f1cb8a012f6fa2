/*
 * Unchecked exception that PooledDataSource throws when HikariCP cannot start a pool; it keeps
 * Hikari's message and cause.
 */
package app.jdbc;

/**
 * Thrown when the underlying pool cannot be started.
 */
class PoolTimeoutException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    PoolTimeoutException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
