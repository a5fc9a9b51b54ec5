/*
 * Stand-in for the licence library's policy (outside code that can't be had here). The licence
 * stand-in always refuses, so the policy keeps no state.
 */
package b.b.a.b.a;

import android.content.Context;

public class ServerManagedPolicy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
