/*
 * Builds readable diagnostic text about the configured rules, about one recipe type, or about a
 * provider's pattern slots, and splits it into pages bounded in bytes. Each public builder
 * collects lines in order and passes them to paginate. paginate cuts long lines into UTF-8
 * segments of at most 512 bytes and groups them into pages of at most 12 lines within 4096 bytes,
 * keeping room for a header. It then returns the requested page with the header line added. Page
 * numbers start at 1, and a number out of range gives empty. Page's constructor checks the same
 * bounds again.
 */
package dev.garlavik.internal.provider;

import dev.garlavik.internal.config.ConfiguredRuleSnapshot;
import dev.garlavik.internal.config.ConfiguredUnlockPolicy;
import dev.garlavik.internal.validation.ProcessRejection;
import dev.garlavik.internal.validation.VerifiedProcessModel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public final class ProviderAuthorDiagnostics {
    public static final int MAX_LINE_BYTES = 512;
    public static final int MAX_PAGE_BYTES = 4096;
    public static final int PAGE_CONTENT_LINES = 12;

    /**
     * Starting byte count for every page, which keeps room for the "Diagnostics page n/m" line
     * that is added later.
     */
    private static final int PAGE_HEADER_RESERVE_BYTES = 64;

    private ProviderAuthorDiagnostics() {
    }

    public static Optional<Page> rules(
            ConfiguredRuleSnapshot rules,
            List<String> rejectedReloads,
            Predicate<ResourceLocation> populatedItemTag,
            int page
    ) {
        Objects.requireNonNull(rules);
        Objects.requireNonNull(rejectedReloads);
        Objects.requireNonNull(populatedItemTag);
        var lines = new ArrayList<String>();
        // The summary line comes first, followed by rejected reloads, recipe-type profiles and
        // missing installer tags.
        lines.add("Rules generation " + rules.generation() + ": "
                + rules.recipeTypes().size() + " configured Recipe Types, "
                + rules.unlockRules().size() + " Unlock Rules, "
                + rules.installers().size() + " Installers; normal default "
                + (rules.defaultAllow() ? "ALLOW_ALL" : "DENY_ALL"));
        rejectedReloads.forEach(error -> lines.add("Last rejected reload: " + error));
        rules.recipeTypes().values().forEach(profile -> lines.add(
                "Type " + profile.recipeType() + " <- profile " + profile.id()
                        + "; exclusions " + profile.excludedRecipes().size()
        ));
        rules.installers().values().forEach(installer -> {
            // Installers with no item tag are skipped. A warning appears only for a tag that the
            // predicate reports as unpopulated.
            if (installer.itemTag() != null && !populatedItemTag.test(installer.itemTag())) {
                lines.add("Missing or empty Installer item tag " + installer.itemTag()
                        + " in " + installer.id() + " (grants nothing)");
            }
        });
        return paginate(lines, page);
    }

    public static Optional<Page> recipeType(
            ConfiguredRuleSnapshot rules,
            ResourceLocation recipeType,
            int page
    ) {
        Objects.requireNonNull(rules);
        Objects.requireNonNull(recipeType);
        var profile = rules.recipeTypes().get(recipeType);
        if (profile == null) {
            // An unknown type still yields a one-line page rather than empty, so page 1 exists.
            return paginate(List.of("Recipe Type " + recipeType + " is not configured"), page);
        }
        var lines = new ArrayList<String>();
        lines.add("Recipe Type " + recipeType + " trusts configured "
                + "standard_static_item" + " profile " + profile.id()
                + "; shape " + profile.shape() + "; family " + profile.family());
        if (profile.excludedRecipes().isEmpty()) {
            lines.add("No exact recipe exclusions");
        } else {
            profile.excludedRecipes().forEach(id -> lines.add("Excluded recipe " + id));
        }
        return paginate(lines, page);
    }

    public static Optional<Page> provider(
            boolean creativeProvider,
            List<ProviderPatternStatus> statuses,
            ConfiguredRuleSnapshot rules,
            Set<ResourceLocation> installedGrants,
            int page
    ) {
        Objects.requireNonNull(statuses);
        Objects.requireNonNull(rules);
        Objects.requireNonNull(installedGrants);
        var lines = new ArrayList<String>();
        lines.add(creativeProvider
                ? "Creative Provider: ALLOW_ALL_VERIFIED unlock bypass"
                : "Normal Provider: configured Unlock Rules and Installer grants apply");
        if (statuses.isEmpty()) {
            lines.add("No occupied pattern slots or current verified cache");
        }
        for (var status : statuses) {
            VerifiedProcessModel model = status.model();
            ProcessRejection rejection = status.rejection();
            // With no model, the slot shows its diagnostic and, when a rejection exists, its
            // recipe, adapter and reason; then the loop moves on to the next slot.
            if (model == null) {
                lines.add("Slot " + status.slot() + ": " + status.diagnostic()
                        + (rejection == null ? "" : "; recipe " + rejection.recipeId()
                        + "; trust source adapter " + rejection.adapterId()
                        + "; reason " + rejection.reason()));
                continue;
            }
            lines.add("Slot " + status.slot() + ": " + status.diagnostic()
                    + "; recipe " + model.recipeId()
                    + "; type " + model.recipeTypeId()
                    + "; trust source adapter " + model.adapterId());
            // Lists every unlock rule that matches the model, with the grants it still lacks. When
            // no rule matches, the line shows the configured default instead.
            var matchingRules = rules.unlockRules().values().stream()
                    .filter(rule -> ConfiguredUnlockPolicy.matches(rule, model))
                    .toList();
            if (matchingRules.isEmpty()) {
                lines.add("  Normal source: default "
                        + (rules.defaultAllow() ? "ALLOW_ALL" : "DENY_ALL"));
            } else {
                for (var rule : matchingRules) {
                    var missing = rule.requires().stream()
                            .filter(grant -> !installedGrants.contains(grant))
                            .toList();
                    lines.add("  Normal source rule " + rule.id()
                            + (missing.isEmpty() ? " [granted]" : " [missing grants " + missing + "]"));
                }
            }
            // The verdict comes from ConfiguredUnlockPolicy.allows, not from the rule lines above.
            // Creative providers get an override note added.
            lines.add("  Normal "
                    + (ConfiguredUnlockPolicy.allows(rules, model, installedGrants) ? "AVAILABLE" : "LOCKED")
                    + (creativeProvider ? "; Creative override AVAILABLE" : ""));
        }
        return paginate(lines, page);
    }

    /**
     * Returns empty for a page below 1 or above the total. With no source lines there is still one
     * empty page, so page 1 is always valid.
     */
    static Optional<Page> paginate(List<String> sourceLines, int page) {
        Objects.requireNonNull(sourceLines);
        // Split each source line into segments of at most MAX_LINE_BYTES, never cutting a code point.
        var segments = new ArrayList<String>();
        for (String sourceLine : sourceLines) {
            Objects.requireNonNull(sourceLine);
            int index = 0;
            // The do-while emits at least one segment per source line, so an empty line becomes
            // one empty segment.
            do {
                // Continuation segments start with "... ", and those 4 bytes count toward the
                // 512-byte limit.
                String prefix = index == 0 ? "" : "... ";
                var line = new StringBuilder(prefix);
                int used = utf8Bytes(prefix);
                while (index < sourceLine.length()) {
                    int codePoint = sourceLine.codePointAt(index);
                    String next = new String(Character.toChars(codePoint));
                    int width = utf8Bytes(next);
                    // Only whole code points are taken. For example, with 511 bytes used, a 3-byte
                    // character moves to the next segment.
                    if (used + width > MAX_LINE_BYTES) {
                        break;
                    }
                    line.append(next);
                    used += width;
                    index += Character.charCount(codePoint);
                }
                segments.add(line.toString());
            } while (index < sourceLine.length());
        }

        var pages = new ArrayList<List<String>>();
        var current = new ArrayList<String>();
        int currentBytes = PAGE_HEADER_RESERVE_BYTES;
        for (var segment : segments) {
            int width = utf8Bytes(segment);
            // A new page starts when the current one holds 12 lines or the next segment would pass
            // 4096 bytes. With 512-byte segments, seven bring the count to 64 + 7×512 = 3648; the
            // eighth would reach 4160, so it opens the next page.
            if (!current.isEmpty()
                    && (current.size() == PAGE_CONTENT_LINES
                    || currentBytes + width > MAX_PAGE_BYTES)) {
                pages.add(List.copyOf(current));
                current.clear();
                currentBytes = PAGE_HEADER_RESERVE_BYTES;
            }
            current.add(segment);
            currentBytes += width;
        }
        // Adds the last partial page, or a single empty page when there were no segments.
        if (!current.isEmpty() || pages.isEmpty()) {
            pages.add(List.copyOf(current));
        }
        int totalPages = pages.size();
        if (page < 1 || page > totalPages) {
            return Optional.empty();
        }

        var outputLines = new ArrayList<String>();
        // The header is prepended here, so a page holds up to 12 content lines plus this line,
        // which is why Page allows 13.
        outputLines.add("Diagnostics page " + page + "/" + totalPages);
        outputLines.addAll(pages.get(page - 1));
        return Optional.of(new Page(page, totalPages, outputLines));
    }

    /**
     * Measures encoded size rather than chars: "é" is one char but two bytes.
     */
    private static int utf8Bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    public record Page(int number, int totalPages, List<String> lines) {
        public Page {
            lines = List.copyOf(lines);
            // Rejects a number below 1, a number above the total, or more than 13 lines.
            if (number < 1 || totalPages < number || lines.size() > PAGE_CONTENT_LINES + 1) {
                throw new IllegalArgumentException("Invalid diagnostics page");
            }
            int bytes = 0;
            for (String line : lines) {
                int lineBytes = utf8Bytes(line);
                if (lineBytes > MAX_LINE_BYTES) {
                    throw new IllegalArgumentException("Diagnostics line exceeds byte budget");
                }
                bytes += lineBytes;
            }
            // paginate keeps content within 4096 − 64 bytes and its header is shorter than 64
            // bytes, so its pages pass this check.
            if (bytes > MAX_PAGE_BYTES) {
                throw new IllegalArgumentException("Diagnostics page exceeds byte budget");
            }
        }
    }
}
