/*
 * Stand-in for Intuit's QuickBase Java SDK, which no package registry serves; written from this
 * project's calls to it.
 */
package com.intuit.quickbase.api;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.Function;

/**
 * Resolvers for QuickBase's plain field types. Null or empty text resolves to null, and a null
 * value is written as null.
 */
public class QuickBaseStandardFieldResolvers {

    public static final QuickBaseFieldResolver<String> STRING_RESOLVER = resolver(
            Function.identity(), Function.identity());

    public static final QuickBaseFieldResolver<Integer> INTEGER_RESOLVER = resolver(
            Integer::valueOf, String::valueOf);

    public static final QuickBaseFieldResolver<Long> LONG_RESOLVER = resolver(Long::valueOf,
            String::valueOf);

    /**
     * QuickBase checkboxes are "1" and "0".
     */
    public static final QuickBaseFieldResolver<Boolean> BOOLEAN_RESOLVER = resolver("1"::equals,
            value -> value ? "1" : "0");

    public static final QuickBaseFieldResolver<Float> FLOAT_RESOLVER = resolver(Float::valueOf,
            String::valueOf);

    /**
     * A file is sent as its contents in Base64; the text read back names the file.
     */
    public static final QuickBaseFieldResolver<File> FILE_RESOLVER = resolver(File::new, file -> {
        try {
            return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    });

    private static <T> QuickBaseFieldResolver<T> resolver(Function<String, T> resolve,
            Function<T, String> write) {
        return new QuickBaseFieldResolver<T>() {

            public T resolve(String text) {
                return text == null || text.isEmpty() ? null : resolve.apply(text);
            }

            public String toString(T value) {
                return value == null ? null : write.apply(value);
            }
        };
    }
}
