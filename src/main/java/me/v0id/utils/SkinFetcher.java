package me.v0id.utils;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Utility for fetching player skin heads.
 * Uses multiple sources with fallback chain: Game profile → Mineatar → Minotar → Crafatar → Mojang → Default
 * Implements caching with TTL to reduce API calls.
 */
public class SkinFetcher {
    
    // === URL PATTERNS ===
    private static final String CRAFATAR_AVATAR_API = "https://crafatar.com/avatars/";
    private static final String MOJANG_SESSION_API = "https://sessionserver.mojang.com/session/minecraft/profile/";
    
    /**
     * Try to fetch skin using multiple sources with fallback chain.
     * Fallback order:
     * 1. Game profile - textures of the online player
     * 2. Mineatar API (online mode only)
     * 3. Minotar API
     * 4. Crafatar API (online mode only)
     * 5. Mojang session server (online mode only)
     * 6. Default - Steve head as last resort
     * 
     * Results are cached with 30-minute TTL to reduce API calls.
     * @param uuid Player UUID
     * @return CompletableFuture with head image, never null
     */
    public static CompletableFuture<BufferedImage> fetchPlayerHead(UUID uuid) {
        // Try to get current player name if online
        Player player = Bukkit.getPlayer(uuid);
        // A null name makes the overload fall back to the UUID for every lookup, including on
        // offline-mode servers.
        String playerName = (player != null) ? player.getName() : null;
        return fetchPlayerHead(uuid, playerName);
    }
    
    /**
     * Try to fetch skin using multiple sources with fallback chain.
     * For offline-mode servers, the player name (if given) is used for lookups instead of the UUID.
     * @param uuid Player UUID
     * @param playerName Player name (used for offline-mode servers if not null)
     * @return CompletableFuture with head image, never null
     */
    public static CompletableFuture<BufferedImage> fetchPlayerHead(UUID uuid, String playerName) {
        // Check cache first
        CachedHead cached = headCache.get(uuid);
        // A hit returns an already completed future, so callers get the image without a thread
        // hop; expired entries stay in the map and are only overwritten by a later successful
        // fetch.
        if (cached != null && !cached.isExpired()) {
            return CompletableFuture.completedFuture(cached.image);
        }
        
        // Read once on the calling thread so every source in the chain sees the same mode.
        boolean isOnlineMode = Bukkit.getOnlineMode();
        
        // Runs on the common ForkJoin pool, so the blocking HTTP calls below never block the
        // server thread; each source has up to 5 s connect plus 5 s read timeouts.
        return CompletableFuture.supplyAsync(() -> {
            // 1. Game profile - textures of the online player
            BufferedImage profileHead = fetchFromGameProfile(uuid);
            if (profileHead != null) {
                // Only real skins are cached; the default head is never stored, so a failed player
                // is retried on every call.
                headCache.put(uuid, new CachedHead(profileHead));
                return profileHead;
            }
            
            // UUID on online-mode servers, otherwise the player name when known
            String lookup = isOnlineMode ? uuid.toString() : (playerName != null ? playerName : uuid.toString());
            
            // 2. Mineatar API
            BufferedImage mineatarHead = fetchFromMineatar(lookup, isOnlineMode);
            if (mineatarHead != null) {
                headCache.put(uuid, new CachedHead(mineatarHead));
                return mineatarHead;
            }
            
            // 3. Minotar API
            BufferedImage minotarHead = fetchFromMinotar(lookup);
            if (minotarHead != null) {
                headCache.put(uuid, new CachedHead(minotarHead));
                return minotarHead;
            }
            
            // 4. Crafatar API
            BufferedImage crafatarHead = fetchFromCrafatar(lookup, isOnlineMode);
            if (crafatarHead != null) {
                headCache.put(uuid, new CachedHead(crafatarHead));
                return crafatarHead;
            }
            
            // 5. Mojang session server
            if (isOnlineMode) {
                // Takes the raw UUID rather than the lookup string, since the session server only
                // resolves account UUIDs.
                BufferedImage mojangHead = fetchFromMojang(uuid);
                if (mojangHead != null) {
                    headCache.put(uuid, new CachedHead(mojangHead));
                    return mojangHead;
                }
            }
            
            // 6. Default - Steve head as last resort
            Bukkit.getLogger().warning("[v0idChat] Failed to fetch head for: " + uuid + " (" + lookup + ")");
            // Always returns a fresh image, so the future never completes with null.
            return getDefaultHead();
        });
    }
    
