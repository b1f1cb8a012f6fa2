package app.jdbc;

import com.metaforge.util.StringUtil;

import lombok.SneakyThrows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The statement builders emit "?" placeholders; callers must bind values in the order those
 * appear.
 */
public class SqlUtils
{
	/**
	 * Appends the given items to the provided {@link StringBuilder}, comma separated and in parentheses.
	 * @param builder
	 * @param arrayList
	 */
	public static void appendList( StringBuilder builder, ArrayList<String> arrayList )
	{
		// An empty list yields "()".
		builder.append( '(' );
		for ( int i = 0; i < arrayList.size(); i++ )
		{
			builder.append( arrayList.get( i ) );
			if ( i < ( arrayList.size() - 1 ) )
			{
				builder.append( ',' );
			}
		}
		builder.append( ')' );
	}

	/*
	 * Appends the provided {@link StringBuilder} with parenthesis and question marks and takes an int as theSize as a the number of question marks
	 * @param builder
	 * @param theSize
	 */
	public static void appendPlaceholders( StringBuilder builder, int theSize )
	{
		// A size of 3 yields "(?,?,?)", and 0 yields "()".
		builder.append( '(' );
		for ( int i = 0; i < theSize; i++ )
		{
			builder.append( '?' );
			if ( i < ( theSize - 1 ) )
			{
				builder.append( ',' );
			}
		}
		builder.append( ')' );
	}

	/**
	 * Closes a result set, suppressing any Exceptions.
	 */
	public static void closeQuietly( ResultSet rs ) 
    {
		closeQuietly(rs, null );
	}

	/**
	 * Closes a result set, logging any Exceptions
	 * @param rs	a {@link ResultSet}
	 * @param logger	a {@link Logger}
	 */
	public static void closeQuietly( ResultSet rs, Logger logger ) 
    {
		closeAll(null, rs, logger);
	}

	/**
	 * Closes a statement, suppressing any Exceptions
	 * @param s the {@link Statement}
	 */
	public static void closeQuietly( Statement s ) 
    {
		closeStatement(s, null );
	}

	/**
	 * Closes a statement and resultset, suppressing any Exceptions.
	 */
	public static void closeQuietly( Statement s, ResultSet rs ) 
    {
		closeAll(s, rs, null );
	}

	/**
	 * Closes a ResultSet and Statement, logging any Exceptions
	 * @param s the {@link Statement}
	 * @param rs	a {@link ResultSet}
	 * @param logger
	 */
	public static void closeAll( Statement s, ResultSet rs, Logger logger ) 
    {
		// The result set is closed before its statement; either argument may be null, and a null
		// logger drops failures silently.
		if ( rs != null ) 
        {
			try 
            {
				rs.close();
			} 
            catch (SQLException ex) 
            {
				if (logger != null) 
                {
					logger.log(Level.WARNING, "Problem closing result set.", ex);
				}
			}
		}
		closeStatement( s, logger );
	}

	/**
	 * Closes a statement, logging any Exceptions.
	 * @param s the {@link Statement}
	 * @param logger	a {@link Logger}
	 */
	public static void closeStatement( Statement s, Logger logger ) 
    {
		if (s != null) 
        {
			try 
            {
				s.close();
			} 
            catch (SQLException ex) 
            {
				if (logger != null) 
                {
					logger.log(Level.WARNING, "Problem closing statement.", ex);
				}
			}
		}
	}

	public static String escapeQuotes( String val )
	{
		// Regex replacement: in the replacement string a doubled backslash stands for one literal
		// backslash, so it's becomes it\'s.
		return val.replaceAll( "'", "\\\\'" );
	}

	public static void appendQuoted( StringBuilder builder, String value )
	{
		builder.append( '\'' );
		// The value is appended as given; no escaping happens here.
		builder.append( value );
		builder.append( '\'' );
	}

	/**
	 * Returns a StringBuilder with the UPDATE statement that corresponds to this
	 * persistent object.&nbsp; The SQL statement will set all inserible fields and will have a WHERE clause
	 * containing the primary keys.
	 */
	public static StringBuilder buildUpdate(Updatable updatable)
	{
		return appendUpdate(updatable, new StringBuilder());
	}
	
