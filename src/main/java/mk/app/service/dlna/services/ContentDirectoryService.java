package mk.app.service.dlna.services;

/**
 * Holds string tokens for building UPnP ContentDirectory search criteria.
 */
public class ContentDirectoryService {
	/**
	 * UPnP search language syntax elements.
	 */
	public interface SearchCriteria {
		/**
		 * When tokens are joined into a criteria expression, SPACE separates them. Property values
		 * are wrapped in dQuote. An ASTERISK on its own matches all objects.
		 */
		public interface Syntax {
			public static final String SPACE = " ";
			public static final String ASTERISK = "*";

			/* Quotation mark, indicates beginning and end of a property value. */
			public static final String dQuote = "\"";

			/* Equal operator. */
			public static final String relOp_EQUAL = "=";

			public static final String relOp_NOT_EQUAL = "!=";

			/* Logical AND. */
			public static final String and = "and";

			/* Logical OR. */
			public static final String or = "or";

			/* True if the left operand is a substring of the right operand. */
			public static final String contains = "contains";

			/* False if the left operand is a substring of the right operand. */
			public static final String doesNotContain = "doesNotContain";

			/* True if instances exist for the property being tested. */
			public static final String exists = "exists";

			/**
			 * These are ordering comparisons between a property and a quoted value.
			 */
			public static final String relOp__GREATER_THAN = ">";

			public static final String relOp__GREATER_OR_EQUAL = ">=";

			public static final String relOp__SMALLER_THAN = "<";

			public static final String relOp_SMALLER_OR_EQUAL = "<=";

			public static final String TRUE = "true";
			public static final String FALSE = "false";

			/**
			 * This tests whether a class value lies at or below a given class in the UPnP class
			 * hierarchy.
			 */
			public static final String derivedfrom = "derivedfrom";
			public static final String parenthesesLeft = "(";
			public static final String parenthesesRight = ")";

		}
	}
}
