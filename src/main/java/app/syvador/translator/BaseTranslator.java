package app.syvador.translator;

import com.google.gson.Gson;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.lsposed.lsparanoid.DeobfuscatorHelper;

public abstract class BaseTranslator {

    protected static final Gson gson = new Gson();

    /**
     * Null input, or an algorithm the platform lacks, yields null rather than an exception.
     * getBytes() uses the platform default charset.
     */
    protected static String md5Hex(String data) {
        if (data == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance(DeobfuscatorHelper.getString(-4368713061686L, StringPool.chunks)).digest(data.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Setting bit 8 forces three hex digits and substring keeps the last two, so a
                // byte 0x0A becomes "10a" then "0a". Every byte gives exactly two lowercase
                // characters.
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ignored) {
            return null;
        }
    }

    protected String convertLanguageCode(String language, boolean toName) {
        return language;
    }

    public abstract List<String> getTargetLanguages();

    public final boolean supportLanguage(String language) {
        return getTargetLanguages().contains(language);
    }

    protected abstract Result translateImpl(String text, String sourceLang, String targetLang) throws Exception;

    public final Result translate(String text, String sourceLang, String targetLang) throws Exception {
        // Languages arrive as names (false turns a name into a code), and the detected language
        // goes back as a name.
        Result result = translateImpl(text, convertLanguageCode(sourceLang, false), convertLanguageCode(targetLang, false));
        return Result.of(result.translation, convertLanguageCode(result.sourceLanguage, true));
    }

    /**
     * One call per element, in order, with no language conversion. The first exception aborts the
     * whole batch.
     */
    protected Result[] translateImpl(String[] textArray, String sourceLang, String targetLang) throws Exception {
        Result[] results = new Result[textArray.length];
        for (int i = 0; i < textArray.length; i++) {
            results[i] = translateImpl(textArray[i], sourceLang, targetLang);
        }
        return results;
    }
}
