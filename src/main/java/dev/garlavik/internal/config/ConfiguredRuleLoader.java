/*
 * Loads every TOML rule file under config/garlavik/rules and checks it against callbacks that
 * report which recipe types, items and mods exist. loadWithMods is the full public entry point,
 * and the other overloads accept every mod; the package-private overloads can also replace
 * directory listing and symbolic-link detection. The private load checks the directory chain, then
 * lists and sorts the rule files by name. It passes each file to parseDocument, which fills maps
 * and sets shared by all files, and finally checks that every referenced grant is defined. A parse
 * failure throws IllegalArgumentException, which becomes one diagnostic for that file; other
 * problems are added as diagnostics directly, and any diagnostic at all discards the snapshot.
 */
package dev.garlavik.internal.config;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * Reads every rule file under config/garlavik/rules into one snapshot. The LoadResult
 * holds either a snapshot with no diagnostics or diagnostics with no snapshot, never both.
 */
public final class ConfiguredRuleLoader {
   private static final Path RELATIVE_ROOT = Path.of("garlavik", "rules");
   /**
    * Names must be lowercase and start with a letter or digit: "smelting.toml" passes, while
    * "Smelting.toml" or "-x.toml" fail and are reported instead of skipped.
    */
   private static final Pattern FILE_NAME = Pattern.compile("[a-z0-9][a-z0-9._-]*\\.toml");
   private static final Pattern MOD_ID = Pattern.compile("[a-z0-9_.-]+");
   /**
    * Each key set is the complete whitelist for its table, and checkKeys rejects the whole file if
    * it finds any key outside it.
    */
   private static final Set<String> ROOT_KEYS = Set.of("version", "requires_mod", "recipe_types", "installers", "grants", "unlock_rules");
   private static final Set<String> PROFILE_KEYS = Set.of(
      "id", "recipe_type", "semantics", "process_shape", "process_family", "machine_profile", "exclude_recipes"
   );
   private static final Set<String> INSTALLER_KEYS = Set.of("id", "item", "item_tag", "grants");
   private static final Set<String> GRANT_KEYS = Set.of("id");
   private static final Set<String> UNLOCK_KEYS = Set.of(
      "id", "recipe_id", "recipe_type", "source_mod", "process_shape", "process_family", "machine_profile", "requires"
   );

   private ConfiguredRuleLoader() {
   }

   public static LoadResult load(
      Path forgeConfigDir,
      Predicate<ResourceLocation> recipeTypeExists,
      Predicate<ResourceLocation> itemExists,
      Function<ResourceLocation, Optional<ResourceLocation>> recipeTypeOf
   ) {
      return loadWithMods(forgeConfigDir, recipeTypeExists, itemExists, recipeTypeOf, mod -> true);
   }

   public static LoadResult loadWithMods(
      Path forgeConfigDir,
      Predicate<ResourceLocation> recipeTypeExists,
      Predicate<ResourceLocation> itemExists,
      Function<ResourceLocation, Optional<ResourceLocation>> recipeTypeOf,
      Predicate<String> modLoaded
   ) {
      return load(forgeConfigDir, recipeTypeExists, itemExists, recipeTypeOf, modLoaded, Files::list, Files::isSymbolicLink);
   }

   static LoadResult load(
      Path forgeConfigDir,
      Predicate<ResourceLocation> recipeTypeExists,
      Predicate<ResourceLocation> itemExists,
      Function<ResourceLocation, Optional<ResourceLocation>> recipeTypeOf,
      DirectoryOpener directoryOpener
   ) {
      return load(forgeConfigDir, recipeTypeExists, itemExists, recipeTypeOf, mod -> true, directoryOpener, Files::isSymbolicLink);
   }

   static LoadResult load(
      Path forgeConfigDir,
      Predicate<ResourceLocation> recipeTypeExists,
      Predicate<ResourceLocation> itemExists,
      Function<ResourceLocation, Optional<ResourceLocation>> recipeTypeOf,
      DirectoryOpener directoryOpener,
      Predicate<Path> isSymbolicLink
   ) {
      Objects.requireNonNull(forgeConfigDir);
      Objects.requireNonNull(recipeTypeExists);
      Objects.requireNonNull(itemExists);
      Objects.requireNonNull(recipeTypeOf);
      Objects.requireNonNull(directoryOpener);
      Objects.requireNonNull(isSymbolicLink);
      return load(forgeConfigDir, recipeTypeExists, itemExists, recipeTypeOf, mod -> true, directoryOpener, isSymbolicLink);
   }

