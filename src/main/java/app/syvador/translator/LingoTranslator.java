/*
 * Translates by posting the text, split into lines, as a JSON body and joining the returned lines
 * back into one string. translateImpl wraps the lines and a LangInfo pair in a TranslateRequest,
 * sends it with fixed headers and parses the reply into TranslateResult. The detected source
 * language comes from the reply's lang block. Apart from the text, languages, request id and the
 * dict flag, the request fields are filled from StringTable. A reply without target lines becomes
 * an IOException carrying the service's error string or the raw reply.
 */
package app.syvador.translator;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.lsposed.lsparanoid.DeobfuscatorHelper;

public class LingoTranslator extends BaseTranslator {
    static {
        // Decodes a string whose value is not used
        DeobfuscatorHelper.getString(-13907835426102L, StringTable.strings);
    }

    /**
     * Fixed-size list built once per instance from StringTable and returned as is by
     * getTargetLanguages.
     */
    private final List<String> targetLanguages = Arrays.asList(
        DeobfuscatorHelper.getString(-12584985498934L, StringTable.strings),
        DeobfuscatorHelper.getString(-12597870400822L, StringTable.strings),
        DeobfuscatorHelper.getString(-12610755302710L, StringTable.strings),
        DeobfuscatorHelper.getString(-12623640204598L, StringTable.strings),
        DeobfuscatorHelper.getString(-12636525106486L, StringTable.strings),
        DeobfuscatorHelper.getString(-12649410008374L, StringTable.strings),
        DeobfuscatorHelper.getString(-12662294910262L, StringTable.strings),
        DeobfuscatorHelper.getString(-12675179812150L, StringTable.strings),
        DeobfuscatorHelper.getString(-12688064714038L, StringTable.strings),
        DeobfuscatorHelper.getString(-12700949615926L, StringTable.strings),
        DeobfuscatorHelper.getString(-12713834517814L, StringTable.strings),
        DeobfuscatorHelper.getString(-12726719419702L, StringTable.strings),
        DeobfuscatorHelper.getString(-12739604321590L, StringTable.strings),
        DeobfuscatorHelper.getString(-12752489223478L, StringTable.strings),
        DeobfuscatorHelper.getString(-12765374125366L, StringTable.strings),
        DeobfuscatorHelper.getString(-12778259027254L, StringTable.strings),
        DeobfuscatorHelper.getString(-12791143929142L, StringTable.strings),
        DeobfuscatorHelper.getString(-12804028831030L, StringTable.strings)
    );

    /**
     * Returns the single instance held by LingoTranslatorHolder, so all callers share one object.
     */
    public static LingoTranslator getInstance() {
        return LingoTranslatorHolder.instance;
    }

    @Override
    public List<String> getTargetLanguages() {
        return targetLanguages;
    }

    @Override
    protected final Result translateImpl(String text, String sourceLanguage, String targetLanguage) throws IOException, KeyStoreException, NoSuchAlgorithmException {
        String[] strings = StringTable.strings;
        // A null or empty source language is replaced by a StringTable value before it goes into
        // LangInfo.
        if (TextUtils.isEmpty(sourceLanguage)) {
            sourceLanguage = DeobfuscatorHelper.getString(-12816913732918L, strings);
        }
        // String.split treats the StringTable value as a regular expression and drops trailing
        // empty pieces, so trailing separators add no empty lines; each remaining piece becomes
        // one element of source.
        List<String> source = Arrays.asList(text.split(DeobfuscatorHelper.getString(-12838388569398L, strings)));
        TranslateRequest translateRequest = new TranslateRequest(source, new LangInfo(sourceLanguage, targetLanguage));
        String url = DeobfuscatorHelper.getString(-12846978503990L, strings);
        HttpTranslationRequest request = new HttpTranslationRequest(url);
        request.requestBuilder.header(DeobfuscatorHelper.getString(-13048841966902L, strings), DeobfuscatorHelper.getString(-13117561443638L, strings));
        request.requestBuilder.header(DeobfuscatorHelper.getString(-13233525560630L, strings), DeobfuscatorHelper.getString(-13293655102774L, strings));
        request.requestBuilder.header(DeobfuscatorHelper.getString(-13409619219766L, strings), DeobfuscatorHelper.getString(-13443978958134L, strings));
        request.requestBuilder.header(DeobfuscatorHelper.getString(-13478338696502L, strings), DeobfuscatorHelper.getString(-13516993402166L, strings));
        request.requestBuilder.header(DeobfuscatorHelper.getString(-13547058173238L, strings), DeobfuscatorHelper.getString(-13594302813494L, strings));
        // Gson serializes the request with the annotated JSON names, including the empty
        // dictionary lists and the fixed fields set in the TranslateRequest constructor.
        String json = gson.toJson(translateRequest);
        request.requestBuilder.post(RequestBody.create(json, MediaType.get(DeobfuscatorHelper.getString(-13761806538038L, strings))));

        String result = request.execute(false);

        // A null parse result, as Gson gives for an empty reply, falls through to the raw-reply
        // exception below.
        TranslateResult translateResult = gson.fromJson(result, TranslateResult.class);

        // Here error is a plain string, so it becomes the exception message directly; otherwise
        // the whole raw reply is the message.
        if (translateResult == null || translateResult.target == null) {
            if (translateResult != null && translateResult.error != null) {
                throw new IOException(translateResult.error);
            } else {
                throw new IOException(result);
            }
        }

        StringBuilder tmp = new StringBuilder();
        // Every line, the last one included, is followed by the separator string, and the order of
        // target is kept.
        for (String line : translateResult.target) {
            tmp.append(line).append(DeobfuscatorHelper.getString(-13899245491510L, StringTable.strings));
        }

        LangInfo lang = translateResult.lang;
        String detectedLanguage = null;
        if (lang != null) {
            // The reply's source_lang is taken as the detected language; it stays null when lang
            // is missing.
            detectedLanguage = lang.sourceLang;
        }

        // trim removes leading and trailing whitespace, which also drops the separator after the
        // last line when that separator is whitespace.
        return new Result(tmp.toString().trim(), detectedLanguage);
    }

