public class DecomposeUnicode {

    // Base letter and tone of each pair U+1EA0..U+1EF9 (upper case, then lower case).
    private static final String BASE = "AA\u00c2\u00c2\u00c2\u00c2\u00c2\u0102\u0102\u0102\u0102\u0102"
        + "EEE\u00ca\u00ca\u00ca\u00ca\u00caIIOO\u00d4\u00d4\u00d4\u00d4\u00d4\u01a0\u01a0\u01a0\u01a0\u01a0"
        + "UU\u01af\u01af\u01af\u01af\u01afYYYY";
    private static final String TONE = "431032410324432103243443103241032443103240432";
    private static final String MARK = "\u0300\u0301\u0303\u0309\u0323";

    /**
     * Writes each precomposed Vietnamese letter as its base letter followed by one combining tone
     * mark, e.g. U+1EBF as U+00EA U+0301. Every other character is kept.
     */
    public String getUnicodeComposeString(String s) {
        // The capacity is only a starting size, since each letter in range becomes two chars. A
        // null s throws NullPointerException here.
        StringBuffer result = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Everything outside the 90 code points U+1EA0..U+1EF9, including text that is already
            // decomposed, is copied unchanged.
            if (c < 0x1EA0 || c > 0x1EF9) {
                result.append(c);
                continue;
            }
            // Upper and lower case share one entry. For U+1EBF: (0x1EBF - 0x1EA0) / 2 = 31 / 2 =
            // 15, which gives base U+00CA. The char is odd, so the base becomes U+00EA and tone
            // digit 1 selects U+0301.
            int n = (c - 0x1EA0) / 2;
            char base = BASE.charAt(n);
            // The lower case of a Latin-1 base is 0x20 above it, of A-breve, O-horn and U-horn one.
            if (c % 2 == 1) base += (base < 0x100) ? 0x20 : 1;
            // Each TONE digit is an index into MARK, so it must stay within 0..4.
            result.append(base).append(MARK.charAt(TONE.charAt(n) - '0'));
        }
        return result.toString();
    }
}
