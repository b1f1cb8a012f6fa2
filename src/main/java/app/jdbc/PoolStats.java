/*
 * Keeps one reading of a pool's active, idle and waiting counts, taken by
 * PooledDataSource.getStats from HikariCP's pool bean. The values are fixed at construction and
 * don't follow later changes in the pool.
 */
package app.jdbc;

/**
 * Connection counts of a pool at one moment.
 */
class PoolStats
{
    private final int active;
    private final int idle;
    private final int waiting;

    PoolStats( int active, int idle, int waiting )
    {
        this.active = active;
        this.idle = idle;
        this.waiting = waiting;
    }

    /**
     * @return connections in use
     */
    int getActive()
    {
        return active;
    }

    /**
     * @return connections idle in the pool
     */
    int getIdle()
    {
        return idle;
    }

    /**
     * @return threads awaiting a connection
     */
    int getWaiting()
    {
        return waiting;
    }
}
