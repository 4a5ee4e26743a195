public class getinfo {

    /**
     * Returns the text between the first <key> and the next </key> of str, or null when either
     * tag is missing.
     */
    public String value(String key, String str) {
        int start = str.indexOf("<" + key + ">");
        if (start == -1) return null;
        // Skips the opening tag, which is the key plus the two angle brackets. For "info" that is
        // 6 chars.
        start += key.length() + 2;
        // The search starts after the opening tag, so a closing tag that comes earlier is not
        // matched.
        int end = str.indexOf("</" + key + ">", start);
        if (end == -1) return null;
        return str.substring(start, end);
    }
}
