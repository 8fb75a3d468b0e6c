/*
 * Sends chat events from one joined player and checks each spam filter: cooldown, advertising,
 * repeats, capitals and the word filter. Cancelled messages tell the sender why. The caps and
 * swear filters rewrite the message instead of cancelling it.
 */
package org.selleno.slimevanguard.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.Test;
import org.selleno.slimevanguard.ServerTestBase;
import org.selleno.slimevanguard.data.ViolationType;

class ChatListenerTest extends ServerTestBase {

    private AsyncPlayerChatEvent chat(Player player, String message) {
        return call(new AsyncPlayerChatEvent(player, message));
    }

    @Test
    void chatFiltersCooldownAdvertsCapsAndSwearing() {
        set("settings.anti-spam.swear-filter.enabled", true);
        set("settings.anti-spam.swear-filter.words", List.of("darn"));
        Player chatter = join("Chatter");

        assertFalse(chat(chatter, "hello there").isCancelled());
        // Sent with no pause, so the default cooldown refuses it; setting the cooldown to 0 below
        // turns that check off for the rest of the test.
        assertTrue(chat(chatter, "hello again").isCancelled());
        assertTrue(told(chatter, "Please wait"));
        set("settings.anti-spam.cooldown-ms", 0);
        assertTrue(chat(chatter, "come to www.example.com").isCancelled());
        assertTrue(told(chatter, "Advertising is not allowed on this server."));
        assertEquals("stop shouting", chat(chatter, "STOP SHOUTING").getMessage());
        // Matching ignores case and reaches inside words: each four-letter match becomes four
        // stars and the suffix stays.
        assertEquals("oh **** it, ****ing", chat(chatter, "oh darn it, Darning").getMessage());
        // Four flagged messages (cooldown, advert, caps and swear) at 5 points each.
        assertEquals(4 * 5, points(chatter, ViolationType.SPAM));
    }

    @Test
    void repeatsAndCapsFollowTheirLimits() {
        set("settings.anti-spam.cooldown-ms", 0);
        Player chatter = join("Chatter");

        assertFalse(chat(chatter, "hi").isCancelled());
        assertFalse(chat(chatter, "HI").isCancelled());
        assertFalse(chat(chatter, "hi").isCancelled());
        // Repeats are compared ignoring case: three equal messages pass and the fourth is
        // cancelled. A different message then resets the run.
        assertTrue(chat(chatter, "Hi").isCancelled());
        assertFalse(chat(chatter, "something else").isCancelled());
        assertFalse(chat(chatter, "hi").isCancelled());

        // 7 of 10 letters in capitals pass and 8 of 10 are lowered, while the short all-caps WOW!
        // is left alone.
        assertEquals("ABCDEFGhij", chat(chatter, "ABCDEFGhij").getMessage());
        assertEquals("WOW!", chat(chatter, "WOW!").getMessage());
        assertEquals("abcdefghij", chat(chatter, "ABCDEFGHij").getMessage());
    }
}
