/*
 * Builds and sends one translation request per call to a remote service and turns its JSON reply
 * into a Result. translateImpl builds a URL from StringTable strings, the language pair and an
 * optional model number. It adds a token derived from the text, a random seed and an HMAC, then
 * puts the URL-encoded text either in the query or, for long text, in a POST body. The model
 * setting is static and shared by every instance, while the target-language list is built once in
 * the constructor. A reply without a translation becomes an IOException carrying the service's
 * error message or the raw reply.
 */
package app.syvador.translator;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.lsposed.lsparanoid.DeobfuscatorHelper;

public class GoogleAppTranslator extends BaseTranslator {


    /**
     * Seeds each request token, so the same text gives a different token on every call; one
     * generator is reused for the life of the instance.
     */
    private final SecureRandom random;
    /**
     * Built once from StringTable entries and returned as is by getTargetLanguages; Arrays.asList
     * gives a fixed-size list, so callers cannot add or remove languages.
     */
    private final List<String> targetLanguages;

    public GoogleAppTranslator() {
        String[] strings = StringTable.strings;
        random = new SecureRandom();
        targetLanguages = Arrays.asList(
                DeobfuscatorHelper.getString(-7632888206646L, strings),
                DeobfuscatorHelper.getString(-7645773108534L, strings),
                DeobfuscatorHelper.getString(-7658658010422L, strings),
                DeobfuscatorHelper.getString(-7671542912310L, strings),
                DeobfuscatorHelper.getString(-7684427814198L, strings),
                DeobfuscatorHelper.getString(-7697312716086L, strings),
                DeobfuscatorHelper.getString(-7710197617974L, strings),
                DeobfuscatorHelper.getString(-7723082519862L, strings),
                DeobfuscatorHelper.getString(-7735967421750L, strings),
                DeobfuscatorHelper.getString(-7748852323638L, strings),
                DeobfuscatorHelper.getString(-7761737225526L, strings),
                DeobfuscatorHelper.getString(-7774622127414L, strings),
                DeobfuscatorHelper.getString(-7787507029302L, strings),
                DeobfuscatorHelper.getString(-7800391931190L, strings),
                DeobfuscatorHelper.getString(-7813276833078L, strings),
                DeobfuscatorHelper.getString(-7826161734966L, strings),
                DeobfuscatorHelper.getString(-7839046636854L, strings),
                DeobfuscatorHelper.getString(-7851931538742L, strings),
                DeobfuscatorHelper.getString(-7864816440630L, strings),
                DeobfuscatorHelper.getString(-7877701342518L, strings),
                DeobfuscatorHelper.getString(-7894881211702L, strings),
                DeobfuscatorHelper.getString(-7907766113590L, strings),
                DeobfuscatorHelper.getString(-7920651015478L, strings),
                DeobfuscatorHelper.getString(-7933535917366L, strings),
                DeobfuscatorHelper.getString(-7946420819254L, strings),
                DeobfuscatorHelper.getString(-7959305721142L, strings),
                DeobfuscatorHelper.getString(-7972190623030L, strings),
                DeobfuscatorHelper.getString(-7989370492214L, strings),
                DeobfuscatorHelper.getString(-8002255394102L, strings),
                DeobfuscatorHelper.getString(-8015140295990L, strings),
                DeobfuscatorHelper.getString(-8028025197878L, strings),
                DeobfuscatorHelper.getString(-8040910099766L, strings),
                DeobfuscatorHelper.getString(-8053795001654L, strings),
                DeobfuscatorHelper.getString(-8066679903542L, strings),
                DeobfuscatorHelper.getString(-8079564805430L, strings),
                DeobfuscatorHelper.getString(-8092449707318L, strings),
                DeobfuscatorHelper.getString(-8109629576502L, strings),
                DeobfuscatorHelper.getString(-8122514478390L, strings),
                DeobfuscatorHelper.getString(-8135399380278L, strings),
                DeobfuscatorHelper.getString(-8148284282166L, strings),
                DeobfuscatorHelper.getString(-8161169184054L, strings),
                DeobfuscatorHelper.getString(-8174054085942L, strings),
                DeobfuscatorHelper.getString(-8186938987830L, strings),
                DeobfuscatorHelper.getString(-8199823889718L, strings),
                DeobfuscatorHelper.getString(-8212708791606L, strings),
                DeobfuscatorHelper.getString(-8225593693494L, strings),
                DeobfuscatorHelper.getString(-8238478595382L, strings),
                DeobfuscatorHelper.getString(-8251363497270L, strings),
                DeobfuscatorHelper.getString(-8264248399158L, strings),
                DeobfuscatorHelper.getString(-8277133301046L, strings),
                DeobfuscatorHelper.getString(-8294313170230L, strings),
                DeobfuscatorHelper.getString(-8307198072118L, strings),
                DeobfuscatorHelper.getString(-8320082974006L, strings),
                DeobfuscatorHelper.getString(-8332967875894L, strings),
                DeobfuscatorHelper.getString(-8350147745078L, strings),
                DeobfuscatorHelper.getString(-8363032646966L, strings),
                DeobfuscatorHelper.getString(-8375917548854L, strings),
                DeobfuscatorHelper.getString(-8388802450742L, strings),
                DeobfuscatorHelper.getString(-8401687352630L, strings),
                DeobfuscatorHelper.getString(-8414572254518L, strings),
                DeobfuscatorHelper.getString(-8427457156406L, strings),
                DeobfuscatorHelper.getString(-8440342058294L, strings),
                DeobfuscatorHelper.getString(-8453226960182L, strings),
                DeobfuscatorHelper.getString(-8466111862070L, strings),
                DeobfuscatorHelper.getString(-8478996763958L, strings),
                DeobfuscatorHelper.getString(-8491881665846L, strings),
                DeobfuscatorHelper.getString(-8504766567734L, strings),
                DeobfuscatorHelper.getString(-8517651469622L, strings),
                DeobfuscatorHelper.getString(-8530536371510L, strings),
                DeobfuscatorHelper.getString(-8543421273398L, strings),
                DeobfuscatorHelper.getString(-8560601142582L, strings),
                DeobfuscatorHelper.getString(-8573486044470L, strings),
                DeobfuscatorHelper.getString(-8612140750134L, strings),
                DeobfuscatorHelper.getString(-8625025652022L, strings),
                DeobfuscatorHelper.getString(-8637910553910L, strings),
                DeobfuscatorHelper.getString(-8655090423094L, strings),
                DeobfuscatorHelper.getString(-8667975324982L, strings),
                DeobfuscatorHelper.getString(-8685155194166L, strings),
                DeobfuscatorHelper.getString(-8698040096054L, strings),
                DeobfuscatorHelper.getString(-8710924997942L, strings),
                DeobfuscatorHelper.getString(-8723809899830L, strings),
                DeobfuscatorHelper.getString(-8736694801718L, strings),
                DeobfuscatorHelper.getString(-8749579703606L, strings),
                DeobfuscatorHelper.getString(-8762464605494L, strings),
                DeobfuscatorHelper.getString(-8775349507382L, strings),
                DeobfuscatorHelper.getString(-8788234409270L, strings),
                DeobfuscatorHelper.getString(-8801119311158L, strings),
                DeobfuscatorHelper.getString(-8814004213046L, strings),
                DeobfuscatorHelper.getString(-8826889114934L, strings),
                DeobfuscatorHelper.getString(-8839774016822L, strings),
                DeobfuscatorHelper.getString(-8852658918710L, strings),
                DeobfuscatorHelper.getString(-8869838787894L, strings),
                DeobfuscatorHelper.getString(-8882723689782L, strings),
                DeobfuscatorHelper.getString(-8895608591670L, strings),
                DeobfuscatorHelper.getString(-8908493493558L, strings),
                DeobfuscatorHelper.getString(-8921378395446L, strings),
                DeobfuscatorHelper.getString(-8934263297334L, strings),
                DeobfuscatorHelper.getString(-8947148199222L, strings),
                DeobfuscatorHelper.getString(-8960033101110L, strings),
                DeobfuscatorHelper.getString(-8977212970294L, strings),
                DeobfuscatorHelper.getString(-8990097872182L, strings),
                DeobfuscatorHelper.getString(-9002982774070L, strings),
                DeobfuscatorHelper.getString(-9015867675958L, strings),
                DeobfuscatorHelper.getString(-9028752577846L, strings),
                DeobfuscatorHelper.getString(-9041637479734L, strings),
                DeobfuscatorHelper.getString(-9054522381622L, strings),
                DeobfuscatorHelper.getString(-9067407283510L, strings),
                DeobfuscatorHelper.getString(-9080292185398L, strings),
                DeobfuscatorHelper.getString(-9093177087286L, strings),
                DeobfuscatorHelper.getString(-9106061989174L, strings),
                DeobfuscatorHelper.getString(-9118946891062L, strings),
                DeobfuscatorHelper.getString(-9131831792950L, strings),
                DeobfuscatorHelper.getString(-9144716694838L, strings),
                DeobfuscatorHelper.getString(-9157601596726L, strings),
                DeobfuscatorHelper.getString(-9170486498614L, strings),
                DeobfuscatorHelper.getString(-9187666367798L, strings),
                DeobfuscatorHelper.getString(-9200551269686L, strings),
                DeobfuscatorHelper.getString(-9213436171574L, strings),
                DeobfuscatorHelper.getString(-9226321073462L, strings),
                DeobfuscatorHelper.getString(-9239205975350L, strings),
                DeobfuscatorHelper.getString(-9252090877238L, strings),
                DeobfuscatorHelper.getString(-9269270746422L, strings),
                DeobfuscatorHelper.getString(-9282155648310L, strings),
                DeobfuscatorHelper.getString(-9295040550198L, strings),
                DeobfuscatorHelper.getString(-9307925452086L, strings),
                DeobfuscatorHelper.getString(-9320810353974L, strings),
                DeobfuscatorHelper.getString(-9333695255862L, strings),
                DeobfuscatorHelper.getString(-9346580157750L, strings),
                DeobfuscatorHelper.getString(-9359465059638L, strings),
                DeobfuscatorHelper.getString(-9372349961526L, strings),
                DeobfuscatorHelper.getString(-9385234863414L, strings),
                DeobfuscatorHelper.getString(-9411004667190L, strings),
                DeobfuscatorHelper.getString(-9436774470966L, strings),
                DeobfuscatorHelper.getString(-9449659372854L, strings)
        );
    }