	/**
	 * Appends an UPDATE statement that corresponds to this
	 * persistent object.&nbsp; The SQL statement will set all inserible fields and will have a WHERE clause
	 * containing the primary keys.
	 */
	public static StringBuilder appendUpdate(Updatable updatable, StringBuilder builder)
	{
		// If table or columns is null, the builder comes back unchanged.
		if( updatable.getTable() != null && updatable.getColumns() != null )
		{
			builder.append(SqlKeywords.UPDATE);
			builder.append(updatable.getTable());
			builder.append(SqlKeywords.SET);
			// Columns [name,email] with where clause "id=?" give "UPDATE t SET name=?,email=?
			// WHERE id=?". WHERE is always appended here, unlike appendDelete.
			for (int i = 0; i < updatable.getColumns().size(); i++) 
			{
				builder.append(updatable.getColumns().get(i));
				builder.append(SqlKeywords.EQQ);
				if (i < (updatable.getColumns().size()-1)) 
				{
					builder.append(SqlKeywords.COMMA);
				}
			}
			builder.append(SqlKeywords.WHERE);
			builder.append(updatable.getWhereClause());
		}
		return builder;
	}

    /**
	 * Appends an INSERT statement that corresponds to this
	 * persistent object.&nbsp; The SQL statement will use a prepared statement of this form:<br>
     * INSERT TABLE (a,b,c) VALUES (?,?,?)
	 */
	public static StringBuilder appendInsert( Insertable persisted, StringBuilder builder ) 
	{
		// Columns [a,b] give "INSERT  INTO t(a,b) VALUES (?,?)".
		if( persisted.getTable() != null && persisted.getColumns()!= null )
		{
			builder.append(SqlKeywords.INSERT_INTO);
			builder.append(persisted.getTable());
			appendList( builder, persisted.getColumns() );
			builder.append(SqlKeywords.VALUES);
			appendPlaceholders( builder, persisted.getColumns().size() );
		}
		return builder;
	}
	
	/**
	 * Returns a StringBuilder with the INSERT statement that corresponds to this
	 * persistent object.&nbsp; The SQL statement will use a prepared statement of this form:<br>
     * INSERT TABLE (a,b,c) VALUES (?,?,?)
	 */
	public static StringBuilder buildInsert( Insertable persisted )
	{
		return appendInsert(persisted, new StringBuilder());
	}
	
	/**
	 * Returns a StringBuilder with the DELETE statement that corresponds to this
	 * persistent object, including its WHERE clause.&nbsp; The SQL statement will use a prepared statement of this form:<br>
     * DELETE FROM TABLE WHERE id=581
     * @param d the {@link Deletable}
	 * @return	a {@link StringBuilder}
	 */
	public static StringBuilder buildDelete( Deletable d )
	{
		return buildDelete(d, true);
	}

	/**
	 * Returns a StringBuilder with the DELETE statement that corresponds to this
	 * persistent object.&nbsp; The SQL statement will use a prepared statement of this form:<br>
     * DELETE FROM TABLE WHERE id=581
     * @param d the {@link Deletable}
	 * @param include	the boolean value to append the WHERE clause
	 * @return	a {@link StringBuilder}
	 */
	public static StringBuilder buildDelete( Deletable d, boolean include)
	{
		return appendDelete(d, new StringBuilder(), include);
	}
	
	/**
	 * Appends a DELETE statement that corresponds to this
	 * persistent object.&nbsp; The SQL statement will use a prepared statement of this form:<br>
     * DELETE FROM TABLE WHERE id=581
	 */
	public static StringBuilder appendDelete( Deletable persisted, StringBuilder builder )
	{
		return appendDelete(persisted, builder, true);
	}
	
	/**
	 * Appends a DELETE statement that corresponds to this
	 * persistent object.&nbsp; The SQL statement will use a prepared statement of this form:<br>
     * DELETE FROM TABLE WHERE id=581
	 */
	public static StringBuilder appendDelete( Deletable persisted, StringBuilder builder, boolean include )
	{
		builder.append(SqlKeywords.DELETE_FROM);
		builder.append(persisted.getTable());
		// With include false, or an empty where clause, the statement has no WHERE and covers
		// every row of the table.
		if (include)
        {
			String whereClause = persisted.getWhereClause();
			if (!StringUtil.isEmpty(whereClause))
			{
				builder.append(SqlKeywords.WHERE);
				builder.append(whereClause);
			}
		}
		return builder;
	}

