/*
 * Registers a command tree under garlavik diagnostics and turns each subcommand into one paginated
 * text report for the command source. Each handler gathers its inputs, passes them with the
 * requested page to ProviderAuthorDiagnostics, and hands the optional page it gets back to send,
 * which prints it. The inputs are the configured rule snapshot, a recipe type id, or a provider
 * block entity's statuses and grants. register is reached only through the listener that install
 * adds, so install must run on the bus before the command registration event fires for the tree to
 * exist.
 */
package dev.garlavik.internal.provider;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.garlavik.blockentity.SingularPatternProviderBlockEntity;
import dev.garlavik.internal.config.ConfiguredRuleService;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Adds the "garlavik diagnostics" command tree with three subcommands: rules, type
 * <recipe_type> and provider <pos>. Each takes an optional page that starts at 1.
 */
public final class ProviderDiagnosticsCommand {
    private ProviderDiagnosticsCommand() {
    }

    public static void install(final IEventBus forgeBus) {
        forgeBus.addListener(ProviderDiagnosticsCommand::register);
    }

    private static void register(final RegisterCommandsEvent event) {
        final var dispatcher = event.getDispatcher();
        // Each subcommand has two executes branches: one without the page argument uses page 1,
        // the other reads it. The integer(1) bound makes the parser reject page 0 or negative
        // pages before any handler runs.
        dispatcher.register(Commands.m_82127_("garlavik")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("diagnostics")
                        .then(Commands.m_82127_("rules")
                                .executes(context -> rules(context, 1))
                                .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                                        .executes(context -> rules(context, IntegerArgumentType.getInteger(context, "page")))))
                        .then(Commands.m_82127_("type")
                                .then(Commands.m_82129_("recipe_type", ResourceLocationArgument.m_106984_())
                                        .executes(context -> recipeType(context, 1))
                                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                                                .executes(context -> recipeType(context, IntegerArgumentType.getInteger(context, "page"))))))
                        .then(Commands.m_82127_("provider")
                                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                        .executes(context -> provider(context, 1))
                                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                                                .executes(context -> provider(context, IntegerArgumentType.getInteger(context, "page"))))))));
    }

    private static int rules(final CommandContext<CommandSourceStack> context, final int page) {
        // Pairs the current rule snapshot with the last rejected diagnostics, both fetched through
        // the command source, so the report shows accepted and rejected rules side by side.
        return send(context, ProviderAuthorDiagnostics.rules(
                ConfiguredRuleService.snapshot(context.getSource().m_81377_()),
                ConfiguredRuleService.lastRejectedDiagnostics(context.getSource().m_81377_()),
                tagId -> BuiltInRegistries.f_257033_
                        .m_203431_(TagKey.m_203882_(Registries.f_256913_, tagId))
                        .map(holders -> holders.iterator().hasNext())
                        .orElse(false),
                page));
    }

    private static int recipeType(final CommandContext<CommandSourceStack> context,
            final int page) {
        return send(context, ProviderAuthorDiagnostics.recipeType(
                ConfiguredRuleService.snapshot(context.getSource().m_81377_()),
                ResourceLocationArgument.m_107011_(context, "recipe_type"),
                page));
    }

    private static int provider(final CommandContext<CommandSourceStack> context,
            final int page) throws CommandSyntaxException {
        // Parsing the position can throw CommandSyntaxException, which Brigadier reports to the
        // sender as a command error.
        final BlockPos position = BlockPosArgument.m_118242_(context, "pos");
        // Any other block entity at the position, or none at all, falls through to the error reply
        // below.
        if (context.getSource().m_81372_().m_7702_(position) instanceof SingularPatternProviderBlockEntity provider) {
            return send(context, ProviderAuthorDiagnostics.provider(
                    provider.isCreative(),
                    provider.getPatternStatuses(),
                    ConfiguredRuleService.snapshot(context.getSource().m_81377_()),
                    provider.installedGrants(),
                    page));
        }
        context.getSource().m_81352_(Component.m_237113_(
                "No Applied Causality Provider at " + position));
        // A result of 0 tells the dispatcher the command did nothing useful, matching the
        // out-of-range case in send.
        return 0;
    }

    /**
     * The command result is the number of lines sent. An empty Optional means the requested page
     * lies past the last page, so a page number that is too large gets an error and 0 rather than
     * an empty reply.
     */
    private static int send(final CommandContext<CommandSourceStack> context,
            final Optional<ProviderAuthorDiagnostics.Page> page) {
        if (page.isEmpty()) {
            context.getSource().m_81352_(Component.m_237113_(
                    "Diagnostics page out of range"));
            return 0;
        }
        // orElseThrow cannot throw here or on the return line because the empty case has already
        // returned.
        for (final String line : page.orElseThrow().lines()) {
            context.getSource().m_288197_(() -> Component.m_237113_(line), false);
        }
        return page.orElseThrow().lines().size();
    }
}