    /**
     * Fetch player head from game profile (HEAD only).
     * Extracts only the head and hat layer from the full skin.
     * @param uuid Player UUID
     * @return BufferedImage with just the head (8x8) or null if unable to fetch
     */
    private static BufferedImage fetchFromGameProfile(UUID uuid) {
        try {
            Player player = Bukkit.getPlayer(uuid);
            // Only players online on this server carry profile textures; offline UUIDs go straight
            // to the URL sources.
            if (player == null) return null;
            
            // Get player profile properties (contains textures data)
            PlayerProfile profile = player.getPlayerProfile();
            Set<ProfileProperty> textures = profile.getProperties();
            
            for (ProfileProperty property : textures) {
                if ("textures".equals(property.getName())) {
                    String value = property.getValue();
                    if (value == null || value.isEmpty()) continue;
                    
                    // Decode base64 texture data
                    String decoded = new String(Base64.getDecoder().decode(value));
                    JsonObject json = JsonParser.parseString(decoded).getAsJsonObject();
                    
                    // A profile without a SKIN entry, such as a default skin, falls through to the
                    // next property and then to null.
                    if (json.has("textures") && json.getAsJsonObject("textures").has("SKIN")) {
                        String skinUrl = json.getAsJsonObject("textures").getAsJsonObject("SKIN")
                            .get("url").getAsString();
                        
                        // Download full skin and cut the head
                        return extractHeadFromSkin(skinUrl);
                    }
                }
            }
            
            return null;  // No skin found in profile
        } catch (Exception e) {
            // Any decode or parse failure is swallowed so the chain continues with the URL
            // sources.
            return null;  // Fall through to url-based fallbacks
        }
    }
    