	/**
	 * Returns true if the statement executed without error.
	 */
	public static boolean executeUpdate(Updatable updatable, Connection c)  throws SQLException {
		boolean success = false;
		PreparedStatement ps = null;

		try {
			// The method returns true whenever it returns at all; failures surface as
			// SQLException.
			ps = c.prepareStatement(buildUpdate(updatable).toString());
			updatable.bindValues(ps, 1);
			ps.execute(); 
			ps.close();
			ps = null;
			success=true;
		} catch (SQLException sqe) {
			throw sqe;
		} finally {
			closeQuietly(ps);
		}
		return success;
	}

	/**
	 * Returns true if the statement executed without error.
	 */
	public static boolean executeDelete(Deletable d, Connection c)  throws SQLException {
		return executeDelete(d, c, true);
	}

	/**
	 * Returns true if the statement executed without error.
	 */
	public static boolean executeDelete(Deletable d, Connection c, boolean include)  throws SQLException {
		boolean success = false;
		PreparedStatement ps = null;

		try {
			ps = c.prepareStatement(buildDelete(d, include).toString());
			d.bindParams( ps, 1 );
			ps.execute(); 
			ps.close();
			ps = null;
			success=true;
		} catch (SQLException sqe) {
			throw sqe;
		} finally {
			closeQuietly(ps);
		}
		return success;
	}

	/**
	 * Returns true if the statement executed without error.
	 */
	public static boolean executeInsert(Insertable persisted, Connection c)  throws SQLException {
		boolean success = false;
		PreparedStatement ps = null;

		try {
			ps = c.prepareStatement(buildInsert(persisted).toString());
			persisted.bindValues(ps, 1);
			ps.execute(); 
			ps.close();
			ps = null;
			success=true;
		} catch (SQLException sqe) {
			throw sqe;
		} finally {
			closeQuietly(ps);
		}
		return success;
	}

	/**
	 * Returns true if the statement executed without error.
	 */
	public static boolean executeBatchInsert( List<? extends Insertable> batch, Connection c )   throws SQLException 
	{
		PreparedStatement ps = null;
		boolean success = false;

		// A null or empty list returns false without touching the connection.
		if ( ( batch != null ) && ( !batch.isEmpty() ) ) 
		{
			// The SQL is built from the first element only, so every element must share its table
			// and column list.
			Insertable persisted = batch.get( 0 );
			try {
				ps = c.prepareStatement( SqlUtils.buildInsert( persisted ).toString() );
				for ( Insertable p : batch )
                {
					p.bindValues(ps, 1);
					// Each element runs as its own execute call on the same statement, not as a
					// JDBC batch.
					ps.execute();
				}
				ps.close();
				ps = null;
				success = true;
			} 
			catch ( SQLException sqe ) 
			{
			   throw sqe;
			} 
			finally
			{
				closeQuietly( ps );
			}
		}
		return success;
	}
	
	/**
	 * Sets the given index with an appropriate date value or the Date being null.
	 * @param date	{@link Date}
	 * @param index	location of the Date
	 * @param statement	a {@link PreparedStatement}
	 * @return	the next parameter index
	 */
	public static int setDate( PreparedStatement statement, Date date, int index ) throws SQLException
	{
		if( date == null )
		{
			// Either branch uses index and returns index + 1.
			statement.setNull( index++, Types.DATE );
		}
		else 
		{
			statement.setDate( index++, new java.sql.Date( date.getTime() ) );
		}
		
		return index;
	}
	
	/**
	 * Sets the given index with an appropriate java.sql.Date value or the Date being null.
	 * @param index	location of the Date
	 * @param statement	a {@link PreparedStatement}
	 * @param date	{@link java.sql.Date}
	 * @return	the next parameter index
	 */
	public static int setSqlDate( PreparedStatement statement, java.sql.Date date, int index ) throws SQLException
	{
		if( date == null )
		{
			statement.setNull( index++, Types.DATE );
		}
		else 
		{
			statement.setDate( index++, date );
		}
		
		return index;
	}
	
	/**
	 * Sets the string value or a null value
	 * @param ps	the {@link PreparedStatement}
	 * @param value	a {@link String}
	 * @param index	an int
	 * @return	an int
	 */
	@SneakyThrows
	public static int setString( PreparedStatement ps, String value, int index )
	{
		// An empty string is stored as NULL, never as ''.
		if( StringUtil.isEmpty( value ) )
		{
			ps.setNull( index++, Types.VARCHAR );
		}
		else 
		{
			ps.setString( index++, value );
		}
		return index;
	}
	
