/*
 * Stand-in for the licence library's callback interface (outside code that can't be had here):
 * a(reason) is the refusal, b(reason) the grant, c(errorCode) an error.
 */
package b.b.a.b.a;

public interface LicenseCheckerCallback {
    void a(int reason);

    void b(int reason);

    void c(int errorCode);
}
