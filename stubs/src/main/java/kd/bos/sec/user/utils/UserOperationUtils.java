/* Stand-in for the Kingdee Cosmic platform: user name helpers (simple pinyin), written from the callers. */
package kd.bos.sec.user.utils;

import java.nio.charset.Charset;

public class UserOperationUtils {
    /** GB2312 codes (high byte * 256 + low byte) where the level-1 Chinese characters of each initial start. */
    private static final int[] STARTS = {45217, 45253, 45761, 46318, 46826, 47010, 47297, 47614, 48119, 49062, 49324,
            49896, 50371, 50614, 50622, 50906, 51387, 51446, 52218, 52698, 52980, 53689, 54481, 55290};
    private static final char[] INITIALS = "ABCDEFGHJKLMNOPQRSTWXYZ".toCharArray();

    /** The first letter of each character's pinyin (letters and digits kept, upper case). */
    public static String getFirstSpellByName(String name) {
        StringBuilder spell = new StringBuilder();
        Charset gb2312 = Charset.forName("GB2312");
        for (char c : name.toCharArray()) {
            if (c < 128) {
                if (Character.isLetterOrDigit(c)) {
                    spell.append(Character.toUpperCase(c));
                }
                continue;
            }
            byte[] bytes = String.valueOf(c).getBytes(gb2312);
            if (bytes.length < 2) {
                continue;
            }
            int code = (bytes[0] & 0xff) * 256 + (bytes[1] & 0xff);
            for (int i = INITIALS.length - 1; i >= 0; i--) {
                if (code >= STARTS[i] && code < STARTS[i + 1]) {
                    spell.append(INITIALS[i]);
                    break;
                }
            }
        }
        return spell.toString();
    }
}
