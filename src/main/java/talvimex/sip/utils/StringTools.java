package talvimex.sip.utils;

/** 文本判断与截取。 */
public class StringTools {
    /** null、空串或只有空白。 */
    public static boolean isNull(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** 以 1 开头的 11 位数字。 */
    public static boolean isChinaMobilePhoneNumber(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    /** src 中 start 之后、end 之前的文本；空的 start 表示开头，空的 end 表示结尾；找不到标记时为 null。 */
    public static String getValue(String src, String start, String end) {
        int from = start.length() == 0 ? 0 : src.indexOf(start);
        if (from < 0) {
            return null;
        }
        from += start.length();
        int to = end.length() == 0 ? src.length() : src.indexOf(end, from);
        return to < 0 ? null : src.substring(from, to);
    }
}
