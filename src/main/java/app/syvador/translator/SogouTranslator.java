/*
 * Translates text through a POST whose body carries the request JSON in URL-encoded form. The
 * headers carry a fixed numeric value, a millisecond timestamp and an MD5 signature. translateImpl
 * serialises TranslateRequest once and uses that same JSON text both in the signature and in the
 * body. It then reads ApiResponse and returns the translated text and source language found under
 * data.translation. convertLanguageCode rewrites one code in each direction, and targetLanguages
 * is a fixed list.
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

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.lsposed.lsparanoid.DeobfuscatorHelper;

public class SogouTranslator extends BaseTranslator {

    /**
     * Fixed-size list from Arrays.asList, built per instance and returned as is by
     * getTargetLanguages.
     */
    private final List<String> targetLanguages;

    static {
        DeobfuscatorHelper.getString(-19061796181302L, StringPool.chunks);
    }

    /**
     * Returns the instance kept in SogouTranslatorHolder, so callers of getInstance share one
     * object and its language list.
     */
    public static SogouTranslator getInstance() {
        return SogouTranslatorHolder.instance;
    }

    public SogouTranslator() {
        String[] chunks = StringPool.chunks;
        targetLanguages = Arrays.asList(
                DeobfuscatorHelper.getString(-17919334880566L, chunks),
                DeobfuscatorHelper.getString(-17932219782454L, chunks),
                DeobfuscatorHelper.getString(-17945104684342L, chunks),
                DeobfuscatorHelper.getString(-17957989586230L, chunks),
                DeobfuscatorHelper.getString(-17970874488118L, chunks),
                DeobfuscatorHelper.getString(-17983759390006L, chunks),
                DeobfuscatorHelper.getString(-17996644291894L, chunks),
                DeobfuscatorHelper.getString(-18009529193782L, chunks),
                DeobfuscatorHelper.getString(-18022414095670L, chunks),
                DeobfuscatorHelper.getString(-18035298997558L, chunks),
                DeobfuscatorHelper.getString(-18048183899446L, chunks),
                DeobfuscatorHelper.getString(-18061068801334L, chunks),
                DeobfuscatorHelper.getString(-18073953703222L, chunks),
                DeobfuscatorHelper.getString(-18086838605110L, chunks),
                DeobfuscatorHelper.getString(-18099723506998L, chunks),
                DeobfuscatorHelper.getString(-18112608408886L, chunks),
                DeobfuscatorHelper.getString(-18125493310774L, chunks),
                DeobfuscatorHelper.getString(-18138378212662L, chunks),
                DeobfuscatorHelper.getString(-18151263114550L, chunks),
                DeobfuscatorHelper.getString(-18164148016438L, chunks),
                DeobfuscatorHelper.getString(-18177032918326L, chunks),
                DeobfuscatorHelper.getString(-18189917820214L, chunks)
        );
    }

    /**
     * Rewrites one specific code when going toward Telegram and one specific code when going away
     * from it. null gives null, and any other code passes through unchanged.
     */
    @Override
    protected final String convertLanguageCode(String language, boolean toTelegram){
        if (language == null)
            return null;

        String[] chunks = StringPool.chunks;
        if (toTelegram) {
            if (language.equals(DeobfuscatorHelper.getString(-18202802722102L, chunks)))
                return DeobfuscatorHelper.getString(-18232867493174L, chunks);
        } else {
            if (language.equals(DeobfuscatorHelper.getString(-18245752395062L, chunks)))
                return DeobfuscatorHelper.getString(-18258637296950L, chunks);
        }

        return language;
    }

    @Override
    public List<String> getTargetLanguages() {
        return targetLanguages;
    }

    @Override
    protected final Result translateImpl(String query, String sl, String tl) throws IOException, KeyStoreException, NoSuchAlgorithmException {
        String[] chunks = StringPool.chunks;
        // An empty or null source is replaced by a fixed default, which then travels as the from
        // field of the request JSON.
        if (TextUtils.isEmpty(sl))
            sl = DeobfuscatorHelper.getString(-18288702068022L, chunks);

        // Read once so the timestamp header and the signed text hold the same value; reading the
        // clock twice could make them differ.
        long ts = System.currentTimeMillis();
        // This exact string is both signed and sent, so both uses must take this one value rather
        // than separate serialisations.
        String json = gson.toJson(new SogouTranslator.TranslateRequest(query, sl, tl));
        String url = DeobfuscatorHelper.getString(-18310176904502L, chunks);
        HttpTranslationRequest request = new HttpTranslationRequest(url);

        // A fixed numeric header value, turned into text with String.valueOf.
        request.requestBuilder.header(
                DeobfuscatorHelper.getString(-18554990040374L, chunks),
                String.valueOf(103453253)
        );
        request.requestBuilder.header(
                DeobfuscatorHelper.getString(-18589349778742L, chunks),
                DeobfuscatorHelper.getString(-18628004484406L, chunks)
        );
        request.requestBuilder.header(
                DeobfuscatorHelper.getString(-18769738405174L, chunks),
                String.valueOf(ts)
        );
        // Signature header: hash over a fixed prefix, the timestamp and the request JSON
        request.requestBuilder.header(
                DeobfuscatorHelper.getString(-18812688078134L, chunks),
                BaseTranslator.md5Hex(DeobfuscatorHelper.getString(-18881407554870L, chunks) + ts + json));

        // The body is a fixed prefix followed by the URL-encoded JSON, so characters like & or =
        // in the query are escaped. The signature above covers the raw JSON, not this encoded
        // form.
        request.requestBuilder.post(RequestBody.create(
                DeobfuscatorHelper.getString(-18842752849206L, chunks) +
                        URLEncoder.encode(json, DeobfuscatorHelper.getString(-4342943257910L, chunks)),
                        MediaType.get(DeobfuscatorHelper.getString(-4196914369846L, chunks))));

        String body = request.execute(false);

        // Gson returns null for an empty body, and that case falls into the failure branch below.
        SogouTranslator.ApiResponse res = gson.fromJson(body, SogouTranslator.ApiResponse.class);
        // A reply without data counts as failure: its message becomes the exception text when
        // present, otherwise the raw body does.
        if (res == null || res.data == null) {
            if (res != null && res.message != null) {
                throw new IOException(res.message);
            }
            throw new IOException(body);
        }
        // The from value here is the source language as the reply reports it, not the sl that was
        // sent.
        return Result.of(res.data.translation.transText, res.data.translation.from);
    }

    /**
     * Request JSON with keys query, from and to, built from the arguments of translateImpl.
     */
    public static class TranslateRequest {
        @SerializedName("query")
        public String query;

        @SerializedName("from")
        public String from;

        @SerializedName("to")
        public String to;

        public TranslateRequest(String query, String from, String to) {
            this.query = query;
            this.from = from;
            this.to = to;
        }
    }

    /**
     * Reply envelope. translateImpl treats a missing data as failure and uses message, if present,
     * as the error text.
     */
    public static class ApiResponse {
        @Expose
        @SerializedName("message")
        public String message;

        @Expose
        @SerializedName("data")
        public SogouTranslator.DataPayload data;

        private ApiResponse() {
        }
    }

    public static class DataPayload {
        @Expose
        @SerializedName("translation")
        public SogouTranslator.Translation translation;

        private DataPayload() {
        }
    }

    /**
     * trans_text maps to transText, the translated string. from carries the source language given
     * in the reply.
     */
    public static class Translation {
        @Expose
        @SerializedName("trans_text")
        public String transText;

        @Expose
        @SerializedName("from")
        public String from;

        private Translation() {
        }
    }

}
