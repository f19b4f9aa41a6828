/*
 * Translates text by sending a signed HTTP POST and reading a JSON reply, as one BaseTranslator
 * subclass. translateImpl builds a path from the source and target codes and signs a lowercased
 * payload with an HMAC whose key is decoded from Base64. It puts that signature, with the same
 * timestamp and nonce, in a header. The body is a one-element JSON array of TextRequest. The reply
 * is read as an array of TranslateResponse or, failing that, as an ErrorResponse.
 * convertLanguageCode and getTargetLanguages are overrides that rewrite a few codes and expose a
 * fixed language list, and the nested classes are the Gson models for both directions.
 */
package app.syvador.translator;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.lsposed.lsparanoid.DeobfuscatorHelper;

/**
 * Each instance builds its own language list in the constructor, while getInstance hands out the
 * one kept by MicrosoftTranslatorHolder.
 */
public class MicrosoftTranslator extends BaseTranslator {

    /**
     * Returned as is by getTargetLanguages. Arrays.asList gives a fixed-size list, so add or
     * remove on it throws UnsupportedOperationException, while set writes through to the backing
     * array.
     */
    private final List<String> targetLanguages;

    public MicrosoftTranslator() {
        String[] chunks = StringPool.chunks;
        targetLanguages = Arrays.asList(
                DeobfuscatorHelper.getString(-13998029739318L, chunks),
                DeobfuscatorHelper.getString(-14015209608502L, chunks),
                DeobfuscatorHelper.getString(-14032389477686L, chunks),
                DeobfuscatorHelper.getString(-14049569346870L, chunks),
                DeobfuscatorHelper.getString(-14066749216054L, chunks),
                DeobfuscatorHelper.getString(-14083929085238L, chunks),
                DeobfuscatorHelper.getString(-14109698889014L, chunks),
                DeobfuscatorHelper.getString(-14126878758198L, chunks),
                DeobfuscatorHelper.getString(-14144058627382L, chunks),
                DeobfuscatorHelper.getString(-14178418365750L, chunks),
                DeobfuscatorHelper.getString(-14191303267638L, chunks),
                DeobfuscatorHelper.getString(-14208483136822L, chunks),
                DeobfuscatorHelper.getString(-14242842875190L, chunks),
                DeobfuscatorHelper.getString(-14277202613558L, chunks),
                DeobfuscatorHelper.getString(-14294382482742L, chunks),
                DeobfuscatorHelper.getString(-14311562351926L, chunks),
                DeobfuscatorHelper.getString(-14324447253814L, chunks),
                DeobfuscatorHelper.getString(-14341627122998L, chunks),
                DeobfuscatorHelper.getString(-14354512024886L, chunks),
                DeobfuscatorHelper.getString(-14371691894070L, chunks),
                DeobfuscatorHelper.getString(-14388871763254L, chunks),
                DeobfuscatorHelper.getString(-14414641567030L, chunks),
                DeobfuscatorHelper.getString(-14440411370806L, chunks),
                DeobfuscatorHelper.getString(-14453296272694L, chunks),
                DeobfuscatorHelper.getString(-14466181174582L, chunks),
                DeobfuscatorHelper.getString(-14479066076470L, chunks),
                DeobfuscatorHelper.getString(-14491950978358L, chunks),
                DeobfuscatorHelper.getString(-14504835880246L, chunks),
                DeobfuscatorHelper.getString(-14517720782134L, chunks),
                DeobfuscatorHelper.getString(-14530605684022L, chunks),
                DeobfuscatorHelper.getString(-14543490585910L, chunks),
                DeobfuscatorHelper.getString(-14556375487798L, chunks),
                DeobfuscatorHelper.getString(-14569260389686L, chunks),
                DeobfuscatorHelper.getString(-14582145291574L, chunks),
                DeobfuscatorHelper.getString(-14620799997238L, chunks),
                DeobfuscatorHelper.getString(-14633684899126L, chunks),
                DeobfuscatorHelper.getString(-14650864768310L, chunks),
                DeobfuscatorHelper.getString(-14663749670198L, chunks),
                DeobfuscatorHelper.getString(-14676634572086L, chunks),
                DeobfuscatorHelper.getString(-14689519473974L, chunks),
                DeobfuscatorHelper.getString(-14702404375862L, chunks),
                DeobfuscatorHelper.getString(-14715289277750L, chunks),
                DeobfuscatorHelper.getString(-14728174179638L, chunks),
                DeobfuscatorHelper.getString(-14741059081526L, chunks),
                DeobfuscatorHelper.getString(-14753943983414L, chunks),
                DeobfuscatorHelper.getString(-14766828885302L, chunks),
                DeobfuscatorHelper.getString(-14779713787190L, chunks),
                DeobfuscatorHelper.getString(-14792598689078L, chunks),
                DeobfuscatorHelper.getString(-14805483590966L, chunks),
                DeobfuscatorHelper.getString(-14818368492854L, chunks),
                DeobfuscatorHelper.getString(-14831253394742L, chunks),
                DeobfuscatorHelper.getString(-14844138296630L, chunks),
                DeobfuscatorHelper.getString(-14878498034998L, chunks),
                DeobfuscatorHelper.getString(-14912857773366L, chunks),
                DeobfuscatorHelper.getString(-14925742675254L, chunks),
                DeobfuscatorHelper.getString(-14938627577142L, chunks),
                DeobfuscatorHelper.getString(-14951512479030L, chunks),
                DeobfuscatorHelper.getString(-14968692348214L, chunks),
                DeobfuscatorHelper.getString(-14981577250102L, chunks),
                DeobfuscatorHelper.getString(-14994462151990L, chunks),
                DeobfuscatorHelper.getString(-15007347053878L, chunks),
                DeobfuscatorHelper.getString(-15020231955766L, chunks),
                DeobfuscatorHelper.getString(-15033116857654L, chunks),
                DeobfuscatorHelper.getString(-15046001759542L, chunks),
                DeobfuscatorHelper.getString(-15063181628726L, chunks),
                DeobfuscatorHelper.getString(-15076066530614L, chunks),
                DeobfuscatorHelper.getString(-15088951432502L, chunks),
                DeobfuscatorHelper.getString(-15101836334390L, chunks),
                DeobfuscatorHelper.getString(-15114721236278L, chunks),
                DeobfuscatorHelper.getString(-15127606138166L, chunks),
                DeobfuscatorHelper.getString(-15140491040054L, chunks),
                DeobfuscatorHelper.getString(-15153375941942L, chunks),
                DeobfuscatorHelper.getString(-15166260843830L, chunks),
                DeobfuscatorHelper.getString(-15179145745718L, chunks),
                DeobfuscatorHelper.getString(-15192030647606L, chunks),
                DeobfuscatorHelper.getString(-15204915549494L, chunks),
                DeobfuscatorHelper.getString(-15217800451382L, chunks),
                DeobfuscatorHelper.getString(-15230685353270L, chunks),
                DeobfuscatorHelper.getString(-15243570255158L, chunks),
                DeobfuscatorHelper.getString(-15256455157046L, chunks),
                DeobfuscatorHelper.getString(-15269340058934L, chunks),
                DeobfuscatorHelper.getString(-15282224960822L, chunks),
                DeobfuscatorHelper.getString(-15295109862710L, chunks),
                DeobfuscatorHelper.getString(-15307994764598L, chunks),
                DeobfuscatorHelper.getString(-15333764568374L, chunks),
                DeobfuscatorHelper.getString(-15346649470262L, chunks),
                DeobfuscatorHelper.getString(-15359534372150L, chunks),
                DeobfuscatorHelper.getString(-15372419274038L, chunks),
                DeobfuscatorHelper.getString(-15385304175926L, chunks),
                DeobfuscatorHelper.getString(-15398189077814L, chunks),
                DeobfuscatorHelper.getString(-15411073979702L, chunks),
                DeobfuscatorHelper.getString(-15423958881590L, chunks),
                DeobfuscatorHelper.getString(-15436843783478L, chunks),
                DeobfuscatorHelper.getString(-15449728685366L, chunks),
                DeobfuscatorHelper.getString(-15462613587254L, chunks),
                DeobfuscatorHelper.getString(-15475498489142L, chunks),
                DeobfuscatorHelper.getString(-15488383391030L, chunks),
                DeobfuscatorHelper.getString(-15501268292918L, chunks),
                DeobfuscatorHelper.getString(-15518448162102L, chunks),
                DeobfuscatorHelper.getString(-15531333063990L, chunks),
                DeobfuscatorHelper.getString(-15544217965878L, chunks),
                DeobfuscatorHelper.getString(-15557102867766L, chunks),
                DeobfuscatorHelper.getString(-15569987769654L, chunks),
                DeobfuscatorHelper.getString(-15582872671542L, chunks),
                DeobfuscatorHelper.getString(-15595757573430L, chunks),
                DeobfuscatorHelper.getString(-15608642475318L, chunks),
                DeobfuscatorHelper.getString(-15621527377206L, chunks),
                DeobfuscatorHelper.getString(-15638707246390L, chunks),
                DeobfuscatorHelper.getString(-15651592148278L, chunks),
                DeobfuscatorHelper.getString(-15664477050166L, chunks),
                DeobfuscatorHelper.getString(-15681656919350L, chunks),
                DeobfuscatorHelper.getString(-15694541821238L, chunks),
                DeobfuscatorHelper.getString(-15707426723126L, chunks),
                DeobfuscatorHelper.getString(-15733196526902L, chunks),
                DeobfuscatorHelper.getString(-15746081428790L, chunks),
                DeobfuscatorHelper.getString(-15758966330678L, chunks),
                DeobfuscatorHelper.getString(-15771851232566L, chunks),
                DeobfuscatorHelper.getString(-15784736134454L, chunks),
                DeobfuscatorHelper.getString(-15801916003638L, chunks),
                DeobfuscatorHelper.getString(-15819095872822L, chunks),
                DeobfuscatorHelper.getString(-15831980774710L, chunks),
                DeobfuscatorHelper.getString(-15844865676598L, chunks),
                DeobfuscatorHelper.getString(-15857750578486L, chunks),
                DeobfuscatorHelper.getString(-15870635480374L, chunks),
                DeobfuscatorHelper.getString(-15883520382262L, chunks),
                DeobfuscatorHelper.getString(-15896405284150L, chunks),
                DeobfuscatorHelper.getString(-15909290186038L, chunks),
                DeobfuscatorHelper.getString(-15922175087926L, chunks),
                DeobfuscatorHelper.getString(-15935059989814L, chunks),
                DeobfuscatorHelper.getString(-15947944891702L, chunks),
                DeobfuscatorHelper.getString(-15960829793590L, chunks),
                DeobfuscatorHelper.getString(-15973714695478L, chunks),
                DeobfuscatorHelper.getString(-15986599597366L, chunks),
                DeobfuscatorHelper.getString(-15999484499254L, chunks)
        );
    }

