/*
 * Turns an AE item key for a pattern into a versioned SHA-256 value that can be compared, hashed
 * and stored as NBT. fromDefinition takes the key's tag and passes it to hashCanonical.
 * hashCanonical writes a domain string, the encoding version and a recursive writeTag encoding
 * into a byte buffer, then digests that buffer. save and load round-trip the version and the 32
 * digest bytes, and load returns empty for anything the constructor would reject.
 */
package dev.garlavik.internal.binding;

import appeng.api.stacks.AEItemKey;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/** Stable fingerprint of an encoded-pattern definition. The version and digest are persisted. */
public final class PatternFingerprint {
    /**
     * This value goes into both the hashed bytes and the stored record; the constructor and load
     * accept only this value, so a record with any other version loads as empty.
     */
    public static final int ENCODING_VERSION = 1;

    private static final int SHA_256_LENGTH = 32;
    /**
     * Prefixing this string, together with its length, keeps these hashes apart from any other
     * SHA-256 taken over similar bytes.
     */
    private static final byte[] DOMAIN =
            "applied_causality:pattern_fingerprint".getBytes(StandardCharsets.UTF_8);
    private static final String VERSION_TAG = "version";
    private static final String DIGEST_TAG = "digest";

    private final int version;
    private final byte[] digest;

    /**
     * Rejects any version other than ENCODING_VERSION and any digest that is not exactly 32 bytes,
     * then clones the digest so later changes to the caller's array cannot alter this fingerprint.
     */
    private PatternFingerprint(int version, byte[] digest) {
        if (version != ENCODING_VERSION) {
            throw new IllegalArgumentException("unsupported fingerprint version: " + version);
        }
        Objects.requireNonNull(digest, "digest");
        if (digest.length != SHA_256_LENGTH) {
            throw new IllegalArgumentException("SHA-256 digest must contain " + SHA_256_LENGTH + " bytes");
        }
        this.version = version;
        this.digest = digest.clone();
    }

    /**
     * AEItemKey.of yields null for an empty stack, which requireNonNull turns into a
     * NullPointerException carrying the message below rather than an empty result.
     */
    public static PatternFingerprint fromDefinition(ItemStack definition) {
        Objects.requireNonNull(definition, "definition");
        AEItemKey definitionKey = Objects.requireNonNull(AEItemKey.of(definition),
                "pattern definition must not be empty");
        return fromDefinition(definitionKey);
    }

    public static PatternFingerprint fromDefinition(AEItemKey definition) {
        Objects.requireNonNull(definition, "definition");
        // The hash covers the whole tag from definition.toTag(), so two keys give equal
        // fingerprints exactly when their tags encode to the same canonical bytes.
        return new PatternFingerprint(ENCODING_VERSION, hashCanonical(definition.toTag()));
    }

    public int version() {
        return version;
    }

    /** Returns a defensive copy so callers cannot mutate this fingerprint's identity bytes. */
    public byte[] digest() {
        return digest.clone();
    }

    public CompoundTag save() {
        CompoundTag data = new CompoundTag();
        data.m_128405_(VERSION_TAG, version);
        data.m_128382_(DIGEST_TAG, digest);
        return data;
    }

    public static Optional<PatternFingerprint> load(CompoundTag data) {
        Objects.requireNonNull(data, "data");
        // Malformed, absent, or other-version records yield empty rather than throwing.
        if (!data.m_128425_(VERSION_TAG, Tag.TAG_INT) || !data.m_128425_(DIGEST_TAG, Tag.TAG_BYTE_ARRAY)) {
            return Optional.empty();
        }
        int version = data.m_128451_(VERSION_TAG);
        byte[] digest = data.m_128463_(DIGEST_TAG);
        // Checking the version and the length here, before constructing, means the constructor's
        // exceptions never fire from load.
        if (version != ENCODING_VERSION || digest.length != SHA_256_LENGTH) {
            return Optional.empty();
        }
        return Optional.of(new PatternFingerprint(version, digest));
    }

