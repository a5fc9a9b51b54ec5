/*
 * Stand-in for the licence library's obfuscator (outside code that can't be had here). The
 * licence stand-in stores no response, so there is nothing to obfuscate.
 */
package b.b.a.b.a;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String packageName, String deviceId) {
    }
}
