/*
 * Keeps nine device identifier strings in one public static array that other code reads directly;
 * the class has no behaviour of its own.
 */
package in.midevik.journal.util;

public class TestDeviceIds {
    public static final String[] testDeviceIds = new String[] {
            "93911F7FC5BC4C148BE28A3EA3B988F1",
            "3356858BDAF7155902D7347DD3256DDD",
            "CF2817F314FC9C491C00496C266B65EF",
            "A0308C96FA45D032F4B9551E592BB3FE",
            "CB77DD29D2B240F22D6CB921C0A17F19",
            "300741202254F305D90710E163C82A5E",
            "74900109AFA58A0CE0F5CDEA43A7FF71",
            "2CA1F85A66AADF9A50ED85B4C4B91478",
            "5BC6C99FC1CE7AD7C45F36825024A870"
    };
}
