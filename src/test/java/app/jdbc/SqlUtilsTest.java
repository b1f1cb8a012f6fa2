/*
 * Tests SqlUtils on real statements against an in-memory H2 database, through a pool created once
 * for the class. Each test takes a connection, recreates table t empty and hands the connection
 * back afterwards. Row stands in for any caller's insert, update or delete object by binding its
 * values in order. assertClosedOnFailure wraps the connection in a proxy to catch the statement a
 * failing call prepares. failingClose builds statements and result sets whose close always throws.
 */
package app.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Statement builders, binding helpers and SQL text pieces, run on a pooled H2 connection.
 */
class SqlUtilsTest
{
    /**
     * A caller's row: its table, columns and where clause, and the values it binds in order.
     */
    record Row( String table, List<String> columns, String where, Object... values ) implements Insertable, Updatable, Deletable
    {
        public String getTable()
        {
            return table;
        }

        public ArrayList<String> getColumns()
        {
            // A new copy on each call, because the interface returns a mutable ArrayList.
            return new ArrayList<>( columns );
        }

        public String getWhereClause()
        {
            return where;
        }

        /**
         * Lets the SQLException from setObject escape undeclared, so a value the column can't take
         * surfaces as the SQLException that assertClosedOnFailure expects.
         */
        @SneakyThrows
        public int bindValues( PreparedStatement ps, int loc )
        {
            for ( Object value : values )
            {
                // Binds, then advances: values ("z", 1.5f, 2) from loc 1 fill 1, 2 and 3 and
                // return 4.
                ps.setObject( loc++, value );
            }
            return loc;
        }

        public int bindParams( PreparedStatement ps, int loc )
        {
            // One values list covers both the set columns and the where parameters, so the two
            // bind methods are the same.
            return bindValues( ps, loc );
        }
    }

    /**
     * A statement job run on a given connection.
     */
    interface StatementJob
    {
        /**
         * Returns the boolean that the SqlUtils execute methods give.
         */
        boolean run( Connection c ) throws SQLException;
    }

    /**
     * Shared by all tests; DB_CLOSE_DELAY=-1 keeps the database alive between connections.
     */
    private static final ConnectionPoolApi POOL = PoolRegistry.createPool( "sql", "jdbc:h2:mem:sql;DB_CLOSE_DELAY=-1", "org.h2.Driver", 1 );
    /**
     * Nonzero hours, minutes and seconds, so the compact formats show every field.
     */
    private static final Calendar START = new GregorianCalendar( 2024, Calendar.MARCH, 5, 17, 8, 9 );

    private Connection c;

    @BeforeEach
    void createTable() throws SQLException
    {
        c = POOL.getConnection();
        // Drops and recreates t so each test starts with an empty table whatever the last one
        // left.
        execute( "DROP TABLE IF EXISTS t" );
        execute( "CREATE TABLE t (id INT, a VARCHAR(20), b REAL, d DATE, e DATE)" );
    }

    @AfterEach
    void release()
    {
        // Runs after every test, even a failing one, so the pool's single pre-created connection
        // is not left out.
        POOL.releaseConnection( c );
    }

    private void execute( String sql ) throws SQLException
    {
        try ( Statement s = c.createStatement() )
        {
            s.execute( sql );
        }
    }

    /**
     * Runs the job on a connection that records what it prepares, and asserts that the job fails
     * and still closes its statement.
     */
    private void assertClosedOnFailure( StatementJob job ) throws SQLException
    {
        List<PreparedStatement> prepared = new ArrayList<>();
        // Forwards every call to the real connection c and records any PreparedStatement it
        // returns.
        Connection recording = (Connection)Proxy.newProxyInstance( Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, ( proxy, method, args ) ->
        {
            Object result = method.invoke( c, args );
            if ( result instanceof PreparedStatement ps )
            {
                prepared.add( ps );
            }
            return result;
        } );
        assertThrows( SQLException.class, () -> job.run( recording ) );
        // Only the first statement is checked, since each job prepares one.
        assertTrue( prepared.get( 0 ).isClosed() );
    }

    /**
     * @return the given columns of every row of t by id, each row's values joined by spaces
     */
    private List<String> rows( String columns ) throws SQLException
    {
        List<String> rows = new ArrayList<>();
        try ( Statement s = c.createStatement(); ResultSet rs = s.executeQuery( "SELECT " + columns + " FROM t ORDER BY id" ) )
        {
            while ( rs.next() )
            {
                List<String> values = new ArrayList<>();
                for ( int i = 1; i <= rs.getMetaData().getColumnCount(); i++ )
                {
                    // String.valueOf turns SQL NULL into "null", which is how the expected rows
                    // show nulls.
                    values.add( String.valueOf( rs.getObject( i ) ) );
                }
                rows.add( String.join( " ", values ) );
            }
        }
        return rows;
    }

