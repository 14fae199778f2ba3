// Stand-in for the obfuscator's runtime class sdk.SDK (no registry serves it). The names it is asked
// about are hidden; this stand-in decodes none of them and refuses every call.
package sdk;

public final class SDK {
    private SDK() {
    }

    public static boolean checkType(Object value, String hiddenName, int key) {
        throw new UnsupportedOperationException("sdk.SDK.checkType: the checked type name is hidden (" + hiddenName + ")");
    }

    public static String hash(String value) {
        throw new UnsupportedOperationException("sdk.SDK.hash: the compared value is hidden");
    }
}