   private static LoadResult load(
      Path forgeConfigDir,
      Predicate<ResourceLocation> recipeTypeExists,
      Predicate<ResourceLocation> itemExists,
      Function<ResourceLocation, Optional<ResourceLocation>> recipeTypeOf,
      Predicate<String> modLoaded,
      DirectoryOpener directoryOpener,
      Predicate<Path> isSymbolicLink
   ) {
      // The other arguments are not checked on the public paths, only on the package-private
      // overload.
      Objects.requireNonNull(modLoaded);
      RuleDiagnostics diagnostics = new RuleDiagnostics();
      Map<ResourceLocation, ConfiguredRuleSnapshot.RecipeTypeProfile> profiles = new LinkedHashMap<>();
      Map<ResourceLocation, ConfiguredRuleSnapshot.Installer> installers = new LinkedHashMap<>();
      Set<ResourceLocation> grants = new LinkedHashSet<>();
      Map<ResourceLocation, ConfiguredRuleSnapshot.UnlockRule> unlocks = new LinkedHashMap<>();
      // allIds is shared by profiles, grants, installers and unlock rules across all files, so an
      // ID may appear only once anywhere.
      Set<ResourceLocation> allIds = new LinkedHashSet<>();

      try {
         Path config = forgeConfigDir.toAbsolutePath().normalize();
         // A symbolic link as the config directory fails the load before any rule path is built.
         if (!Files.isDirectory(config) || isSymbolicLink.test(config)) {
            return failed(diagnostics, "<rules>", "Invalid Forge config directory");
         }

         Path root = config.resolve(RELATIVE_ROOT).normalize();
         // The normalized root must sit exactly garlavik/rules below the config directory;
         // otherwise the load fails with the "escapes" diagnostic.
         if (root.startsWith(config) && !root.equals(config) && RELATIVE_ROOT.equals(config.relativize(root))) {
            Path parent = root.getParent();
            // A symbolic link at either garlavik or rules fails the whole load, not just one file.
            if (!isSymbolicLink.test(parent) && !isSymbolicLink.test(root)) {
               if (Files.exists(parent, LinkOption.NOFOLLOW_LINKS)
                  && !Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS)) {
                  return failed(diagnostics, "<rules>", "Invalid rules parent directory");
               }

               // The parent check comes first, so a plain file named garlavik is an error, while a
               // missing rules directory gives an empty, valid snapshot.
               if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
                  return new LoadResult(ConfiguredRuleSnapshot.empty(), List.of());
               }

               // toRealPath resolves links, so the real rules path must lie strictly inside the
               // real config path.
               if (Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)
                  && !root.toRealPath().equals(config.toRealPath())
                  && root.toRealPath().startsWith(config.toRealPath())) {
                  List<Path> candidates;
                  // The listing stream is closed by try-with-resources, and an
                  // UncheckedIOException thrown while iterating it is caught by the outer handler.
                  try (Stream<Path> stream = directoryOpener.open(root)) {
                     // The suffix filter ignores case, so "Rules.TOML" still reaches the FILE_NAME
                     // check and is reported. Sorting by name makes "a.toml" load before "b.toml",
                     // so the later file gets any duplicate diagnostic.
                     candidates = stream
                        .filter(
                           path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".toml")
                              && !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)
                        )
                        .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                        .toList();
                  }