    /**
     * Reads the int's 32 bits as an unsigned number by widening to long and masking off the
     * sign-extended high bits; for example -1 becomes "4294967295" and 5 stays "5".
     */
    public static String toUnsignedString(int i) {
        return Long.toString((((long) i) & 4294967295L), 10);
    }

    /**
     * Same masking as toUnsignedString but keeps the number, so later modulo arithmetic works on
     * 0..4294967295 instead of on negative values.
     */
    public static long toUnsignedLong(int value) {
        return ((long) value) & 4294967295L;
    }

    public static GoogleAppTranslator getInstance() {
        return GoogleAppTranslatorHolder.instance;
    }

    public static final int MODEL_FAST = 0;
    public static final int MODEL_ADVANCED = 1;
    /**
     * Any value other than MODEL_DEFAULT is appended to the URL as a plain number; the default
     * leaves the model parameter out entirely.
     */
    public static final int MODEL_DEFAULT = -1;

    /**
     * Static, so one setModel call changes the model for every instance and for all later
     * requests; no locking guards it.
     */
    private static int model = MODEL_DEFAULT;

    /**
     * Stores the value without checking it against the constants, so any int other than -1 gets
     * sent.
     */
    public static void setModel(int model) {
        GoogleAppTranslator.model = model;
    }

