/*
 * Translates text through a form-encoded web endpoint that needs a per-request salt and an
 * MD5-based signature. translateImpl derives the salt from the clock and hashes it with the query
 * between fixed strings. It then posts query, salt, signature and language codes, and reads back a
 * JSON reply holding one translated string and a language code. convertLanguageCode adapts codes
 * to and from the service's form. YouDaoResponse and YouDaoTranslation are the Gson targets for
 * the reply.
 */
package app.syvador.translator;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.lsposed.lsparanoid.DeobfuscatorHelper;

public class YouDaoTranslator extends BaseTranslator {

    /**
     * Fixed-size list from Arrays.asList, returned directly by getTargetLanguages, so callers
     * share it and cannot resize it.
     */
    private final List<String> targetLanguages;

    public YouDaoTranslator() {
        targetLanguages = Arrays.asList(
                DeobfuscatorHelper.getString(-22953036551478L, StringTable.strings),
                DeobfuscatorHelper.getString(-22965921453366L, StringTable.strings),
                DeobfuscatorHelper.getString(-22978806355254L, StringTable.strings),
                DeobfuscatorHelper.getString(-22991691257142L, StringTable.strings),
                DeobfuscatorHelper.getString(-23004576159030L, StringTable.strings),
                DeobfuscatorHelper.getString(-23017461060918L, StringTable.strings),
                DeobfuscatorHelper.getString(-23030345962806L, StringTable.strings),
                DeobfuscatorHelper.getString(-23043230864694L, StringTable.strings),
                DeobfuscatorHelper.getString(-23056115766582L, StringTable.strings),
                DeobfuscatorHelper.getString(-23069000668470L, StringTable.strings),
                DeobfuscatorHelper.getString(-23081885570358L, StringTable.strings),
                DeobfuscatorHelper.getString(-23094770472246L, StringTable.strings),
                DeobfuscatorHelper.getString(-23107655374134L, StringTable.strings),
                DeobfuscatorHelper.getString(-23120540276022L, StringTable.strings),
                DeobfuscatorHelper.getString(-23133425177910L, StringTable.strings),
                DeobfuscatorHelper.getString(-23159194981686L, StringTable.strings),
                DeobfuscatorHelper.getString(-23184964785462L, StringTable.strings));
    }

    public static YouDaoTranslator getInstance() {
        // Returns the instance held by YouDaoHolder.
        return YouDaoHolder.instance;
    }

    /**
     * Maps codes between the app's form and the service's form, and returns null for null. Going
     * out, every occurrence of one fixed substring is replaced and the whole code is upper-cased
     * with the root locale, whatever the device's is. Coming back, only the replace runs, so the
     * case is not restored.
     */
    @Override
    protected final String convertLanguageCode(String langCode, boolean back) {
        if (langCode == null) {
            return null;
        }
        if (back) {
            return langCode.replace(DeobfuscatorHelper.getString(-23197849687350L, StringTable.strings), DeobfuscatorHelper.getString(-23206439621942L, StringTable.strings));
        }
        return langCode.replace(DeobfuscatorHelper.getString(-23215029556534L, StringTable.strings), DeobfuscatorHelper.getString(-23223619491126L, StringTable.strings)).toUpperCase(Locale.ROOT);
    }

    @Override
    public List<String> getTargetLanguages() {
        return targetLanguages;
    }

    @Override
    protected final Result translateImpl(String query, String fromLang, String toLang) throws IOException, KeyStoreException, NoSuchAlgorithmException {

        // A null or empty source code falls back to a fixed default before signing and sending.
        if (TextUtils.isEmpty(fromLang)) {
            fromLang = DeobfuscatorHelper.getString(-23232209425718L, StringTable.strings);
        }

        long ts = System.currentTimeMillis();
        // Math.random is in [0, 1), so the rounded offset runs from 0 to 10 inclusive. With ts
        // 1000 and a draw of 0.96, 9.6 rounds to 10 and salt is 1010. ts serves only to build the
        // salt.
        long salt = ts + Math.round(Math.random() * 10);
        // Request signature over the query and the salt
        String sign = md5Hex(DeobfuscatorHelper.getString(-24469160006966L, StringTable.strings) + query + salt + DeobfuscatorHelper.getString(-24512109679926L, StringTable.strings));

        var request = new HttpTranslationRequest(DeobfuscatorHelper.getString(-23253684262198L, StringTable.strings));

        request.requestBuilder.header(DeobfuscatorHelper.getString(-23781965239606L, StringTable.strings), DeobfuscatorHelper.getString(-23829209879862L, StringTable.strings));
        // The query is URL-encoded in the body but hashed raw in the signature, and the same salt
        // value goes into both. The language codes are inserted without encoding.
        request.requestBuilder.post(
                RequestBody.create(
                        DeobfuscatorHelper.getString(-23885044454710L, StringTable.strings) + URLEncoder.encode(query, DeobfuscatorHelper.getString(-4342943257910L, StringTable.strings)) + DeobfuscatorHelper.getString(-23897929356598L, StringTable.strings) + salt +
                                DeobfuscatorHelper.getString(-23927994127670L, StringTable.strings) + sign + DeobfuscatorHelper.getString(-23958058898742L, StringTable.strings) + fromLang + DeobfuscatorHelper.getString(-24116972688694L, StringTable.strings) +
                                toLang + DeobfuscatorHelper.getString(-24125562623286L, StringTable.strings),
                        MediaType.get(DeobfuscatorHelper.getString(-4196914369846L, StringTable.strings))
                )
        );

        // The body string is both parsed as JSON and, on failure, used as the exception text.
        var response = request.execute(false);
        YouDaoResponse ydResponse = gson.fromJson(response, YouDaoResponse.class);

        // An empty body or a missing fanyi object means failure. No message field is read, so the
        // exception text is always the raw body.
        if (ydResponse == null || ydResponse.fanyi == null) {
            throw new IOException(response);
        }

        // No trimming happens here, unlike the joined results elsewhere. trans and lang may each
        // be null when absent from the reply.
        return new Result(ydResponse.fanyi.trans, ydResponse.lang);

    }

    /**
     * Gson target for the reply. fanyi holds the translation object and lang a language code, and
     * both stay null when absent; the private constructor is reached by reflection.
     */
    public static class YouDaoResponse {
        @Expose
        @SerializedName("fanyi")
        public YouDaoTranslation fanyi;
        @Expose
        @SerializedName("lang")
        public String lang;

        private YouDaoResponse() {}
    }

    /**
     * Inner object of the reply, carrying the translated text as one string rather than a list of
     * segments.
     */
    public static class YouDaoTranslation {
        @Expose
        @SerializedName("trans")
        public String trans;

        private YouDaoTranslation() {}
    }
}
