/*
 * Checks /bal, /daily and the gambling commands against Vault balances. "eco Name amount" sets
 * funds, and /logmc reads the ECONOMY_ and DAILY_REWARD entries. The balance helper pulls the
 * exact figure from a player's own /bal reply, so tests can compare amounts.
 */
package com.cydatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class EconomyCommandTest extends StandInTest {

    private double balance(String name) {
        // Runs /bal as that player and parses the first number after "Name's balance: ". A missing
        // match fails the test.
        Matcher matcher = Pattern.compile(name + "'s balance: ([0-9.]+)").matcher(run(name + " /bal"));
        assertTrue(matcher.find());
        return Double.parseDouble(matcher.group(1));
    }

    @Test
    void balShowsOwnAndAnotherPlayersVaultBalance() {
        run("join Steve", "eco Steve 250", "join Alex");
        assertTrue(run("Alex /bal Steve").contains("Alex> Steve's balance: 250.0"));
        assertEquals(0.0, balance("Alex"));
    }

    @Test
    void coinflipSettlesThroughVaultAndIsLogged() {
        run("join Steve", "eco Steve 100");
        String out = run("Steve /coinflip 10 tails", "/logmc Steve ECONOMY_COINFLIP");
        double after = balance("Steve");
        // The flip is random, so both outcomes pass: a loss leaves 100 − 10 = 90, and a win leaves
        // 109.5, a net gain of 9.5 on a stake of 10.
        assertTrue(after == 90.0 || after == 109.5, out);
        assertTrue(out.contains("ECONOMY_COINFLIP user=Steve") && out.contains("stake=10.0"), out);
    }

    @Test
    void blackjackLotteryAndSlotsEachSettleAndLog() {
        // Each game runs for a player named after it. Only blackjack may leave the balance at 100.
        for (String game : new String[] {"blackjack", "lottery", "slots"}) {
            run("join " + game, "eco " + game + " 100");
            String out = run(game + " /" + game + " 20", "/logmc " + game + " ECONOMY_" + game.toUpperCase());
            assertTrue(out.contains("ECONOMY_" + game.toUpperCase() + " user=" + game + " ") && out.contains("stake=20.0"), out);
            assertTrue(balance(game) != 100.0 || game.equals("blackjack"), out);
        }
    }

    @Test
    void betsAreRefusedWhenBadOverTheMaxTooHighForTheBalanceOrOnCooldown() {
        run("join Steve", "eco Steve 30000");
        // One message covers every refusal: a non-numeric stake, zero, 25001 above the 25000
        // maximum, 6 against a balance of 5 (which stays 5), and a second bet right after an
        // accepted one.
        String refused = "Steve> Bet is invalid, over the max, on cooldown, or balance is too low.";
        assertTrue(run("Steve /coinflip abc heads").contains(refused));
        assertTrue(run("Steve /lottery 0").contains(refused));
        assertTrue(run("Steve /slots 25001").contains(refused));
        assertTrue(run("join Alex", "eco Alex 5", "Alex /blackjack 6").contains(refused.replace("Steve", "Alex")));
        assertEquals(5.0, balance("Alex"));
        run("Steve /coinflip 25000 heads");
        assertTrue(run("Steve /coinflip 1 heads").contains(refused));
        assertTrue(run("Steve /coinflip").contains("Steve> Usage: /coinflip <amount> <heads|tails>"));
    }

    @Test
    void dailyPaysOnceADayWithAStreakBonus() {
        run("join Steve");
        // The first claim pays 1050 from a zero balance. A second claim within the day reports
        // 1439 minutes left.
        assertTrue(run("Steve /daily").contains("Steve> Daily reward claimed. Streak: 1"));
        assertEquals(1050.0, balance("Steve"));
        assertTrue(run("Steve /daily").contains("Steve> You already claimed daily. Try again in about 1439 minute(s)."));

        long now = System.currentTimeMillis();
        // Backdating the last claim 30 hours with streak 12 continues it to 13 and pays 1500. At
        // 49 hours the streak resets to 1 and the payout returns to 1050.
        sql("UPDATE player_meta SET last_daily_claim = ?, daily_streak = 12", now - 30L * 3600_000L);
        assertTrue(run("Steve /daily").contains("Streak: 13"));
        assertEquals(1050.0 + 1500.0, balance("Steve"));

        sql("UPDATE player_meta SET last_daily_claim = ?", now - 49L * 3600_000L);
        assertTrue(run("Steve /daily").contains("Streak: 1"));
        assertTrue(run("/logmc Steve DAILY_REWARD").contains("reward=1050.0 streak=1"));
    }

    @Test
    void gamesAreRefusedWithoutVault() throws ReflectiveOperationException {
        // Without Vault, /bal shows 0.0 while /daily reports the economy missing.
        restartWithout("Vault");
        String out = run("join Steve", "Steve /bal", "Steve /daily");
        assertTrue(out.contains("Steve> Steve's balance: 0.0") && out.contains("Steve> Vault economy is not available."), out);
    }
}
