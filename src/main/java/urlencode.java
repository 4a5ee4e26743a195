/**
 * Percent-encodes a fixed set of ASCII characters and copies every other character unchanged,
 * returning null for null input. For example, "a b&c" becomes "a%20b%26c".
 */
public class urlencode{

    public String encode(String str) {
    if (str == null) return null;

    // Initial capacity is the input length, enough when nothing
    // needs escaping.
    StringBuffer resultStr = new StringBuffer(str.length());
	char tmpChar;
    for (int i = 0; i < str.length(); i++) {
        tmpChar = str.charAt(i);

        // Only the characters listed are escaped. This includes '-' and '~', while '.', '_',
        // letters and digits pass through.
        switch (tmpChar) {
            case ' ':
                resultStr.append("%20");
                break;
            case '%':
                resultStr.append("%25");
                break;
            case '\n':
                resultStr.append("%0A");
                break;
            case '\r':
                resultStr.append("%0D");
                break;
            case '-':
                resultStr.append("%2D");
                break;
            case '&':
                resultStr.append("%26");
                break;
            case '+':
                resultStr.append("%2B");
                break;
            case '/':
                resultStr.append("%2F");
                break;
            case '?':
                resultStr.append("%3F");
                break;
            case '~':
                resultStr.append("%7E");
                break;
            case '#':
                resultStr.append("%23");
                break;
            case ':':
		resultStr.append("%3A");
		break;
            case '<':
                resultStr.append("%3C");
		break;
            case '=':
		resultStr.append("%3D");
		break;
            case '>':
                resultStr.append("%3E");
                break;

            // Characters outside the list, including non-ASCII ones, are copied as single chars
            // and are not turned into escaped UTF-8 bytes.
            default:
		resultStr.append(tmpChar);
		break;
        }
    }
    return resultStr.toString();
    }
}