    @Override
    public List<String> getTargetLanguages() {
        return targetLanguages;
    }

    @Override
    protected final Result translateImpl(String text, String sourceLanguage, String targetLanguage) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException {
        String[] strings = StringTable.strings;
        // A null or empty source language is replaced by a StringTable value, so the URL always
        // carries a source code.
        if (TextUtils.isEmpty(sourceLanguage)) {
            sourceLanguage = DeobfuscatorHelper.getString(-9462544274742L, strings);
        }
        // The target language is placed into the URL twice, between fixed StringTable pieces.
        String url = DeobfuscatorHelper.getString(-9484019111222L, strings) + sourceLanguage + DeobfuscatorHelper.getString(-9582803359030L, strings) + targetLanguage + DeobfuscatorHelper.getString(-9685882574134L, strings) + targetLanguage + DeobfuscatorHelper.getString(-9793256756534L, strings);
        if (model != MODEL_DEFAULT) {
            url += DeobfuscatorHelper.getString(-10510516294966L, strings) + model;
        }
        // A StringBuilder is needed because the token is appended at its end and, for short text,
        // the encoded text is later inserted at position 0.
        StringBuilder uri = new StringBuilder(url + DeobfuscatorHelper.getString(-10626480411958L, strings));

        // Request token: a randomly seeded hash of the text, mixed with an HMAC of that hash
        int tk = random.nextInt();
        // Mixes every UTF-8 byte, read as 0..255, into the random seed with add, shift and xor
        // steps; int overflow wraps silently and is part of the result.
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            tk += (b & 0xFF);
            tk += tk << 10;
            tk ^= tk >>> 6;
        }
        // Final mixing: tk + (tk << 3) multiplies by 9 modulo 2^32, then the xor folds high bits
        // down.
        int length = tk + (tk << 3);
        length ^= length >>> 11;
        // The HMAC signs the unsigned decimal text of the hash, not its raw bytes; a hash of -2 is
        // signed as the ASCII characters "4294967294".
        String i = toUnsignedString(tk);
        Mac mac = Mac.getInstance(DeobfuscatorHelper.getString(-12357352232246L, strings));
        // 32-byte HMAC key
        mac.init(new SecretKeySpec(new byte[]{
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        }, DeobfuscatorHelper.getString(-12404596872502L, strings)));
        mac.update(i.toString().getBytes(StandardCharsets.US_ASCII));
        byte[] signData = mac.doFinal();
        // Combines the mixed hash with the first four MAC bytes read low-to-high (byte 0 lowest,
        // byte 3 highest), then takes the unsigned value modulo 1000000, so length ends in
        // 0..999999; an unsigned value of 4000123456 gives 123456. The cast back to int is exact
        // because the result is below 2^31.
        length = (int) (toUnsignedLong((length + (length << 15)) ^ (((signData[3] & 255) << 24) | (signData[0] & 255) |
                ((signData[1] & 255) << 8) | ((signData[2] & 255) << 16))) % toUnsignedLong(1000000));
        // The xored hash and the reduced value are both sent, reduced value first, joined by a
        // StringTable string.
        tk ^= length;
        uri.append(toUnsignedString(length)).append(DeobfuscatorHelper.getString(-12451841512758L, strings)).append(toUnsignedString(tk));

