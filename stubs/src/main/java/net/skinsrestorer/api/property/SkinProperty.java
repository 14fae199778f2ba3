// SkinsRestorer stand-in (not the real plug-in): a textures property value and its signature.
package net.skinsrestorer.api.property;

public final class SkinProperty {
    private final String value;
    private final String signature;

    public SkinProperty(String value, String signature) {
        this.value = value;
        this.signature = signature;
    }

    public String getValue() { return value; }
    public String getSignature() { return signature; }
}
