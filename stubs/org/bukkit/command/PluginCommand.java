// Stand-in for Bukkit's PluginCommand (no registry serves the Bukkit API): a command declared in a plugin.yml,
// run with its declared permission and usage.
package org.bukkit.command;

public class PluginCommand extends Command {
    private final String permission;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, String permission, String usage) {
        super(name);
        this.permission = permission;
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    public void execute(CommandSender sender, String label, String[] args) {
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return;
        }
        if (executor == null || !executor.onCommand(sender, this, label, args)) {
            sender.sendMessage(usage == null ? "/" + label : usage.replace("<command>", label));
        }
    }
}