    /**
     * The INSERT text, and executeInsert binding the row's own values.
     */
    @Test
    void insert() throws SQLException
    {
        Row row = new Row( "t", List.of( "id", "a" ), null, 1, "x" );
        // The double space after INSERT is part of the text SqlUtils builds and is compared
        // exactly.
        assertEquals( "INSERT  INTO t(id,a) VALUES (?,?)", SqlUtils.buildInsert( row ).toString() );
        assertEquals( "; INSERT  INTO t(id,a) VALUES (?,?)", SqlUtils.appendInsert( row, new StringBuilder( "; " ) ).toString() );
        assertTrue( SqlUtils.executeInsert( row, c ) );
        assertEquals( List.of( "1 x" ), rows( "id, a" ) );
        // "abc" cannot be converted to the INT column id, so running the statement fails.
        assertClosedOnFailure( con -> SqlUtils.executeInsert( new Row( "t", List.of( "id" ), null, "abc" ), con ) );
    }

    /**
     * Every element is inserted with the first one's SQL; null and empty lists give false.
     */
    @Test
    void batchInsert() throws SQLException
    {
        List<String> columns = List.of( "id", "a" );
        assertTrue( SqlUtils.executeBatchInsert( List.of( new Row( "t", columns, null, 1, "x" ), new Row( "t", columns, null, 2, "y" ) ), c ) );
        assertEquals( List.of( "1 x", "2 y" ), rows( "id, a" ) );
        assertFalse( SqlUtils.executeBatchInsert( null, c ) );
        assertFalse( SqlUtils.executeBatchInsert( List.of(), c ) );
        // The second row's "abc" makes the batch fail after the statement is prepared.
        assertClosedOnFailure( con -> SqlUtils.executeBatchInsert( List.of( new Row( "t", columns, null, 3, "z" ), new Row( "t", columns, null, "abc", "z" ) ), con ) );
    }

    /**
     * The UPDATE text, and executeUpdate binding the columns then the where clause.
     */
    @Test
    void update() throws SQLException
    {
        execute( "INSERT INTO t (id, a) VALUES (1, 'x'), (2, 'y')" );
        // In bind order, a gets "z", b gets 1.5f and the where id gets 2, so only row 2 changes,
        // giving "1 x null" and "2 z 1.5".
        Row row = new Row( "t", List.of( "a", "b" ), "id=?", "z", 1.5f, 2 );
        assertEquals( "UPDATE t SET a=?,b=? WHERE id=?", SqlUtils.buildUpdate( row ).toString() );
        assertEquals( "; UPDATE t SET a=?,b=? WHERE id=?", SqlUtils.appendUpdate( row, new StringBuilder( "; " ) ).toString() );
        assertTrue( SqlUtils.executeUpdate( row, c ) );
        assertEquals( List.of( "1 x null", "2 z 1.5" ), rows( "id, a, b" ) );
        // "abc" for the INT column id makes the update fail.
        assertClosedOnFailure( con -> SqlUtils.executeUpdate( new Row( "t", List.of( "id" ), "a=?", "abc", "x" ), con ) );
    }

    /**
     * The DELETE text with and without its WHERE clause, and executeDelete binding the
     * where clause's parameters.
     */
    @Test
    void delete() throws SQLException
    {
        execute( "INSERT INTO t (id) VALUES (1), (2)" );
        // Columns are null because a delete uses only the table and the where clause.
        Row row = new Row( "t", null, "id=?", 1 );
        assertEquals( "DELETE  FROM t WHERE id=?", SqlUtils.buildDelete( row ).toString() );
        assertEquals( "DELETE  FROM t", SqlUtils.buildDelete( row, false ).toString() );
        assertEquals( "; DELETE  FROM t WHERE id=?", SqlUtils.appendDelete( row, new StringBuilder( "; " ) ).toString() );
        // An empty where clause adds no WHERE even when true is passed.
        assertEquals( "DELETE  FROM t", SqlUtils.appendDelete( new Row( "t", null, "" ), new StringBuilder(), true ).toString() );
        assertTrue( SqlUtils.executeDelete( row, c ) );
        assertEquals( List.of( "2" ), rows( "id" ) );
        assertClosedOnFailure( con -> SqlUtils.executeDelete( new Row( "t", null, "id=?", "abc" ), con ) );
    }

