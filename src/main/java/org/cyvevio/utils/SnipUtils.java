/*
 * Holds SQL keywords, fragments and templates with numbered {n} placeholders as public static
 * strings, together with a debug renderer for Snip objects. snipToString writes a <snip> line
 * through buildString, then renders any fetch sub-snips through buildFetch. buildFetch calls
 * snipToString(int, Snip) for each child at a deeper indent, so nested fetches are rendered
 * recursively as indented pseudo-XML. snipToSQLString gives a one-line form with only the query
 * and paging values.
 */
package org.cyvevio.utils;

import java.util.Arrays;

import org.cyvevio.impl.Snip;

/**
 * The Snip HELPER
 */
public class SnipUtils {
    public static String ASTERICS = "*";
    public static String COMMA = " , ";
    public static String SEMICOLON = ";";
    public static String WHERE = " WHERE ";
    public static String QU = " ? ";
    public static String LB = " ( ";
    public static String LBQURB = " (?) ";
    public static String RB = " ) ";
    public static String EQQU = " = ? ";
    public static String EQ = " = ";
    public static String DISTINCT = " DISTINCT ";
    public static String ORDER_BY = " ORDER BY ";
    public static String AND = " AND ";
    public static String NN = "";
    public static String SP = " ";

    public static String NL = "\n";
    public static String BLOB = "BLOB";
    public static String CLOB = "CLOB";
    public static String CHAR = "CHAR";
    public static String NUMBER = "NUMBER";
    public static String TIMESTAMP = "TIMESTAMP";
    public static String VARCHAR = "VARCHAR";
    public static String ZERO = "0";
    public static String UNDERLINE = "_";
    public static String NULL = " NULL ";
    public static String NOT_NULL = " NOT NULL ";
    public static String UNIQUE = " UNIQUE ";
    public static String IS_NULL = "IS NULL";
    public static String IS_NOT_NULL = "IS NOT NULL";
    /**
     * The int 0 is concatenated into the string, so the value is "DROP TABLE {0}".
     */
    public static String DROP_TABLE = "DROP TABLE {" + 0 + "}";
    public static String NOT = "NOT";
    public static String DOT = ".";
    public static String DOT_ASTERICS = ".*";
    /**
     * Evaluates to " {0}.{1} = {2}.{3} ", which sets two qualified names equal.
     */
    public static String JOIN = SP + "{0}." + "{1}" + " = " + "{2}." + "{3}" + SP;

    public static String CREATE_INDEX_COPY = "CREATE INDEX {0} ON {1}({2})";
    public static String FOREIGN_KEY_COPY = " FOREIGN KEY ({0}) REFERENCES {1}({2})";


    /*-------------------format constants---------------------*/
    public static String CREATE_INDEX = "CREATE {2} INDEX INDX_{0}_{1} ON {3}({4})";

    public static String ALTER_TABLE_ADD = "ALTER TABLE {0} ADD {1}";

    public static String SELECT_FROM = "SELECT {0} {1} FROM {2} {3}";


    public static String INSERT_INTO = "INSERT INTO {0} ({1}) VALUES({2})";

    public static String UPDATE_WHERE = "UPDATE {0} SET {1} {2}";

    public static String CREATE_TABLE = "CREATE TABLE {0} (\n{1}\n)";

    public static String ALTER_TABLE_PK = "ALTER TABLE {0} ADD CONSTRAINT {1} "
            + " PRIMARY KEY ({2})";

    public static String ALTER_TABLE_CHANGE = "ALTER TABLE {0} ALTER COLUMN {1}";

    /**
     * Concatenating SP puts two spaces between DELETE and FROM.
     */
    public static String DELETE_FROM = "DELETE " + SP + "FROM {0} {1} {2}";

    /**
     * Uses indent level 0, so buildString starts the output with a newline, and the closing tag
     * goes on its own line followed by a newline.
     */
    public static String snipToString(Snip snip) {

        StringBuilder sb = buildString(0, snip);
        Snip[] subSnips = snip.getFetch();
        if (subSnips != null && subSnips.length > 0) {
            buildFetch(1, sb, subSnips);
        }
        sb.append(" \n</snip>\n");

        return sb.toString();
    }

    /**
     * Each level of index adds two spaces of indent. The closing tag moves to a new, indented line
     * only when fetch children were written; otherwise it follows the opening line directly.
     */
    public static String snipToString(int index, Snip snip) {

        StringBuilder sb = buildString(0 + index, snip);
        Snip[] subSnips = snip.getFetch();
        if (subSnips != null && subSnips.length > 0) {
            buildFetch(1 + index, sb, subSnips);
            sb.append(NL);
            sb.append(LangUtils.repeat("  ", index));
        }
        sb.append("</snip>");

        return sb.toString();
    }

    private static StringBuilder buildString(int index, Snip snip) {
        String data = "null";
        // Params shows only the first row of data, and prints "null" when data is missing, empty
        // or its first row is null.
        if (snip.getData() != null && snip.getData().length > 0 && snip.getData()[0] != null) {
            data = Arrays.toString(snip.getData()[0]);
        }
        StringBuilder sb = new StringBuilder();
        if (index == 0) {
            sb.append(NL);
        }
        sb.append(LangUtils.repeat("  ", index));

        sb.append("<snip>" +
                " Entity:  " + snip.entity +
                "  Type: " + snip.type +
                " Query:  " + snip.query +
                "  Params: " + data +
                "   Fields: " + Arrays.toString(snip.fields) +
                ("  Offset/Limit: " + snip.fromRow + " / " + snip.fetchSize));
        return sb;
    }

    /**
     * Each child is rendered at index + 2 and then trimmed, which strips its own leading indent.
     * The child line is then re-indented at index + 1, between <fetch> and </fetch> lines written
     * at index. At top level this puts <fetch> at two spaces and each child at four.
     */
    private static void buildFetch(int index, StringBuilder sb, Snip[] subSnips) {
        sb.append(NL);
        sb.append(LangUtils.repeat("  ", index));
        sb.append("<fetch>");
        for (int i = 0; i < subSnips.length; i++) {
            sb.append(NL);
            sb.append(LangUtils.repeat("  ", index + 1));
            sb.append(snipToString(index + 2, subSnips[i]).trim());
        }
        sb.append(NL);
        sb.append(LangUtils.repeat("  ", index));
        sb.append("</fetch>");
    }

    /**
     * Unlike snipToString, this leaves out entity, type, params, fields and fetch children.
     */
    public static String snipToSQLString(Snip snip) {
        return "  " + snip.query +
                ("  Offset/Limit: " + snip.fromRow + " / " + snip.fetchSize);
    }
}
