/*
 * Names the SAP function and the input fields, clauses and result tables a dynamic query passes
 * through it.
 */
package com.tordetro.model.ref;

public class RefSapRFC {
	
	     /**
	      * None of these fields is final, so any code can reassign them at runtime.
	      */
	     public static String NAME = "ZDVSUM_DYNAMIC_QUERY";
		
		 public static String INPUT_FIELDS = "IV_FIELDS";
		 public static String INPUT_FROM_CLAUSE = "IV_FROM_CLAUSE";
		public static String INPUT_WHERE_CLAUSE = "IV_WHERE_CLAUSE";		
		public static String INPUT_GROUPBY_CLAUSE = "IV_GROUP_BY_CLAUSE";
		public static String INPUT_R_CLAUSE = "IV_CON";
		public static String M_MINUS_S_CLAUSE = "CON_TAB";
		public static String TABLE_RESULT = "ET_TAB";
		public static String TABLE_RESULT_COLUMN ="IV_RESULT";

}
