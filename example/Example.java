/*
 * Runs a short JDBC session on the default pool: it creates a person table, writes rows through
 * SqlUtils and prints what is left. Two records describe the table, the columns, the where clause
 * and how parameters are bound. Person serves inserts and deletes, and Rename serves the update.
 * Each bind method takes the next parameter index and returns the one after the last value it
 * bound.
 */
import app.jdbc.ConnectionPoolApi;
import app.jdbc.Deletable;
import app.jdbc.Insertable;
import app.jdbc.PoolRegistry;
import app.jdbc.SqlUtils;
import app.jdbc.Updatable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses the default pool from dbpool.properties to insert, update and delete rows of a small table.
 */
public class Example
{
    /**
     * A row of the person table, as inserted or deleted.
     */
    record Person( int id, String name ) implements Insertable, Deletable
    {
        public String getTable()
        {
            return "person";
        }

        public ArrayList<String> getColumns()
        {
            return new ArrayList<>( List.of( "id", "name" ) );
        }

        public String getWhereClause()
        {
            return "id=?";
        }

        public int bindValues( PreparedStatement ps, int loc )
        {
            // Java evaluates arguments left to right, so bindParams binds the id at loc before the
            // name goes at loc + 1, which matches the order in getColumns.
            return SqlUtils.setString( ps, name, bindParams( ps, loc ) );
        }

        public int bindParams( PreparedStatement ps, int loc )
        {
            try
            {
                ps.setInt( loc, id );
            }
            catch ( SQLException e )
            {
                // Unchecked, because the binding methods declare no SQLException.
                throw new IllegalStateException( e );
            }
            return loc + 1;
        }
    }

    /**
     * A new name for the person with the given id.
     */
    record Rename( int id, String name ) implements Updatable
    {
        public String getTable()
        {
            return "person";
        }

        public ArrayList<String> getColumns()
        {
            return new ArrayList<>( List.of( "name" ) );
        }

        public String getWhereClause()
        {
            return "id=?";
        }

        /**
         * Reuses Person.bindParams so both records bind the id the same way; with loc 1 the name
         * takes 1, the id takes 2, and 3 is returned.
         */
        public int bindValues( PreparedStatement ps, int loc )
        {
            // The new name, then the id of the where clause.
            return new Person( id, name ).bindParams( ps, SqlUtils.setString( ps, name, loc ) );
        }
    }

    public static void main( String[] args ) throws SQLException
    {
        ConnectionPoolApi pool = PoolRegistry.getDefaultPool();
        Connection c = pool.getConnection();
        try ( Statement s = c.createStatement() )
        {
            // Throws if person already exists in the pool's database.
            s.execute( "CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(255))" );
        }
        SqlUtils.executeInsert( new Person( 1, "Ada" ), c );
        SqlUtils.executeInsert( new Person( 2, "Brian" ), c );
        SqlUtils.executeBatchInsert( List.of( new Person( 3, "Carol" ), new Person( 4, "Dennis" ) ), c );
        SqlUtils.executeUpdate( new Rename( 2, "Barbara" ), c );
        // Only the id matters here, for the where clause id=?.
        SqlUtils.executeDelete( new Person( 3, null ), c );

        try ( Statement s = c.createStatement(); ResultSet rs = s.executeQuery( "SELECT id, name FROM person ORDER BY id" ) )
        {
            while ( rs.next() )
            {
                // Given the steps above, this prints 1 Ada, 2 Barbara and 4 Dennis, one per line.
                System.out.println( rs.getInt( 1 ) + " " + rs.getString( 2 ) );
            }
        }
        pool.releaseConnection( c );
        pool.close();
    }
}
