/*
 * Holds the outcome of one translation: the translated text and the source language code, which is
 * null when none was reported. Instances are immutable and compare by value, so two results with
 * equal text and language are equal and share a hash code.
 */
package app.syvador.translator;

import java.util.Objects;

import org.lsposed.lsparanoid.DeobfuscatorHelper;

public final class Result {

    public final String translation;
    public final String sourceLanguage;

    Result(String translation, String sourceLanguage) {
        this.translation = translation;
        this.sourceLanguage = sourceLanguage;
    }

    public static Result of(String translation, String sourceLanguage) {
        return new Result(translation, sourceLanguage);
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof Result
                && Objects.equals(((Result) o).translation, this.translation)
                && Objects.equals(((Result) o).sourceLanguage, this.sourceLanguage);
    }

    @Override
    public final int hashCode() {
        // XOR of both field hashes, with null counted as 0, which keeps it consistent with equals.
        // For example, both fields null gives 0.
        return (translation != null ? translation.hashCode() : 0) ^ (sourceLanguage != null ? sourceLanguage.hashCode() : 0);
    }

    @Override
    public final String toString() {
        String[] chunks = StringPool.chunks;
        return DeobfuscatorHelper.getString(-17867795273014L, chunks) + translation + DeobfuscatorHelper.getString(-17902155011382L, chunks) + sourceLanguage + DeobfuscatorHelper.getString(-17910744945974L, chunks);
    }
}
