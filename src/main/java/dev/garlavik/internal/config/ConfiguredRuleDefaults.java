/*
 * Copies three bundled TOML rule defaults from the classpath into garlavik/rules under the Forge
 * config directory. install builds each directory level with ensureDirectory and then calls
 * seedOnce once per rule file. Each default has its own marker file in the garlavik folder, so the
 * three files are seeded independently of one another. An existing rule file is never overwritten.
 */
package dev.garlavik.internal.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

final class ConfiguredRuleDefaults {
   /**
    * Filenames are appended straight onto this root, so it must keep its trailing slash.
    */
   private static final String RESOURCE_ROOT = "/applied_causality/config_defaults/garlavik/rules/";
   private static final String SMELTING = "smelting.toml";
   private static final String CRUSHING = "mekanism-crushing.toml";
   private static final String INSCRIBER = "ae2-inscriber.toml";

   private ConfiguredRuleDefaults() {
   }

   /**
    * Creates config/garlavik/rules one level at a time and turns any I/O or permission
    * failure into an IllegalStateException, so a failed install stops startup instead of leaving
    * rules half-seeded.
    */
   static void install(Path forgeConfigDir) {
      try {
         Path config = forgeConfigDir.toAbsolutePath().normalize();
         ensureDirectory(config);
         Path parent = config.resolve("garlavik");
         ensureDirectory(parent);
         Path rules = parent.resolve("rules");
         ensureDirectory(rules);
         seedOnce(parent, rules, SMELTING, ".smelting_seeded_v1");
         seedOnce(parent, rules, CRUSHING, ".mekanism_crushing_seeded_v1");
         seedOnce(parent, rules, INSCRIBER, ".ae2_inscriber_seeded_v1");
      } catch (IOException | SecurityException exception) {
         throw new IllegalStateException("Could not install Applied Causality default rules", exception);
      }
   }

   // Once the marker exists the default is never written again, even if the rule file was deleted.
   private static void seedOnce(Path parent, Path rules, String filename, String markerName) throws IOException {
      Path marker = parent.resolve(markerName);
      Path target = rules.resolve(filename);
      // NOFOLLOW_LINKS means a symbolic link at the marker path counts as an existing marker.
      if (!Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) {
         // If the user already has a file with this name, it is kept and only the marker is
         // written.
         if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            try (InputStream source = ConfiguredRuleDefaults.class.getResourceAsStream(RESOURCE_ROOT + filename)) {
               if (source == null) {
                  throw new IOException("Missing bundled default rule: " + filename);
               }

               // CREATE_NEW throws if the file appeared after the existence check, so a file made
               // in between is not overwritten; install then rethrows, and no marker is written.
               Files.write(target, source.readAllBytes(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            }
         }

         // The marker is created only after the target exists, so a failed copy is retried on the
         // next start.
         Files.createFile(marker);
      }
   }

   private static void ensureDirectory(Path path) throws IOException {
      // Without following links, a symbolic link to a directory is not a directory here, so it is
      // rejected like a plain file.
      if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
         if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Default-rule directory is not a regular directory: " + path);
         }
      } else {
         Files.createDirectory(path);
      }
   }
}