    /**
     * Returns the instance kept in MicrosoftTranslatorHolder rather than a new object, so every
     * caller of getInstance shares one targetLanguages list.
     */
    public static MicrosoftTranslator getInstance() {
        return MicrosoftTranslatorHolder.instance;
    }

    /**
     * With toTelegram true, two specific incoming codes are rewritten to their Telegram-side form;
     * with false, two specific codes go the other way. Every other code, including an empty
     * string, comes back unchanged, and null gives null.
     */
    @Override
    protected final String convertLanguageCode(String language, boolean toTelegram) {
        if (language == null)
            return null;

        String[] chunks = StringPool.chunks;
        if (toTelegram) {
            if (language.equals(DeobfuscatorHelper.getString(-16012369401142L, chunks)))
                return DeobfuscatorHelper.getString(-16046729139510L, chunks);
            if (language.equals(DeobfuscatorHelper.getString(-16072498943286L, chunks)))
                return DeobfuscatorHelper.getString(-16106858681654L, chunks);
        } else {
            if (language.equals(DeobfuscatorHelper.getString(-16132628485430L, chunks)))
                return DeobfuscatorHelper.getString(-16158398289206L, chunks);
            if (language.equals(DeobfuscatorHelper.getString(-16192758027574L, chunks)))
                return DeobfuscatorHelper.getString(-16218527831350L, chunks);
        }

        return language;
    }