    /**
     * Extract head from full skin image.
     * Downloads full skin and cuts out the 8x8 head from (8,8).
     * @param skinUrl Player skin URL
     * @return 8x8 head image or null if failed
     */
    private static BufferedImage extractHeadFromSkin(String skinUrl) {
        try {
            // Download full skin
            BufferedImage fullSkin = downloadImage(skinUrl);
            if (fullSkin == null) return null;
            
            // Cut head from the skin (8x8 starting at position 8,8)
            BufferedImage head = fullSkin.getSubimage(8, 8, 8, 8);
            
            // Also apply hat layer (8x8 starting at position 40,8)
            try {
                // The hat layer sits at x 40..47, y 8..15, so a skin narrower than 48 px fails
                // here and keeps the bare face.
                BufferedImage hat = fullSkin.getSubimage(40, 8, 8, 8);
                // Overlay hat on top of head
                BufferedImage result = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = result.createGraphics();
                g.drawImage(head, 0, 0, null);
                // Drawn second so the transparent hat pixels let the face show through.
                g.drawImage(hat, 0, 0, null);
                g.dispose();
                return result;
            } catch (Exception e) {
                // If hat layer fails, just return base head
                return head;
            }
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Fetch player head from Mineatar API.
     * @param lookup Player UUID or name (format: https://api.mineatar.io/face/{lookup}?scale=1)
     * @param isOnlineMode Whether server is in online mode
     * @return BufferedImage with head (8x8) or null if unable to fetch
     */
    private static BufferedImage fetchFromMineatar(String lookup, boolean isOnlineMode) {
        try {
            // Only used on online-mode servers
            if (!isOnlineMode) return null;
            
            String avatarUrl = "https://api.mineatar.io/face/" + lookup + "?scale=1";
            
            return downloadImageFromUrl(avatarUrl);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Fetch player head from Minotar API.
     * @param lookup Player UUID or name
     * @return BufferedImage with head (8x8) or null if unable to fetch
     */
    private static BufferedImage fetchFromMinotar(String lookup) {
        try {
            // The only third-party source used in both modes; the trailing 8 requests an 8 px
            // image.
            String avatarUrl = "https://minotar.net/avatar/" + lookup + "/8";
            
            return downloadImageFromUrl(avatarUrl);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Fetch player avatar from Crafatar API (with overlay).
     * Appends the current timestamp to the URL.
     * @param lookup Player UUID or name
     * @param isOnlineMode Whether server is in online mode
     * @return BufferedImage with avatar head (8x8) or null if unable to fetch
     */
    private static BufferedImage fetchFromCrafatar(String lookup, boolean isOnlineMode) {
        try {
            // Only used on online-mode servers
            if (!isOnlineMode) return null;
            
            // Timestamp in URL
            long timestamp = System.currentTimeMillis();
            // The changing timestamp makes every request URL unique, so no cached response is
            // reused.
            String avatarUrl = CRAFATAR_AVATAR_API + lookup + "?size=8&overlay=true&t=" + timestamp;
            
            return downloadImageFromUrl(avatarUrl);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Download image from external API (generic helper for third-party APIs).
     * @param imageUrl External API image URL
     * @return BufferedImage or null if fetch failed
     */
    private static BufferedImage downloadImageFromUrl(String imageUrl) {
        try {
            URL url = URI.create(imageUrl).toURL();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("User-Agent", "v0idChat-Plugin/1.0");
            
            // Check if request was successful
            if (conn.getResponseCode() != 200) {
                // Redirects that HttpURLConnection does not follow, and error pages, end here as
                // null.
                return null;
            }
            
            BufferedImage avatar;
            try (InputStream in = conn.getInputStream()) {
                avatar = ImageIO.read(in);
            }
            if (avatar == null) return null;
            
            // If image is 8x8, use it directly
            if (avatar.getWidth() == 8 && avatar.getHeight() == 8) {
                return avatar;
            }
            
            // Otherwise resize to 8x8
            BufferedImage result = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = result.createGraphics();
            // Scaling draws into a fresh ARGB image, so transparency from the source is kept.
            g.drawImage(avatar, 0, 0, 8, 8, null);
            g.dispose();
            return result;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Fetch player head directly from Mojang session server (HEAD only).
     * Works even when GameProfile is unavailable.
     * Extracts only the head and hat layer from the full skin.
     * @param uuid Player UUID
     * @return BufferedImage with just the head (8x8) or null if unable to fetch
     */
    private static BufferedImage fetchFromMojang(UUID uuid) {
        try {
            // First try to get skin URL from Mojang API
            String skinUrl = getSkinUrlFromMojang(uuid);
            if (skinUrl == null) return null;
            
            // Download full skin and extract head
            return extractHeadFromSkin(skinUrl);
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.WARNING, "[v0idChat] Mojang fetch error for UUID " + uuid, e);
            return null;
        }
    }
    
    /**
     * Get skin URL from Mojang session server.
     * @param uuid Player UUID
     * @return Skin URL or null if not found
     */
    private static String getSkinUrlFromMojang(UUID uuid) {
        try {
            // The session server expects the 32-character UUID without dashes.
            String uuidStr = uuid.toString().replace("-", "");
            URL url = URI.create(MOJANG_SESSION_API + uuidStr).toURL();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("User-Agent", "v0idChat-Plugin/1.0");
            
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) return null;
            
            // Read response
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }
            
            // Parse JSON response
            JsonObject json = JsonParser.parseString(response.toString()).getAsJsonObject();
            // A 200 response without properties yields null rather than an exception.
            if (!json.has("properties")) return null;
            
            JsonArray properties = json.getAsJsonArray("properties");
            for (JsonElement element : properties) {
                JsonObject property = element.getAsJsonObject();
                if (property.has("name") && property.get("name").getAsString().equals("textures")) {
                    // Decoded the same way as the in-game profile value, giving the same
                    // textures.SKIN.url shape.
                    String textureValue = property.get("value").getAsString();
                    
                    // Decode base64 texture data
                    String decoded = new String(Base64.getDecoder().decode(textureValue));
                    JsonObject textureJson = JsonParser.parseString(decoded).getAsJsonObject();
                    
                    if (textureJson.has("textures") && textureJson.getAsJsonObject("textures").has("SKIN")) {
                        return textureJson.getAsJsonObject("textures").getAsJsonObject("SKIN").get("url").getAsString();
                    }
                }
            }
            
            return null;
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.WARNING, "[v0idChat] Failed to get skin URL from Mojang", e);
            return null;
        }
    }
    
    /**
     * Download image from URL with proper error handling.
     * @param imageUrl Image URL
     * @return BufferedImage or null if download failed
     */
    private static BufferedImage downloadImage(String imageUrl) {
        try {
            URL url = URI.create(imageUrl).toURL();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("User-Agent", "v0idChat-Plugin/1.0");
            
            // Unlike downloadImageFromUrl there is no status check; an error body makes ImageIO
            // return null or throw, both ending as null.
            try (InputStream in = conn.getInputStream()) {
                return ImageIO.read(in);
            }
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.WARNING, "[v0idChat] Failed to download image: " + imageUrl, e);
            return null;
        }
    }
    
    /**
     * Create default Steve head (8x8).
     * Simple pixel art Steve face used as fallback.
     * @return Default head image
     */
    private static BufferedImage getDefaultHead() {
        BufferedImage head = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        
        // Steve colors
        int skinTone = 0xFFD4A574;  // Skin tone
        int hairColor = 0xFF442920;  // Hair color
        int eyeColor = 0xFF1E1E1E;   // Eye color
        int eyeWhite = 0xFFFFFFFF;   // Eye white
        int mouthColor = 0xFF5C3D31; // Mouth
        
        // Simple 8x8 Steve head pattern
        int[][] headPattern = {
            {hairColor, hairColor, hairColor, hairColor, hairColor, hairColor, hairColor, hairColor},
            {hairColor, hairColor, hairColor, hairColor, hairColor, hairColor, hairColor, hairColor},
            {hairColor, skinTone, skinTone, skinTone, skinTone, skinTone, skinTone, hairColor},
            {skinTone, skinTone, skinTone, skinTone, skinTone, skinTone, skinTone, skinTone},
            {skinTone, eyeWhite, eyeColor, skinTone, skinTone, eyeColor, eyeWhite, skinTone},
            {skinTone, skinTone, skinTone, skinTone, skinTone, skinTone, skinTone, skinTone},
            {skinTone, skinTone, mouthColor, mouthColor, mouthColor, mouthColor, skinTone, skinTone},
            {skinTone, skinTone, skinTone, skinTone, skinTone, skinTone, skinTone, skinTone}
        };
        
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // setRGB takes x then y, so each inner array is one pixel row from top to bottom.
                head.setRGB(x, y, headPattern[y][x]);
            }
        }
        
        return head;
    }
    
    // === CACHING SYSTEM ===
    private static final Map<UUID, CachedHead> headCache = new ConcurrentHashMap<>();
    /**
     * 30 * 60 * 1000 = 1,800,000 ms; the int product fits without overflow before widening to
     * long.
     */
    private static final long CACHE_DURATION_MS = 30 * 60 * 1000;  // 30 minutes TTL
    
    private static class CachedHead {
        final BufferedImage image;
        final long timestamp;
        
        CachedHead(BufferedImage image) {
            this.image = image;
            this.timestamp = System.currentTimeMillis();
        }
        
        boolean isExpired() {
            // Strict greater-than, so an entry is still valid at exactly 30 minutes old.
            return System.currentTimeMillis() - timestamp > CACHE_DURATION_MS;
        }
    }
    
}
