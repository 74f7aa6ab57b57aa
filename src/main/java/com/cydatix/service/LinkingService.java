/*
 * Issues and checks one-time codes tied to a player's UUID. SecurityService generates a code, and
 * only its hash is stored, with an expiry and a creation time. The raw code is returned to the
 * caller. Verification asks SecurityService to match a submitted code against the stored hash.
 */
package com.cydatix.service;

import com.cydatix.config.CydaTixConfig;
import com.cydatix.database.repository.VerificationRepository;

import java.util.UUID;

import org.bukkit.entity.Player;

public final class LinkingService {

    private final CydaTixConfig config;
    private final VerificationRepository verificationRepository;
    private final SecurityService securityService;

    public LinkingService(
        final CydaTixConfig config,
        final VerificationRepository verificationRepository,
        final SecurityService securityService
    ) {
        this.config = config;
        this.verificationRepository = verificationRepository;
        this.securityService = securityService;
    }

    public String createLinkCode(final Player player) {
        final String code = securityService.generateVerificationCode();
        // The expiry is seconds times 1000 added to now, so a 300 second setting gives now +
        // 300000 ms.
        final long now = System.currentTimeMillis();
        verificationRepository.saveVerificationCode(
            player.getUniqueId(),
            securityService.hashSecret(code),
            now + (config.codeExpirySeconds() * 1000L),
            now
        );
        return code;
    }

    public boolean verifyPendingLinkCode(final UUID uuid, final String rawCode) {
        // A missing or expired record yields false. This method does not delete the record;
        // clearPendingLinkCode does that.
        return verificationRepository.findVerification(uuid)
            .filter(request -> request.expiresAt() > System.currentTimeMillis())
            .map(request -> securityService.verifyPassword(rawCode, request.codeHash()))
            .orElse(false);
    }

    public void clearPendingLinkCode(final UUID uuid) {
        verificationRepository.deleteVerification(uuid);
    }
}
