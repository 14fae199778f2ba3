// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import org.bukkit.profile.PlayerTextures;

/** A game profile: id, name, properties; the textures view reads and writes the "textures" property. */
public final class PaperProfile implements PlayerProfile {
    private UUID id;
    private String name;
    private final Set<ProfileProperty> properties = new LinkedHashSet<>();

    public PaperProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    /** A textures property value as the session service gives it: base64 JSON with the skin URL. */
    public static String texturesValue(UUID id, String name, String skinUrl) {
        JsonObject skin = new JsonObject();
        skin.addProperty("url", skinUrl);
        JsonObject textures = new JsonObject();
        textures.add("SKIN", skin);
        JsonObject root = new JsonObject();
        root.addProperty("timestamp", System.currentTimeMillis());
        root.addProperty("profileId", id.toString().replace("-", ""));
        root.addProperty("profileName", name);
        root.add("textures", textures);
        return Base64.getEncoder().encodeToString(root.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override public UUID getId() { return id; }
    @Override public UUID getUniqueId() { return id; }
    @Override public UUID setId(UUID uuid) { UUID old = id; id = uuid; return old; }
    @Override public String getName() { return name; }
    @Override public String setName(String name) { String old = this.name; this.name = name; return old; }
    @Override public synchronized Set<ProfileProperty> getProperties() { return properties; }

    @Override
    public synchronized boolean hasProperty(String property) {
        return properties.stream().anyMatch(p -> p.getName().equals(property));
    }

    @Override
    public synchronized void setProperty(ProfileProperty property) {
        removeProperty(property.getName());
        properties.add(property);
    }

    @Override
    public synchronized void setProperties(Collection<ProfileProperty> props) {
        for (ProfileProperty p : props) setProperty(p);
    }

    @Override
    public synchronized boolean removeProperty(String property) {
        return properties.removeIf(p -> p.getName().equals(property));
    }

    @Override public synchronized void clearProperties() { properties.clear(); }
    @Override public boolean hasTextures() { return hasProperty("textures"); }
    @Override public boolean isComplete() { return id != null && name != null; }

    @Override
    public PlayerTextures getTextures() {
        return new Textures();
    }

    @Override
    public void setTextures(PlayerTextures textures) {
        // Only the skin URL is carried over; the cape and skin model, which Bukkit's setTextures
        // also copies, are dropped in this stub.
        URL skin = textures == null ? null : textures.getSkin();
        if (skin == null) removeProperty("textures");
        else setProperty(new ProfileProperty("textures", texturesValue(id, name, skin.toString())));
    }

    private final class Textures implements PlayerTextures {
        @Override
        public URL getSkin() {
            ProfileProperty textures;
            synchronized (PaperProfile.this) {
                textures = properties.stream().filter(p -> p.getName().equals("textures")).findFirst().orElse(null);
            }
            if (textures == null) return null;
            try {
                String json = new String(Base64.getDecoder().decode(textures.getValue()), StandardCharsets.UTF_8);
                JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                JsonObject t = root.getAsJsonObject("textures");
                if (t == null || !t.has("SKIN")) return null;
                return URI.create(t.getAsJsonObject("SKIN").get("url").getAsString()).toURL();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public void setSkin(URL skinUrl) {
            if (skinUrl == null) removeProperty("textures");
            else setProperty(new ProfileProperty("textures", texturesValue(id, name, skinUrl.toString())));
        }

        @Override
        public boolean isEmpty() {
            return getSkin() == null;
        }
    }

    @Override
    public String toString() {
        return "PaperProfile{id=" + id + ", name=" + name + ", properties=" + properties.size() + "}";
    }
}