    /**
     * Hands back the same list object every time, so a set made through it by one caller is seen
     * by all.
     */
    @Override
    public List<String> getTargetLanguages() {
        return targetLanguages;
    }

    /**
     * Makes one network round trip and returns the translated text with the detected source
     * language. A failed request or a reply that is not a translation surfaces as IOException.
     * Mac.getInstance and init are where NoSuchAlgorithmException and InvalidKeyException come
     * from.
     */
    @Override
    protected final Result translateImpl(String query, String sl, String tl)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, InvalidKeyException {
        String[] chunks = StringPool.chunks;
        // An empty or null source code is replaced by a fixed default before it goes into the
        // path, so the path never holds an empty source segment.
        if (TextUtils.isEmpty(sl))
            sl = DeobfuscatorHelper.getString(-16252887569718L, chunks);

        // path is kept apart from url because the signed payload uses only the path, URL-encoded,
        // and not the prefix added below.
        String path = DeobfuscatorHelper.getString(-16257182537014L, chunks) + sl + DeobfuscatorHelper.getString(-16557830247734L, chunks) + tl;
        String url = DeobfuscatorHelper.getString(-16579305084214L, chunks) + path;

        HttpTranslationRequest request = new HttpTranslationRequest(url);

        // Only the header name; the value is assembled further down once the signature exists.
        String authorization = DeobfuscatorHelper.getString(-16617959789878L, chunks);
        // The nonce is a fresh random UUID with a fixed pattern replaced. This one uuid string
        // goes into both the signed bytes and the header, so it must not be generated twice.
        String uuid = UUID.randomUUID().toString().replaceAll(DeobfuscatorHelper.getString(-16922902467894L, chunks), DeobfuscatorHelper.getString(-16931492402486L, chunks));
        // Locale.US keeps month and day names in one fixed spelling whatever the device locale, so
        // the signed date text does not vary between devices.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DeobfuscatorHelper.getString(-17704586515766L, chunks), Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone(DeobfuscatorHelper.getString(-17816255665462L, chunks)));
        // The Calendar's time zone does not change the instant returned by getTimeInMillis; only
        // dateFormat's zone shapes the text. The result is lowercased, a fixed suffix is appended,
        // and this same string is reused in the payload and in the header.
        String date = dateFormat.format(new Date(Calendar.getInstance(TimeZone.getTimeZone(DeobfuscatorHelper.getString(-17833435534646L, chunks))).getTimeInMillis())).toLowerCase() + DeobfuscatorHelper.getString(-17850615403830L, chunks);
        // Payload that gets signed: encoded path, date and a random nonce
        byte[] uri = String.format(
                DeobfuscatorHelper.getString(-16935787369782L, chunks),
                DeobfuscatorHelper.getString(-16974442075446L, chunks),
                URLEncoder.encode(path, DeobfuscatorHelper.getString(-4342943257910L, chunks)),
                date,
                uuid
        ).toLowerCase(Locale.ROOT).getBytes(Charset.defaultCharset());

        // Flags 3 are NO_PADDING | NO_WRAP. The decoded bytes become the HMAC key, rebuilt on
        // every call rather than cached.
        byte[] key = Base64.decode(DeobfuscatorHelper.getString(-17073226323254L, chunks), 3);
        SecretKeySpec secretKeySpec = new SecretKeySpec(
                key,
                DeobfuscatorHelper.getString(-17446888478006L, chunks)
        );

        // A new Mac is created and initialised per call. Mac instances are not thread-safe, so a
        // fresh one keeps concurrent translations from sharing state.
        Mac mac = Mac.getInstance(DeobfuscatorHelper.getString(-17494133118262L, chunks));
        mac.init(secretKeySpec);

        // Flag 2 is NO_WRAP, because without it encodeToString ends the Base64 text with a
        // newline, which is not allowed in an HTTP header value. date and uuid must be exactly the
        // values that went into the signed bytes.
        String auth = String.format(
                DeobfuscatorHelper.getString(-17541377758518L, chunks),
                DeobfuscatorHelper.getString(-17605802267958L, chunks),
                Base64.encodeToString(mac.doFinal(uri), 2), date, uuid
        );

        request.requestBuilder.header(authorization, auth);
        request.requestBuilder.header(
                DeobfuscatorHelper.getString(-16682384299318L, chunks),
                DeobfuscatorHelper.getString(-16729628939574L, chunks)
        );

        // The body is a JSON array holding one object keyed Text, e.g. query hi gives
        // [{"Text":"hi"}], sent with a fixed media type.
        RequestBody requestBody = RequestBody.create(
                gson.toJson(new TextRequest[]{new TextRequest(query)}),
                MediaType.get(DeobfuscatorHelper.getString(-16785463514422L, chunks))
        );

        request.requestBuilder.post(requestBody);

        // The reply text is parsed at most twice below: first in the success shape, then in the
        // error shape.
        String body = request.execute(false);

        TranslateResponse result;
        try {
            // A success reply is a JSON array, and only its first element is read, matching the
            // single TextRequest sent.
            result = gson.fromJson(body, TranslateResponse[].class)[0];
        } catch (JsonSyntaxException e) {
            // The IOException thrown inside this inner try is not a JsonSyntaxException, so it
            // passes the inner catch and leaves the method carrying the server's message.
            try {
                ErrorResponse error = gson.fromJson(body, ErrorResponse.class);
                if (error != null && error.message != null) {
                    throw new IOException(error.message);
                }
            } catch (JsonSyntaxException ignore) {
            }
            // Reached when the body fits neither shape or the error object has no message; the raw
            // body becomes the exception text.
            throw new IOException(body);
        }

        // Only the first entry of translations is used. When the reply has no detectedLanguage,
        // sourceLanguage in the Result is null.
        return Result.of(
                result.translations.get(0).text,
                result.detectedLanguage != null ? result.detectedLanguage.language : null
        );
    }

    /**
     * Error reply shape, of which only message is read. The private constructor leaves creation to
     * Gson.
     */
    public static class ErrorResponse {
        @Expose
        @SerializedName("message")
        public String message;

        private ErrorResponse() {
        }
    }

    public static class TextRequest {
        @Expose
        @SerializedName("Text")
        public String text;

        public TextRequest(String query) {
            this.text = query;
        }
    }

    /**
     * One element of the success array: a list of translations and, when the reply includes it,
     * the detected source language.
     */
    public static class TranslateResponse {
        @Expose
        @SerializedName("translations")
        public List<TranslationItem> translations;

        @Expose
        @SerializedName("detectedLanguage")
        public DetectedLanguage detectedLanguage;

        private TranslateResponse() {
        }
    }

    /**
     * A single translated string inside translations. translateImpl reads only the first one.
     */
    public static class TranslationItem {
        @Expose
        @SerializedName("text")
        public String text;

        private TranslationItem() {
        }
    }

    /**
     * Holds the language code the reply reports as detected. It is passed on as the Result's
     * sourceLanguage.
     */
    public static class DetectedLanguage {
        @Expose
        @SerializedName("language")
        public String language;

        private DetectedLanguage() {
        }
    }

}
