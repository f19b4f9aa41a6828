/*
 * Translates text through a JSON web API. The query is split into segments, wrapped with fixed
 * header fields and the source and target codes, and posted as JSON. The translated segments in
 * the reply are then joined back into one string. Gson writes the nested types TranslateRequest,
 * RequestHeader, SourceText and TargetLanguage into the request body and reads the reply into
 * TranSmartResponse. A session id and start time are fixed once per process when the class loads,
 * so every request header carries the same client key.
 */
package app.syvador.translator;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.lsposed.lsparanoid.DeobfuscatorHelper;

public class TranSmartTranslator extends BaseTranslator {

    /**
     * Static, so the id is drawn once when the class initializes, and every instance and every
     * RequestHeader reuses it until the process ends.
     */
    private static final String sessionId = UUID.randomUUID().toString();
    private static final long startTime = System.currentTimeMillis();

    /**
     * Built with Arrays.asList, so its size is fixed and add or remove throws
     * UnsupportedOperationException. getTargetLanguages hands out this same list object.
     */
    private final List<String> targetLanguages;

    public TranSmartTranslator() {
        targetLanguages = Arrays.asList(
                DeobfuscatorHelper.getString(-19534242583862L, StringTable.strings),
                DeobfuscatorHelper.getString(-19547127485750L, StringTable.strings),
                DeobfuscatorHelper.getString(-19560012387638L, StringTable.strings),
                DeobfuscatorHelper.getString(-19577192256822L, StringTable.strings),
                DeobfuscatorHelper.getString(-19590077158710L, StringTable.strings),
                DeobfuscatorHelper.getString(-19602962060598L, StringTable.strings),
                DeobfuscatorHelper.getString(-19615846962486L, StringTable.strings),
                DeobfuscatorHelper.getString(-19628731864374L, StringTable.strings),
                DeobfuscatorHelper.getString(-19641616766262L, StringTable.strings),
                DeobfuscatorHelper.getString(-19654501668150L, StringTable.strings),
                DeobfuscatorHelper.getString(-19667386570038L, StringTable.strings),
                DeobfuscatorHelper.getString(-19680271471926L, StringTable.strings),
                DeobfuscatorHelper.getString(-19693156373814L, StringTable.strings),
                DeobfuscatorHelper.getString(-19706041275702L, StringTable.strings),
                DeobfuscatorHelper.getString(-19718926177590L, StringTable.strings),
                DeobfuscatorHelper.getString(-19731811079478L, StringTable.strings),
                DeobfuscatorHelper.getString(-19744695981366L, StringTable.strings),
                DeobfuscatorHelper.getString(-19757580883254L, StringTable.strings),
                DeobfuscatorHelper.getString(-19770465785142L, StringTable.strings));
    }

    public static TranSmartTranslator getInstance() {
        // Returns the instance held by TranSmartHolder. The public constructor still allows other
        // instances, and they all share the static session id and start time.
        return TranSmartHolder.instance;
    }

    @Override
    public List<String> getTargetLanguages() {
        return targetLanguages;
    }

