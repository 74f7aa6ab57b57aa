/*
 * Exercises the Discord side of account linking by calling the bot's handleMessage directly with a
 * user id, a display name, channel "900", role ids, the text and an attachment count. Its replies
 * are then paired with in-game output from run. Before each test Steve registers and asks /link
 * for a code. The tests combine that code with a captcha answer scraped from the bot's reply to
 * "!link Steve". Settings changed through configure apply to the next message, which the expiry,
 * password and chat-bridge tests rely on.
 */
package com.cydatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydatix.discord.DiscordBotService;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DiscordLinkingTest extends StandInTest {

    private String code;

    @BeforeEach
    void steveAsksForACode() {
        // Registering also logs Steve in, so /link succeeds and capture group 1 holds the issued
        // code.
        code = find("code is: ([A-Z2-9]+)", run("join Steve", "Steve /register secret secret", "Steve /link"));
    }

    private static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(matcher.find(), text);
        return matcher.group(1);
    }

    private DiscordBotService bot() {
        return plugin().discordBotService();
    }

    private String say(String userId, String text) {
        // The display name becomes "user" plus the id. No role ids are passed, so these calls
        // never count as staff, and the attachment count stays zero.
        return bot().handleMessage(userId, "user" + userId, "900", List.of(), text, 0);
    }

    /** Starts the flow for Steve and returns the captcha's answer. */
    private String captcha(String userId) {
        // The captcha adds two single digits. For "What is 3 + 4?" this returns "7".
        Matcher matcher = Pattern.compile("What is (\\d) \\+ (\\d)\\?").matcher(say(userId, "!link Steve"));
        assertTrue(matcher.find());
        return Integer.toString(Integer.parseInt(matcher.group(1)) + Integer.parseInt(matcher.group(2)));
    }

    @Test
    void theInGameCodeAndTheCaptchaLinkTheAccount() {
        // "!verify" completes the flow here, while the other tests send "!link" with the answer
        // and code.
        String reply = say("111", "!verify " + captcha("111") + " " + code);
        assertEquals("✅ Linked your Discord account to **Steve**.", reply);
        String out = run("Steve /profile", "/logmc Steve LINK");
        assertTrue(out.contains("Steve> Discord: 111") && out.contains("LINK user=Steve discord=111"), out);
        assertTrue(say("111", "!link Steve").startsWith("❌ Your Discord account is already linked."));
        // The code was spent by the first link, so a second user with a valid captcha still gets
        // the wrong-or-expired reply.
        assertTrue(say("222", "!link " + captcha("222") + " " + code).startsWith("❌ Wrong or expired"));
    }

    @Test
    void unlinkFromDiscordRemovesTheLink() {
        say("111", "!link " + captcha("111") + " " + code);
        assertEquals("✅ Your Discord account was unlinked.", say("111", "!unlink"));
        String out = run("Steve /profile", "/logmc Steve UNLINK");
        assertTrue(out.contains("Steve> Discord: unlinked") && out.contains("UNLINK user=Steve"), out);
        assertEquals("❌ Your Discord account is not linked.", say("111", "!unlink"));
    }

    @Test
    void wrongAnswersCountTowardsALockout() {
        String answer = captcha("111");
        // One wrong answer plus four wrong codes make five failures, so the sixth try is locked
        // even with the right answer and code. The pattern accepts 300 or 290 to 299 seconds left
        // to allow for elapsed test time. The lockout also blocks starting a new flow, and the
        // account stays unlinked.
        assertTrue(say("111", "!link " + (Integer.parseInt(answer) + 1) + " " + code).startsWith("❌ Wrong or expired captcha answer or code."));
        for (int attempt = 2; attempt <= 5; attempt++) {
            say("111", "!link " + answer + " WRONG");
        }
        String locked = say("111", "!link " + answer + " " + code);
        assertTrue(locked.matches("❌ Too many failed attempts\\. Try again in (300|29\\d) second\\(s\\)\\."), locked);
        assertTrue(say("111", "!link Steve").startsWith("❌ Too many failed attempts."));
        assertTrue(run("Steve /profile").contains("Steve> Discord: unlinked"));
    }

    @Test
    void anExpiredCodeOrCaptchaIsRefused() throws IOException {
        // An expiry of zero seconds makes a freshly issued code already stale. The code expiry is
        // then reset to 300 so that only the captcha expiry is tested second.
        configure("security.code-expiry-seconds", 0);
        code = find("code is: ([A-Z2-9]+)", run("Steve /link"));
        assertTrue(say("111", "!link " + captcha("111") + " " + code).startsWith("❌ Wrong or expired"));
        configure("security.code-expiry-seconds", 300);
        configure("security.captcha-expiry-seconds", 0);
        code = find("code is: ([A-Z2-9]+)", run("Steve /link"));
        assertTrue(say("111", "!link " + captcha("111") + " " + code).startsWith("❌ Wrong or expired"));
    }

    @Test
    void withoutCodesTheAuthMePasswordLinks() throws IOException {
        // With codes turned off, the last word of "!link" is checked against the AuthMe password,
        // which is "secret" from the setup.
        configure("security.use-verification-code", false);
        String answer = captcha("111");
        assertTrue(say("111", "!link " + answer + " wrong").startsWith("❌ Wrong or expired captcha answer or password."));
        assertEquals("✅ Linked your Discord account to **Steve**.", say("111", "!link " + answer + " secret"));
    }

    @Test
    void staffBindTheChatBridgeAndItsMessagesReachMinecraft() throws IOException {
        // With no moderator role configured, binding is refused. Once role 777 is configured, a
        // message carrying it binds channel 900, which /serverstatus then reports.
        assertEquals("❌ Only staff can bind the chat bridge.", say("222", "!bindchat"));
        configure("staff.moderator-role-ids", List.of("777"));
        assertEquals("✅ This channel is now bridged with Minecraft chat.", bot().handleMessage("333", "mod", "900", List.of("777"), "!bindchat", 0));
        assertTrue(run("/serverstatus").contains("chat-channel=900"));

        // A bridged chat message gets no reply (null). In game, the colour code &c is stripped and
        // the attachment count is appended.
        assertNull(bot().handleMessage("222", "alex", "900", List.of(), "hello &cthere", 2));
        assertTrue(run().contains("Steve> [Discord] alex: hello there [+2 attachment(s)]"));
        configure("chat.allow-attachments", false);
        bot().handleMessage("222", "alex", "900", List.of(), "again", 2);
        bot().handleMessage("222", "alex", "901", List.of(), "elsewhere", 0);
        String out = run();
        // Once attachments are disabled, the text ends right after "again", and the message sent
        // in channel 901 is never forwarded.
        assertTrue(out.contains("Steve> [Discord] alex: again\n") && !out.contains("elsewhere"), out);
    }
}
