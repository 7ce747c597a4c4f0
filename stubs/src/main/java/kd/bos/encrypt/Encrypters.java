// Stand-in for the host platform: reversible encoding of stored secrets. A value that is not encoded decodes to itself.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {

    private static final String PREFIX = "{enc}";

    public static String encode(String value) {
        return value == null ? null : PREFIX + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String value) {
        return value == null || !value.startsWith(PREFIX) ? value
            : new String(Base64.getDecoder().decode(value.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
}