    @Override
    protected final Result translateImpl(String query, String fromLang, String toLang) throws IOException, KeyStoreException, NoSuchAlgorithmException {

        // A null or empty source code is replaced by a fixed default before the request is built.
        if (TextUtils.isEmpty(fromLang)) {
            fromLang = DeobfuscatorHelper.getString(-19791940621622L, StringTable.strings);
        }

        // String.split treats its argument as a regular expression and drops trailing empty
        // pieces. A null query throws here before any network work, while an empty query gives a
        // one-element list holding the empty string. List.of makes the segment list unmodifiable.
        TranslateRequest request = new TranslateRequest(
                new SourceText(fromLang, List.of(query.split(DeobfuscatorHelper.getString(-19813415458102L, StringTable.strings)))),
                new TargetLanguage(toLang)
        );

        var json = gson.toJson(request);

        var httpRequest = new HttpTranslationRequest(DeobfuscatorHelper.getString(-19822005392694L, StringTable.strings));
        httpRequest.requestBuilder.header(DeobfuscatorHelper.getString(-19963739313462L, StringTable.strings), DeobfuscatorHelper.getString(-19998099051830L, StringTable.strings));
        httpRequest.requestBuilder.header(DeobfuscatorHelper.getString(-20105473234230L, StringTable.strings), DeobfuscatorHelper.getString(-20152717874486L, StringTable.strings));
        httpRequest.requestBuilder.post(RequestBody.create(json, MediaType.get(DeobfuscatorHelper.getString(-20633754211638L, StringTable.strings))));

        var response = httpRequest.execute(false);

        // Gson returns null for an empty body, which the null check below catches.
        TranSmartResponse tsResponse = gson.fromJson(response, TranSmartResponse.class);

        // A reply without an auto_translation list is a failure. The server's message field
        // becomes the exception text when present; otherwise the raw body does.
        if (tsResponse == null || tsResponse.autoTranslation == null) {
            if (tsResponse != null && tsResponse.message != null) {
                throw new IOException(tsResponse.message);
            } else {
                throw new IOException(response);
            }
        }

        var result = new StringBuilder();

        // Segments are appended in reply order, each followed by a fixed separator. The trim on
        // return strips characters at or below U+0020 from both ends of the joined text. srcLang
        // stays null if the reply lacks it.
        for (String text : tsResponse.autoTranslation) {
            result.append(text).append(DeobfuscatorHelper.getString(-19783350687030L, StringTable.strings));
        }

        return new Result(result.toString().trim(), tsResponse.srcLang);
    }

    /**
     * Root of the request body. The three fixed strings and a fresh header are set on every
     * instance, so only source and target vary between calls.
     */
    public static class TranslateRequest {

        @Expose
        @SerializedName("header")
        private final RequestHeader header = new RequestHeader();
        @Expose
        @SerializedName("type")
        private final String type = DeobfuscatorHelper.getString(-19444048270646L, StringTable.strings);
        @Expose
        @SerializedName("model_category")
        private final String modelCategory = DeobfuscatorHelper.getString(-19469818074422L, StringTable.strings);
        @Expose
        @SerializedName("text_domain")
        private final String textDomain = DeobfuscatorHelper.getString(-19499882845494L, StringTable.strings);
        @Expose
        @SerializedName("source")
        private final SourceText source;
        @Expose
        @SerializedName("target")
        private final TargetLanguage target;

        public TranslateRequest(SourceText source,
                                TargetLanguage target) {
            this.source = source;
            this.target = target;
        }
    }

    public static class SourceText {

        @Expose
        @SerializedName("lang")
        private final String lang;
        @Expose
        @SerializedName("text_list")
        private final List<String> textList;

        public SourceText(String lang, List<String> textList) {
            this.lang = lang;
            this.textList = textList;
        }
    }

    public static class TargetLanguage {

        @Expose
        @SerializedName("lang")
        private final String lang;

        public TargetLanguage(String lang) {
            this.lang = lang;
        }
    }

    /**
     * Every field is a constant except client_key, which concatenates fixed text with the static
     * session id and start time. Every instance in one process therefore serializes identically.
     */
    public static class RequestHeader {

        @Expose
        @SerializedName("fn")
        private final String fn = DeobfuscatorHelper.getString(-19203530102070L, StringTable.strings);
        @Expose
        @SerializedName("session")
        private final String session = DeobfuscatorHelper.getString(-19276544546102L, StringTable.strings);
        // Client key built from the per-process session id and start time
        @Expose
        @SerializedName("client_key")
        private final String clientKey = DeobfuscatorHelper.getString(-19280839513398L, StringTable.strings) + TranSmartTranslator.sessionId
                + DeobfuscatorHelper.getString(-19431163368758L, StringTable.strings) + TranSmartTranslator.startTime;
        @Expose
        @SerializedName("user")
        private final String user = DeobfuscatorHelper.getString(-19439753303350L, StringTable.strings);
    }

    /**
     * Shape of the reply; any field missing from the JSON stays null.
     */
    public class TranSmartResponse {
        @Expose
        @SerializedName("message")
        public String message;
        @Expose
        @SerializedName("src_lang")
        public String srcLang;
        @Expose
        @SerializedName("auto_translation")
        public List<String> autoTranslation;
    }
}