                  for (Path file : candidates) {
                     String name = file.getFileName().toString();
                     if (!FILE_NAME.matcher(name).matches()
                        || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                        || isSymbolicLink.test(file)
                        || !file.toRealPath().startsWith(root.toRealPath())) {
                        diagnostics.add(name, "Invalid rule filename or file type");
                     } else {
                        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                           Config document = new TomlParser().parse(reader);
                           parseDocument(
                              document, name, diagnostics, allIds, profiles, installers, grants, unlocks, recipeTypeExists,
                              itemExists, recipeTypeOf, modLoaded
                           );
                        } catch (RuntimeException exception) {
                           diagnostics.add(name, "Invalid TOML or rule value");
                        } catch (IOException exception) {
                           diagnostics.add(name, "Cannot read rule file");
                        }
                     }
                  }
               } else {
                  return failed(diagnostics, "<rules>", "Invalid rules directory");
               }
            } else {
               return failed(diagnostics, "<rules>", "Rules root contains a symbolic link");
            }
         } else {
            return failed(diagnostics, "<rules>", "Rules root escapes Forge config directory");
         }
      } catch (IOException | UncheckedIOException | SecurityException exception) {
         diagnostics.add("<rules>", "Cannot enumerate rules directory");
      }

      // Grant references are checked only after all files are read, so an installer may refer to a
      // grant defined in a different file.
      for (ConfiguredRuleSnapshot.Installer installer : installers.values()) {
         for (ResourceLocation grant : installer.grants()) {
            if (!grants.contains(grant)) {
               diagnostics.add("<rules>", "Installer refers to an undefined Grant ID: " + grant);
            }
         }
      }

      for (ConfiguredRuleSnapshot.UnlockRule rule : unlocks.values()) {
         for (ResourceLocation grant : rule.requires()) {
            if (!grants.contains(grant)) {
               diagnostics.add("<rules>", "Unlock Rule refers to an undefined Grant ID: " + grant);
            }
         }
      }

      return diagnostics.hasErrors()
         ? new LoadResult(null, diagnostics.entries())
         : new LoadResult(
            new ConfiguredRuleSnapshot(0L, profiles, installers, grants, unlocks), List.of()
         );
   }

   private static LoadResult failed(RuleDiagnostics diagnostics, String name, String reason) {
      diagnostics.add(name, reason);
      return new LoadResult(null, diagnostics.entries());
   }

   /**
    * Sections are read in a fixed order: recipe_types, then grants, then installers, then
    * unlock_rules.
    */
   private static void parseDocument(
      Config document,
      String name,
      RuleDiagnostics diagnostics,
      Set<ResourceLocation> allIds,
      Map<ResourceLocation, ConfiguredRuleSnapshot.RecipeTypeProfile> profiles,
      Map<ResourceLocation, ConfiguredRuleSnapshot.Installer> installers,
      Set<ResourceLocation> grants,
      Map<ResourceLocation, ConfiguredRuleSnapshot.UnlockRule> unlocks,
      Predicate<ResourceLocation> recipeTypeExists,
      Predicate<ResourceLocation> itemExists,
      Function<ResourceLocation, Optional<ResourceLocation>> recipeTypeOf,
      Predicate<String> modLoaded
   ) {
      // Keys are checked before the version, so an unknown key makes the file fail even when its
      // version is also wrong.
      checkKeys(document, ROOT_KEYS);
      Object version = document.valueMap().get("version");
      // A TOML integer may be read as Integer or Long, so both are accepted. A version of 1.0 or
      // "1" is rejected.
      if ((version instanceof Integer || version instanceof Long) && ((Number)version).longValue() == 1L) {
         String requiredMod = optionalString(document, "requires_mod");
         if (requiredMod != null) {
            if (!MOD_ID.matcher(requiredMod).matches()) {
               throw new IllegalArgumentException("Invalid required mod");
            }

            // A file whose required mod is not loaded is skipped with no diagnostic and adds no
            // IDs. Any grant it defines then counts as undefined elsewhere.
            if (!modLoaded.test(requiredMod)) {
               return;
            }
         }

         for (Config table : tables(document, "recipe_types")) {
            checkKeys(table, PROFILE_KEYS);
            ResourceLocation id = id(table, "id");
            // A duplicate ID only adds a diagnostic, so the rest of the table is still checked.
            unique(id, allIds, diagnostics, name);
            ResourceLocation type = id(table, "recipe_type");
            // An unknown recipe type is reported and the profile is still built, so later errors
            // in the same file also show up.
            if (!recipeTypeExists.test(type)) {
               diagnostics.add(name, "Unknown Recipe Type: " + type);
            }

            // semantics must be exactly "standard_static_item", and a missing value throws in
            // string().
            if (!"standard_static_item".equals(string(table, "semantics"))) {
               throw new IllegalArgumentException("Unsupported semantics");
            }

            List<ResourceLocation> exclusions = ids(table, "exclude_recipes");

            // Each excluded recipe must exist and belong to this profile's recipe type.
            for (ResourceLocation recipeId : exclusions) {
               Optional<ResourceLocation> actualType = recipeTypeOf.apply(recipeId);
               if (actualType.isEmpty()) {
                  diagnostics.add(name, "Unknown excluded recipe: " + recipeId);
               } else if (!actualType.orElseThrow().equals(type)) {
                  diagnostics.add(name, "Excluded recipe has a different Recipe Type: " + recipeId);
               }
            }

            ConfiguredRuleSnapshot.RecipeTypeProfile profile = new ConfiguredRuleSnapshot.RecipeTypeProfile(
               id, type, id(table, "process_shape"), id(table, "process_family"), optionalId(table, "machine_profile"), new LinkedHashSet<>(exclusions)
            );
            // Profiles are keyed by recipe type, not profile ID. If two profiles name the same
            // type, the first one in file order is kept and a diagnostic is added.
            if (profiles.putIfAbsent(type, profile) != null) {
               diagnostics.add(name, "Duplicate canonical Recipe Type");
            }
         }

         for (Config table : tables(document, "grants")) {
            checkKeys(table, GRANT_KEYS);
            ResourceLocation id = id(table, "id");
            unique(id, allIds, diagnostics, name);
            grants.add(id);
         }

         for (Config table : tables(document, "installers")) {
            checkKeys(table, INSTALLER_KEYS);
            ResourceLocation id = id(table, "id");
            unique(id, allIds, diagnostics, name);
            ResourceLocation item = optionalId(table, "item");
            ResourceLocation itemTag = optionalId(table, "item_tag");
            // The equality is true when both are missing or both are set; either case throws.
            if ((item == null) == (itemTag == null)) {
               throw new IllegalArgumentException("Installer needs exactly one item or item_tag");
            }

            // Only a plain item is checked for existence; item tags are not checked.
            if (item != null && !itemExists.test(item)) {
               diagnostics.add(name, "Unknown Installer item: " + item);
            }

            installers.put(id, new ConfiguredRuleSnapshot.Installer(id, item, itemTag, new LinkedHashSet<>(ids(table, "grants"))));
         }

         for (Config table : tables(document, "unlock_rules")) {
            checkKeys(table, UNLOCK_KEYS);
            ResourceLocation id = id(table, "id");
            unique(id, allIds, diagnostics, name);
            String mod = optionalString(table, "source_mod");

            if (mod != null && !MOD_ID.matcher(mod).matches()) {
               throw new IllegalArgumentException("Invalid source mod");
            }

            // At least one matcher key must be present, and requires alone does not count. A
            // matcher key with a bad value still throws later, when it is parsed.
            if (mod == null
               && !table.valueMap().containsKey("recipe_id")
               && !table.valueMap().containsKey("recipe_type")
               && !table.valueMap().containsKey("process_shape")
               && !table.valueMap().containsKey("process_family")
               && !table.valueMap().containsKey("machine_profile")) {
               throw new IllegalArgumentException("Unlock Rule has no matcher");
            }

            ResourceLocation ruleType = optionalId(table, "recipe_type");
            if (ruleType != null && !recipeTypeExists.test(ruleType)) {
               diagnostics.add(name, "Unknown Unlock Rule Recipe Type: " + ruleType);
            }

            ResourceLocation recipeId = optionalId(table, "recipe_id");
            if (recipeId != null) {
               // The recipe type is compared only when both recipe_id and recipe_type are given. A
               // recipe_id on its own only has to exist.
               Optional<ResourceLocation> actualType = recipeTypeOf.apply(recipeId);
               if (actualType.isEmpty()) {
                  diagnostics.add(name, "Unknown Unlock Rule recipe: " + recipeId);
               } else if (ruleType != null && !actualType.orElseThrow().equals(ruleType)) {
                  diagnostics.add(name, "Unlock Rule recipe has a different Recipe Type: " + recipeId);
               }
            }

            unlocks.put(
               id,
               new ConfiguredRuleSnapshot.UnlockRule(
                  id,
                  recipeId,
                  ruleType,
                  mod,
                  optionalId(table, "process_shape"),
                  optionalId(table, "process_family"),
                  optionalId(table, "machine_profile"),
                  ids(table, "requires")
               )
            );
         }
      } else {
         throw new IllegalArgumentException("Unsupported rule schema version");
      }
   }

   private static void unique(ResourceLocation id, Set<ResourceLocation> ids, RuleDiagnostics diagnostics, String name) {
      // Set.add returns false for an ID already seen, whichever kind of rule or file first used
      // it.
      if (!ids.add(id)) {
         diagnostics.add(name, "Duplicate rule ID");
      }
   }

   private static void checkKeys(Config table, Set<String> allowed) {
      // Only the table's own top-level keys are checked, not the keys of nested values.
      for (String key : table.valueMap().keySet()) {
         if (!allowed.contains(key)) {
            throw new IllegalArgumentException("Unknown rule key");
         }
      }
   }

   /**
    * A missing key gives an empty list. The value must be an array of tables, so a single table or
    * a list holding a non-table throws.
    */
   private static List<Config> tables(Config parent, String key) {
      Object raw = parent.valueMap().get(key);
      if (raw == null) {
         return List.of();
      } else if (raw instanceof List<?> list) {
         List<Config> result = new ArrayList<>();

         for (Object value : list) {
            if (value instanceof Config table) {
               result.add(table);
            } else {
               throw new IllegalArgumentException("Expected table");
            }
         }

         return result;
      } else {
         throw new IllegalArgumentException("Expected table array");
      }
   }

   private static String string(Config table, String key) {
      Object value = table.valueMap().get(key);
      // Blank text such as "" or "  " is treated as missing.
      if (value instanceof String text && !text.isBlank()) {
         return text;
      } else {
         throw new IllegalArgumentException("Missing or invalid string");
      }
   }

   private static String optionalString(Config table, String key) {
      // A key that is present with a non-string value throws instead of counting as absent.
      return table.valueMap().containsKey(key) ? string(table, key) : null;
   }

   private static ResourceLocation id(Config table, String key) {
      String text = string(table, key);
      ResourceLocation id = ResourceLocation.m_135820_(text);
      // The text is accepted only if parsing returns non-null, the result's toString equals the
      // input exactly, and the text contains a colon. For example, "minecraft:smelting" passes and
      // "smelting" is rejected.
      if (id != null && text.equals(id.toString()) && text.contains(":")) {
         return id;
      } else {
         throw new IllegalArgumentException("Invalid namespaced ID");
      }
   }

   private static ResourceLocation optionalId(Config table, String key) {
      return table.valueMap().containsKey(key) ? id(table, key) : null;
   }

   /**
    * Entries get the same ID checks as id(). A repeated entry throws instead of being dropped, and
    * the list is returned as an unmodifiable copy.
    */
   private static List<ResourceLocation> ids(Config table, String key) {
      Object raw = table.valueMap().get(key);
      if (raw == null) {
         return List.of();
      } else if (raw instanceof List<?> list) {
         List<ResourceLocation> result = new ArrayList<>();

         for (Object value : list) {
            if (!(value instanceof String text)) {
               throw new IllegalArgumentException("Expected ID");
            }

            ResourceLocation id = ResourceLocation.m_135820_(text);
            if (id == null || !text.equals(id.toString()) || !text.contains(":")) {
               throw new IllegalArgumentException("Invalid namespaced ID");
            }

            if (result.contains(id)) {
               throw new IllegalArgumentException("Duplicate ID in list");
            }

            result.add(id);
         }

         return List.copyOf(result);
      } else {
         throw new IllegalArgumentException("Expected ID list");
      }
   }

   @FunctionalInterface
   interface DirectoryOpener {
      Stream<Path> open(Path path) throws IOException;
   }

   public record LoadResult(ConfiguredRuleSnapshot snapshot, List<String> diagnostics) {
      public LoadResult {
         // List.copyOf rejects a null list and null entries. With the check below, (null, []) and
         // (snapshot, ["x"]) both throw.
         diagnostics = List.copyOf(diagnostics);
         if ((snapshot == null) == diagnostics.isEmpty()) {
            throw new IllegalArgumentException("Expected snapshot or diagnostics");
         }
      }

      public boolean valid() {
         // A snapshot exists exactly when there are no diagnostics, so this is the same as an
         // empty diagnostics list.
         return this.snapshot != null;
      }
   }
}
