package app.chat.db;

public final class SqlStringUtil {

    /**
     * StringBuilder.append() 3 times
     *
     * @param sql StringBuilder
     * @param one first append
     * @param two second append
     * @param three third append
     */
    static public void appendAll(StringBuilder sql, String one, String two, String three) {
        // Appends to the given builder in order. A null argument appends the text "null".
        sql.append(one).append(two).append(three);
    }
}
