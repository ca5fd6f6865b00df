/*
 * Stand-in for the beacon library (org.altbeacon.beacon), written from this project's calls; see
 * README. An identifier of a beacon or a region: a UUID, a 16-bit number or other bytes.
 */
package org.altbeacon.beacon;

import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Pattern;

public class Identifier {
    private static final Pattern HEX = Pattern.compile("^0x[0-9A-Fa-f]*$");
    private static final Pattern DECIMAL = Pattern.compile("^[0-9]+$");
    private static final Pattern UUID_TEXT =
            Pattern.compile("^[0-9A-Fa-f]{8}-?[0-9A-Fa-f]{4}-?[0-9A-Fa-f]{4}-?[0-9A-Fa-f]{4}-?[0-9A-Fa-f]{12}$");

    private final byte[] value;

    private Identifier(byte[] value) {
        this.value = value;
    }

    /**
     * @param text a UUID, a decimal number from 0 to 65535, or hex bytes after "0x"
     * @throws IllegalArgumentException for any other text
     */
    public static Identifier parse(String text) {
        if (text == null) {
            throw new NullPointerException("Identifiers cannot be constructed from null");
        }
        if (DECIMAL.matcher(text).matches()) {
            return fromInt(Integer.parseInt(text));
        }
        if (UUID_TEXT.matcher(text).matches()) {
            return fromHex(text.replace("-", ""));
        }
        if (HEX.matcher(text).matches() && text.length() % 2 == 0) {
            return fromHex(text.substring(2));
        }
        throw new IllegalArgumentException("Unable to parse identifier: " + text);
    }

    /**
     * @param intValue from 0 to 65535, kept as two bytes
     */
    public static Identifier fromInt(int intValue) {
        if (intValue < 0 || intValue > 0xFFFF) {
            throw new IllegalArgumentException("Identifiers can only be constructed from integers between 0 and 65535");
        }
        return new Identifier(new byte[]{(byte) (intValue >> 8), (byte) intValue});
    }

    private static Identifier fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new Identifier(bytes);
    }

    /**
     * @throws UnsupportedOperationException for an identifier longer than two bytes
     */
    public int toInt() {
        if (value.length > 2) {
            throw new UnsupportedOperationException("Only supported for Identifiers with max byte length of 2");
        }
        int result = 0;
        for (byte b : value) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    /**
     * @return decimal for two bytes, a lowercase UUID for sixteen, else "0x" and hex
     */
    @Override
    public String toString() {
        if (value.length == 2) {
            return Integer.toString(toInt());
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b));
        }
        if (value.length == 16) {
            return UUID.fromString(hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-"
                    + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20)).toString();
        }
        return "0x" + hex;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier && Arrays.equals(value, ((Identifier) other).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