    /**
     * Each setter binds its value or SQL NULL and returns the next index.
     */
    @Test
    void bindingValuesAndNulls() throws SQLException
    {
        java.sql.Date day = java.sql.Date.valueOf( "2024-01-02" );
        try ( PreparedStatement ps = c.prepareStatement( "INSERT INTO t (id, a, b, d, e) VALUES (?,?,?,?,?)" ) )
        {
            ps.setInt( 1, 1 );
            // The nested calls run innermost first: setString binds 2, setFloat 3, setDate 4 and
            // setSqlDate 5, giving 6. The empty string and NaN bind SQL NULL, as the null dates
            // do.
            int next = SqlUtils.setSqlDate( ps, null, SqlUtils.setDate( ps, null, SqlUtils.setFloat( ps, Float.NaN, SqlUtils.setString( ps, "", 2 ) ) ) );
            assertEquals( 6, next );
            ps.execute();
            ps.setInt( 1, 2 );
            SqlUtils.setSqlDate( ps, day, SqlUtils.setDate( ps, day, SqlUtils.setFloat( ps, 1.5f, SqlUtils.setString( ps, "x", 2 ) ) ) );
            ps.execute();
        }
        // The first row shows that all four setters wrote NULL; the second shows that the real
        // values came through.
        assertEquals( List.of( "null null null null", "x 1.5 2024-01-02 2024-01-02" ), rows( "a, b, d, e" ) );
    }

    /**
     * Dates, timestamps, padding, quoting, lists and placeholders as SQL text.
     */
    @Test
    void sqlTextPieces()
    {
        StringBuilder b = new StringBuilder();
        SqlUtils.appendDate( b, START, false );
        SqlUtils.appendDate( b, START, true );
        SqlUtils.appendTimestamp( b, new GregorianCalendar( 999, Calendar.DECEMBER, 31, 0, 0, 0 ) );
        SqlUtils.appendTwoDigits( b, 7 );
        SqlUtils.appendTwoDigits( b, 123 );
        SqlUtils.appendQuoted( b, SqlUtils.escapeQuotes( "it's" ) );
        SqlUtils.appendList( b, new ArrayList<>( List.of( "a", "b" ) ) );
        SqlUtils.appendPlaceholders( b, 3 );
        SqlUtils.appendPlaceholders( b, 0 );
        // Reading the expected text: false gives a quoted date with dashes, and true gives
        // fourteen quoted digits. A three-digit year is not padded, so its timestamp has thirteen
        // digits. 7 is padded to 07 while 123 stays whole. The quote is escaped with a backslash.
        // The list is parenthesized and comma-joined, three placeholders give (?,?,?) and zero
        // give ().
        assertEquals( "'2024-03-05''20240305170809''9991231000000'07123'it\\'s'(a,b)(?,?,?)()", b.toString() );
    }

    /**
     * The time-range query, open-ended without an end (as text: H2 can't parse the
     * literal).
     */
    @Test
    void occurQuery()
    {
        // With no end there is only the lower bound; bounds are written as fourteen quoted digits.
        assertEquals( "SELECT * FROM log WHERE occur>='20240305170809'", SqlUtils.occurQuery( START, null, "log" ).toString() );
        Calendar end = new GregorianCalendar( 2024, Calendar.APRIL, 1 );
        assertEquals( "SELECT * FROM log WHERE occur>='20240305170809' AND occur<='20240401000000'",
            SqlUtils.occurQuery( START, end, "log" ).toString() );
    }

    /**
     * The result set is closed before the statement; failures go to the given logger, or
     * are dropped.
     */
    @Test
    void closingQuietly()
    {
        List<String> closed = new ArrayList<>();
        Statement s = failingClose( Statement.class, closed );
        ResultSet rs = failingClose( ResultSet.class, closed );
        LogRecords log = new LogRecords( "closing" );
        SqlUtils.closeAll( s, rs, Logger.getLogger( "closing" ) );
        // Detached before the assertions so no later record joins the list.
        log.close();
        // The result set is closed before the statement, and each failure is logged with its own
        // line.
        assertEquals( List.of( "Problem closing result set.", "Problem closing statement." ), log.messages( "closing" ) );

        // Each proxy throws on close, so passing this point shows that closeQuietly swallows the
        // failures.
        SqlUtils.closeQuietly( s, rs );
        SqlUtils.closeQuietly( rs );
        SqlUtils.closeQuietly( s );
        // Six entries: two from closeAll, two from closeQuietly with both, and one each from the
        // single-argument calls.
        assertEquals( List.of( "ResultSet", "Statement", "ResultSet", "Statement", "ResultSet", "Statement" ), closed );
    }

    /**
     * @return a statement or result set whose close is recorded and then fails
     */
    private static <T> T failingClose( Class<T> type, List<String> closed )
    {
        return type.cast( Proxy.newProxyInstance( type.getClassLoader(), new Class<?>[] { type }, ( proxy, method, args ) ->
        {
            // Records and throws on any method, not only close; the tests here call only close.
            closed.add( type.getSimpleName() );
            throw new SQLException( "close failed" );
        } ) );
    }
}
