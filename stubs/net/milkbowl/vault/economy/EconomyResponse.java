// Stand-in for Vault's EconomyResponse (no registry serves Vault): whether a transaction went through.
package net.milkbowl.vault.economy;

public record EconomyResponse(boolean transactionSuccess) {
}