	/**
	 * Sets the value of the float or a null value
	 * @param value	the float value
	 * @param index	the int index
	 * @param ps	the {@link PreparedStatement}
	 * @return	an int
	 * @throws	SQLException
	 */
	public static int setFloat( PreparedStatement ps, float value, int index ) throws SQLException
	{
		// NaN serves as the null marker; any other float, infinities included, goes through
		// setFloat.
		if( Float.isNaN( value ) )
		{
			ps.setNull( index++, Types.FLOAT );
		}
		else 
		{
			ps.setFloat( index++, value );
		}		
		return index;
	} 

	/**
	 * Appends a {@link Calendar} date to a {@link StringBuilder} with the flag isTimeStamp
	 * @param builder	a {@link StringBuilder}
	 * @param calendar	a {@link Calendar}
	 * @param isTimeStamp	a boolean
	 */
	public static void appendDate(StringBuilder builder, Calendar calendar, boolean isTimeStamp)
	{
		if(isTimeStamp)
		{
			appendTimestamp(builder, calendar);	
		}
		else
		{
			// Produces 'YYYY-MM-DD'. The year is not padded.
			builder.append("'");
			builder.append(calendar.get(Calendar.YEAR));
			builder.append("-");
			// Calendar.MONTH is zero-based, hence the +1.
			appendTwoDigits(builder, calendar.get(Calendar.MONTH)+1);
			builder.append("-");
			appendTwoDigits(builder, calendar.get(Calendar.DAY_OF_MONTH));
			builder.append("'");
		}
	}
	
	/**
	 * Conditional check to append a 0 to the {@link StringBuilder} if the value is less than 10
	 * @param builder	a {@link StringBuilder}
	 * @param i	an int representing value
	 */
	public static void appendTwoDigits(StringBuilder builder, int i)
	{
		// Only one digit gets padded; values of 100 or more print in full.
		if(i<10) builder.append("0");
		builder.append(i);
	}
	
	/**
	 * Appends a Calendar to a {@link StringBuilder} as a timestamp
	 * @param builder	a {@link StringBuilder}
	 * @param calendar	a {@link Calendar}
	 */
	public static void appendTimestamp(StringBuilder builder, Calendar calendar)
	{
		builder.append("'");
		// The timestamp has no separators, 'YYYYMMDDhhmmss', with a 24-hour clock.
		builder.append(calendar.get(Calendar.YEAR));
		appendTwoDigits(builder, calendar.get(Calendar.MONTH)+1);
		appendTwoDigits(builder, calendar.get(Calendar.DAY_OF_MONTH));
		appendTwoDigits(builder, calendar.get(Calendar.HOUR_OF_DAY));
		appendTwoDigits(builder, calendar.get(Calendar.MINUTE));
		appendTwoDigits(builder, calendar.get(Calendar.SECOND));
		builder.append("'");
	}
	
	/**
	 * Builds a query selecting all records from the table whose occur timestamp
	 * is at or after theTimeStart and, if theTimeEnd is given, at or before theTimeEnd.
	 * @param theTimeStart	calendar
	 * @param theTimeEnd	calendar, or null
	 * @param tableName	name of table
	 * @return	a {@link StringBuilder}
	 */
	public static StringBuilder occurQuery(Calendar theTimeStart, Calendar theTimeEnd, String tableName )
	{
		StringBuilder b = new StringBuilder();
		b.append( SqlKeywords.SELECT_STAR_FROM );
		// The table name is appended unquoted and as given.
		b.append( tableName );
		b.append( SqlKeywords.WHERE );
		b.append( ColumnNames.OCCUR_COLUMN );
		b.append( SqlKeywords.GTE );
		SqlUtils.appendTimestamp( b, theTimeStart );
		// Without an end time, the range is open-ended.
		if (theTimeEnd != null)
		{
			b.append( SqlKeywords.AND );
			b.append( ColumnNames.OCCUR_COLUMN );
			b.append( SqlKeywords.LTE );
			SqlUtils.appendTimestamp( b, theTimeEnd );
		}
		return b;
	}
	
}
