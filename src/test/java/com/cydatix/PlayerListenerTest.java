package com.cydatix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlayerListenerTest extends StandInTest {

    @Test
    void joinAndQuitAreLogged() {
        String out = run("join Steve", "quit Steve", "/logmc Steve");
        assertTrue(out.contains("QUIT user=Steve") && out.contains("JOIN user=Steve"), out);
        assertTrue(out.contains("details=Player left the server after 0 minute(s)"), out);
    }

    @Test
    void theAuthWatchLogsRegisterAndLoginOnTheScheduler() {
        run("join Steve", "Steve /register secret secret");
        assertTrue(run("/logmc Steve AUTHME_REGISTER").contains("No logs found."));
        assertTrue(run("tick 20", "/logmc Steve AUTHME_REGISTER").contains("AUTHME_REGISTER user=Steve"));
        String out = run("quit Steve", "join Steve", "Steve /login secret", "tick 20", "/logmc Steve AUTHME_LOGIN");
        assertTrue(out.contains("AUTHME_LOGIN user=Steve"), out);
    }

    @Test
    void chatIsBlockedUntilAuthMeLogin() {
        String out = run("join Steve", "chat Steve hello");
        assertTrue(out.contains("Steve> Please finish AuthMe login before chatting."), out);
        assertFalse(out.contains("<Steve> hello"), out);
        assertTrue(run("Steve /register secret secret", "chat Steve hello").contains("CONSOLE> <Steve> hello"));
    }

    @Test
    void withoutAuthMeEveryoneMayChat() throws ReflectiveOperationException {
        restartWithout("AuthMe");
        assertTrue(run("join Steve", "chat Steve hello").contains("CONSOLE> <Steve> hello"));
    }
}