    /**
     * Hashes a domain-separated canonical encoding of the tag. Compound keys are written in sorted
     * order, list order is preserved, and strings, arrays, lists and compounds are length-prefixed,
     * so the iteration order of compound maps never affects the hash.
     */
    private static byte[] hashCanonical(CompoundTag definition) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // toByteArray is read only after try-with-resources closes the stream, so every
            // written byte is in the buffer before it is digested.
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                output.writeInt(DOMAIN.length);
                output.write(DOMAIN);
                output.writeInt(ENCODING_VERSION);
                writeTag(output, definition);
            }
            return MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray());
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to encode pattern fingerprint", exception);
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError("Java 17 must provide SHA-256", exception);
        }
    }

    /**
     * Each tag starts with the byte from m_7060_, followed by its payload; an EndTag has no
     * payload. Lists and compounds recurse, so nested values are encoded in the same form.
     */
    private static void writeTag(DataOutputStream output, Tag tag) throws IOException {
        output.writeByte(tag.m_7060_());
        if (tag instanceof EndTag) {
            return;
        }

        if (tag instanceof ByteTag byteTag) {
            output.writeByte(byteTag.m_7063_());
        } else if (tag instanceof ShortTag shortTag) {
            output.writeShort(shortTag.m_7053_());
        } else if (tag instanceof IntTag intTag) {
            output.writeInt(intTag.m_7047_());
        } else if (tag instanceof LongTag longTag) {
            output.writeLong(longTag.m_7046_());
        } else if (tag instanceof FloatTag floatTag) {
            // Raw bit patterns keep apart values that compare equal: 0.0f writes 0x00000000 but
            // -0.0f writes 0x80000000, so the two hash differently, and NaN payloads are kept as
            // they are.
            output.writeInt(Float.floatToRawIntBits(floatTag.m_7057_()));
        } else if (tag instanceof DoubleTag doubleTag) {
            output.writeLong(Double.doubleToRawLongBits(doubleTag.m_7061_()));
        } else if (tag instanceof ByteArrayTag byteArrayTag) {
            byte[] array = byteArrayTag.m_128227_();
            output.writeInt(array.length);
            output.write(array);
        } else if (tag instanceof StringTag stringTag) {
            writeString(output, stringTag.m_7916_());
        } else if (tag instanceof ListTag listTag) {
            // Writing the count first keeps boundaries unambiguous: a list holding "ab" writes
            // count 1 and then one string, while one holding "a" and "b" writes count 2 and then
            // two strings.
            output.writeInt(listTag.size());
            for (Tag element : listTag) {
                writeTag(output, element);
            }
        } else if (tag instanceof CompoundTag compoundTag) {
            // Keys sort by String natural order, that is by UTF-16 code units, so "B" comes before
            // "a"; a null value for a listed key throws rather than being skipped.
            List<String> keys = compoundTag.m_128431_().stream().sorted().toList();
            output.writeInt(keys.size());
            for (String key : keys) {
                writeString(output, key);
                writeTag(output, Objects.requireNonNull(compoundTag.m_128423_(key), "compound value"));
            }
        } else if (tag instanceof IntArrayTag intArrayTag) {
            int[] array = intArrayTag.m_128648_();
            output.writeInt(array.length);
            for (int element : array) {
                output.writeInt(element);
            }
        } else if (tag instanceof LongArrayTag longArrayTag) {
            long[] array = longArrayTag.m_128851_();
            output.writeInt(array.length);
            for (long element : array) {
                output.writeLong(element);
            }
        } else {
            throw new IllegalArgumentException("Unsupported NBT tag type: " + tag.getClass().getName());
        }
    }

    /**
     * Writes the UTF-16 length and then each char as two bytes, so "ab" becomes 2, 0x0061, 0x0062,
     * eight bytes in all; unlike writeUTF, this has no 65535-byte limit.
     */
    private static void writeString(DataOutputStream output, String value) throws IOException {
        output.writeInt(value.length());
        for (int index = 0; index < value.length(); index++) {
            output.writeChar(value.charAt(index));
        }
    }

    @Override
    public boolean equals(Object object) {
        return this == object || object instanceof PatternFingerprint other
                && version == other.version
                && Arrays.equals(digest, other.digest);
    }

    @Override
    public int hashCode() {
        return 31 * version + Arrays.hashCode(digest);
    }

    @Override
    public String toString() {
        // Gives "v1:" followed by 64 lowercase hex digits for the 32-byte digest.
        return "v" + version + ":" + HexFormat.of().formatHex(digest);
    }
}
