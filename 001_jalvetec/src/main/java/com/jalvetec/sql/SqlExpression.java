package com.jalvetec.sql;

/**
 * Partial sql 92 specification
 */
public enum SqlExpression {

	/*********************************************************************************************************************************
	* Query expressions
	 **********************************************************************************************************************************/
	// DELETE FROM table_name WHERE column_name = some_value
	DELETE("DELETE"),
	// SELECT col1, col2,... FROM tab1,tab2,tab3 WHERE dist_field BETWEEN x and y AND col1=value
	SELECT("SELECT"),
	/*********************************************************************************************************************************
	* Clause expressions
	 **********************************************************************************************************************************/
	FROM("FROM"),
	WHERE("WHERE"),
	// ORDER BY Orders = LISTFIELDS(group1)
	ORDER_BY("ORDER BY"),
	COUNT("COUNT"),
	DESC_ORDER("DESC"),
	// SELECT Distinct(col1), col2 ,... FROM Table GROUP BY col1
	GROUP_BY("GROUP BY"),
	LINIT("LIMIT"),



	/*********************************************************************************************************************************
	* Conditional expressions
	 **********************************************************************************************************************************/
	// /*************************/
	//             AND OR EXPRESSIONS
	// /*************************/
	AND("AND"),


	// /*************************/
	//             MATCHING EXPRESSIONS
	// /*************************/
	LIKE("LIKE", true),
	// columnX BETWEEN x AND y
	BETWEEN("BETWEEN", true),
	// columnX NOT IN ('a', 'b','c', 'd')
	NOT_IN("NOT IN"),
	REGEXP("REGEXP", true),
	// /*************************/
	//             COMPARISON EXPRESSIONS
	// /*************************/
	GREATER_THAN(">=", true),
	LOWER_THAN("<=", true),


    REGEXP_LIKE("REGEXP_LIKE(%s,'%s')", true),
    IN("IN"),
	UNION_ALL("UNION ALL");


	private final String expression;
	private boolean isCondition = false;

	private SqlExpression(String expression) {
		this.expression = expression;
	}

	private SqlExpression(String expression, boolean condition) {
		this.expression = expression;
		isCondition = condition;
	}

	public String getExpression() {
		return expression;
	}

	@Override
	public String toString() {
		return expression;
	}

	public static boolean isCondition(String candidate){
		if(candidate != null){
            for (SqlExpression sqlExpression : SqlExpression.values()) {
                if(sqlExpression.isCondition && candidate.startsWith(sqlExpression.getExpression())){
                    return true;
                }
            }
			return false;
		}else{
			return false;
		}
	}
}