    /**
     * Used both in the request and in the reply; mode defaults to a StringTable value, and only
     * sourceLang is read back from the reply.
     */
    public static class LangInfo {
        @Expose
        @SerializedName("mode")
        public String mode = DeobfuscatorHelper.getString(-12460431447350L, StringTable.strings);

        @Expose
        @SerializedName("source_lang")
        public String sourceLang;

        @Expose
        @SerializedName("target_lang")
        public String targetLang;

        public LangInfo(String sourceLang, String targetLang) {
            this.sourceLang = sourceLang;
            this.targetLang = targetLang;
        }
    }

    /**
     * Always sent as two empty lists, since nothing fills them before serialization.
     */
    public static class DictConfig {
        @Expose
        @SerializedName("custom_dict")
        public List<String> customDict = new ArrayList<>();

        @Expose
        @SerializedName("common_dict")
        public List<String> commonDict = new ArrayList<>();
    }

    public static class TranslateRequest {
        @Expose
        @SerializedName("os_type")
        public String osType;

        @Expose
        @SerializedName("device_id")
        public String deviceId;

        @Expose
        @SerializedName("source")
        public List<String> source;

        @Expose
        @SerializedName("cached")
        public String cached;

        @Expose
        @SerializedName("replaced")
        public String replaced;

        @Expose
        @SerializedName("media")
        public String media;

        @Expose
        @SerializedName("request_id")
        public String requestId;

        @Expose
        @SerializedName("dict")
        public boolean dict;

        @Expose
        @SerializedName("dict_name")
        public DictConfig dictName;

        @Expose
        @SerializedName("lang")
        public LangInfo lang;

        @Expose
        @SerializedName("user_id")
        public String userId;

        public TranslateRequest(List<String> text, LangInfo lang) {
            String[] strings = StringTable.strings;
            replaced = DeobfuscatorHelper.getString(-12477611316534L, strings);
            cached = DeobfuscatorHelper.getString(-12499086153014L, strings);
            osType = DeobfuscatorHelper.getString(-12520560989494L, strings);
            deviceId = DeobfuscatorHelper.getString(-12554920727862L, strings);
            // The current time in milliseconds, so two requests built within the same millisecond
            // carry the same id.
            requestId = String.valueOf(System.currentTimeMillis());
            media = DeobfuscatorHelper.getString(-12559215695158L, strings);
            dict = true;
            userId = DeobfuscatorHelper.getString(-12580690531638L, strings);
            dictName = new DictConfig();
            this.source = text;
            this.lang = lang;
        }
    }

    /**
     * Reply shape; target holds one translated entry per line sent, and error is a plain string,
     * unlike the object form in the other translator.
     */
    public static class TranslateResult {
        @Expose
        @SerializedName("target")
        public List<String> target;

        @Expose
        @SerializedName("lang")
        public LangInfo lang;

        @Expose
        @SerializedName("error")
        public String error;

        private TranslateResult() {}
    }
}
