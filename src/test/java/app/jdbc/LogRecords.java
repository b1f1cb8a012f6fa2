/*
 * Collects log records by adding itself as a handler to the named java.util.logging logger when
 * constructed. Child loggers pass records up to their parents' handlers by default, so the empty
 * name catches everything. close() must be called to detach it.
 */
package app.jdbc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Test helper: keeps what is logged to a java.util.logging logger and its children until closed.
 */
class LogRecords extends Handler
{
    /**
     * Copy-on-write, because pool threads can publish while a test reads.
     */
    private final List<LogRecord> records = new CopyOnWriteArrayList<>();
    private final Logger logger;

    LogRecords( String loggerName )
    {
        logger = Logger.getLogger( loggerName );
        logger.addHandler( this );
    }

    /**
     * @return the logged messages that contain the given text, in order
     */
    List<String> messages( String part )
    {
        // getMessage gives the raw text before any parameters are filled in, so matching is done
        // on that text.
        return records.stream().map( LogRecord::getMessage ).filter( m -> m.contains( part ) ).toList();
    }

    @Override
    public void publish( LogRecord record )
    {
        records.add( record );
    }

    @Override
    public void flush()
    {
    }

    @Override
    public void close()
    {
        logger.removeHandler( this );
    }
}
