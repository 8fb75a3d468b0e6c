package org.selleno.slimevanguard.managers;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import com.google.gson.JsonObject;

import org.bukkit.entity.Player;
import org.selleno.slimevanguard.SlimeVanguard;
import org.selleno.slimevanguard.data.ViolationType;

/**
 * Posts alerts as JSON {"content": "..."} to settings.webhook.url.
 */
public class WebhookManager {

    private final SlimeVanguard plugin;
    private final HttpClient httpClient = HttpClient.newHttpClient();

    public WebhookManager(SlimeVanguard plugin) {
        this.plugin = plugin;
    }

    /**
     * Does nothing while the webhook is disabled or has no URL. Both are read on every call, so a
     * reload applies at once.
     */
    public void sendAlert(String message) {
        String url = plugin.getConfig().getString("settings.webhook.url", "");
        if (!plugin.getConfig().getBoolean("settings.webhook.enabled", false) || url.isEmpty()) {
            return;
        }

        JsonObject payload = new JsonObject();
        payload.addProperty("content", message);
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
                .build();
        // sendAsync returns at once, so the caller (often the server thread) never waits on the
        // network.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .exceptionally(e -> {
                    plugin.getLogger().warning("Failed to send webhook: " + e.getMessage());
                    return null;
                });
    }

    /**
     * Format: [ViolationType] PlayerName: details
     */
    public void sendViolationAlert(Player player, ViolationType type, String details) {
        sendAlert("[" + type.getDisplayName() + "] " + player.getName() + ": " + details);
    }
}