        // Both limits must be exceeded: 1300 ASCII characters is 1300 bytes and stays in the URL,
        // while 2000 characters of three UTF-8 bytes each is 6000 bytes and goes into the body.
        boolean longRequest = text.length() > 1200 && text.getBytes().length > 5000;
        RequestBody requestBody = null;
        // The encoded text is built once and used either in the query or as the body, never both.
        String q = DeobfuscatorHelper.getString(-10725264659766L, strings) + URLEncoder.encode(text, DeobfuscatorHelper.getString(-4342943257910L, strings));
        if (!longRequest) {
            // Short text goes in front of the token part; requestBody stays null and post() is
            // never called for this case.
            uri.insert(0, q + DeobfuscatorHelper.getString(-10776804267318L, strings));
        } else {
            requestBody = RequestBody.create(q, MediaType.get(DeobfuscatorHelper.getString(-12211323344182L, strings)));
        }
        String requestUrl = DeobfuscatorHelper.getString(-10785394201910L, strings) + uri.toString();
        HttpTranslationRequest request = new HttpTranslationRequest(requestUrl);
        request.requestBuilder.header(DeobfuscatorHelper.getString(-11000142566710L, strings), DeobfuscatorHelper.getString(-11047387206966L, strings));
        request.requestBuilder.header(DeobfuscatorHelper.getString(-11395279557942L, strings), DeobfuscatorHelper.getString(-11459704067382L, strings));
        request.requestBuilder.header(DeobfuscatorHelper.getString(-11631502759222L, strings), DeobfuscatorHelper.getString(-11708812170550L, strings));
        request.requestBuilder.header(DeobfuscatorHelper.getString(-11854841058614L, strings), DeobfuscatorHelper.getString(-11919265568054L, strings));
        // The extra header and post() are only applied in the long case, the one branch where
        // requestBody was created above.
        if (longRequest) {
            request.requestBuilder.header(DeobfuscatorHelper.getString(-12095359227190L, strings), DeobfuscatorHelper.getString(-12194143474998L, strings));
            request.requestBuilder.post(requestBody);
        }
        String json = request.execute(false);

        // Gson returns null for an empty reply, which the check below handles the same way as a
        // missing translation.
        TranslateResponse response = BaseTranslator.gson.fromJson(json, TranslateResponse.class);

        // An error object yields its message as the exception text; any other reply lacking a
        // translation throws with the whole raw reply.
        if (response == null || response.translation == null) {
            if (response != null && response.error != null) {
                throw new IOException(response.error.message);
            } else {
                throw new IOException(json);
            }
        }

        // sourceLanguage stays null when the reply omits it, so callers get no detected language
        // in that case.
        return new Result(response.translation, response.sourceLanguage);
    }

    /**
     * Shape of the JSON reply; absent fields stay null, and the private constructor leaves
     * creation to Gson.
     */
    public static class TranslateResponse {
        @Expose
        @SerializedName("translation")
        public String translation;

        @Expose
        @SerializedName("sourceLanguage")
        public String sourceLanguage;

        @Expose
        @SerializedName("error")
        public ErrorInfo error;

        private TranslateResponse() {}
    }

    /**
     * Nested error object of the reply; only its message is read, when translation is missing.
     */
    public static class ErrorInfo {
        @Expose
        @SerializedName("message")
        public String message;

        private ErrorInfo() {}
    }
}
