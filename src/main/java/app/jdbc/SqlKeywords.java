/*
 * SQL fragments that callers join into statement text. Keywords carry their own surrounding
 * spaces, while operators and punctuation carry none. For columns a and b, SqlUtils.appendUpdate
 * joins UPDATE, the table, SET, then each column with EQQ and COMMA, then WHERE, giving "UPDATE t
 * SET a=?,b=? WHERE ...".
 */
package app.jdbc;

public interface SqlKeywords
{
	/**
	 * Statement-opening keywords have only a trailing space, since nothing comes before them.
	 */
	public static final String	SELECT				= "SELECT ";
	public static final String	DELETE				= "DELETE ";
	public static final String	UPDATE				= "UPDATE ";
	public static final String	INSERT				= "INSERT ";
	public static final String	FROM				= " FROM ";
	public static final String	AND					= " AND ";
	public static final String	INTO				= " INTO ";
	public static final String	SET					= " SET ";
	public static final String	COMMA				= ",";
	public static final String	WHERE				= " WHERE ";
	public static final String	HAVING				= " HAVING ";
	public static final String	LIMIT				= " LIMIT ";
	public static final String	UNION				= " UNION ";
	public static final String	AS					= " AS ";
	public static final String	GROUP_BY			= " GROUP BY ";
	public static final String	ORDER_BY			= " ORDER BY ";
	public static final String	EQ					= "=";
	public static final String	NEQ					= "!=";
	public static final String	LT					= "<";
	public static final String	GT					= ">";
	public static final String	LTE					= "<=";
	public static final String	GTE					= ">=";
	public static final String	LTGT				= "<>";
	public static final String	Q					= "?";
	public static final String	OR					= " OR ";
	public static final String	LIKE				= " LIKE ";
	public static final String	DESC				= " DESC ";
	public static final String	ASC					= " ASC ";
	public static final String	DISTINCT			= " DISTINCT ";
	/**
	 * COUNT_P, like LOWER_F, F_DATE and F_MAX, opens a call whose closing parenthesis the caller
	 * must append.
	 */
	public static final String	COUNT_P				= " COUNT(";
	public static final String	VALUES				= " VALUES ";
	public static final String	OPAREN				= " ( ";
	public static final String	CPAREN				= " ) ";
	public static final String	IS_NULL				= " is NULL ";
	/**
	 * The Q_COMMA constants end with a comma, so the list still needs a final Q: Q_COMMA2 plus Q
	 * gives "?,?,?".
	 */
	public static final String	Q_COMMA  			= "?,";
	public static final String	Q_COMMA2			= "?,?,";
	public static final String	Q_COMMA3			= "?,?,?,";
	public static final String	Q_COMMA4			= "?,?,?,?,";
	public static final String	EQQ	 				= "=?";
	public static final String	EQZ	 				= "=0 ";
	public static final String	NEQZ 				= "!=0 ";
	/**
	 * Closes a column list and opens the value list: OPAREN, columns, VALUES_P, placeholders,
	 * CPAREN.
	 */
	public static final String	VALUES_P			= " )  VALUES  ( ";
	public static final String	EQQ_COMMA  			= "=?,";
	/**
	 * Has two spaces after DELETE, as INSERT_INTO does; SQL reads them as one.
	 */
	public static final String	DELETE_FROM			= "DELETE  FROM ";
	public static final String	INSERT_INTO			= "INSERT  INTO ";
	public static final String	SELECT_STAR_FROM	= "SELECT * FROM ";
	public static final String	PERIOD				= ".";
	public static final String	LOWER_F				= " LOWER(";
	public static final String	ON					= " ON ";
	public static final String	JOIN				= " JOIN ";
	public static final String	STAR				= "*";
	public static final String	INET_ATON_Q			= " inet_aton(?) ";
	public static final String	F_DATE				= "DATE(";
	public static final String	F_MAX				= "MAX(";
	public static final String	F_NOW				= "NOW()";
	public static final String	PERCENT				= "%";
	public static final String	TMP					= " TMP ";
}
