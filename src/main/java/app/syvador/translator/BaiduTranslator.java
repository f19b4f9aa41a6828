package app.syvador.translator;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.lsposed.lsparanoid.DeobfuscatorHelper;

/**
 * Talks to the translation endpoint with a per-instance device id, trace id, session id, cookie
 * and start time, all fixed for the instance's lifetime.
 */
public class BaiduTranslator extends BaseTranslator {

    private final List<String> languageCodes;
    private final List<String> languageNames;
    private final String cookie;
    private final String deviceId;
    private final String sessionId;
    private final String timestamp;
    private final String traceId;

    /**
     * languageNames and languageCodes are parallel lists: entry i of one pairs with entry i of the
     * other. Both hold 26 entries, and any edit must keep them the same length and order.
     */
    public BaiduTranslator() {
        String[] chunks = StringPool.chunks;
        languageNames = Arrays.asList(
                DeobfuscatorHelper.getString(-731321654L, chunks),
                DeobfuscatorHelper.getString(-13616223542L, chunks),
                DeobfuscatorHelper.getString(-26501125430L, chunks),
                DeobfuscatorHelper.getString(-39386027318L, chunks),
                DeobfuscatorHelper.getString(-52270929206L, chunks),
                DeobfuscatorHelper.getString(-65155831094L, chunks),
                DeobfuscatorHelper.getString(-78040732982L, chunks),
                DeobfuscatorHelper.getString(-90925634870L, chunks),
                DeobfuscatorHelper.getString(-103810536758L, chunks),
                DeobfuscatorHelper.getString(-116695438646L, chunks),
                DeobfuscatorHelper.getString(-129580340534L, chunks),
                DeobfuscatorHelper.getString(-142465242422L, chunks),
                DeobfuscatorHelper.getString(-155350144310L, chunks),
                DeobfuscatorHelper.getString(-168235046198L, chunks),
                DeobfuscatorHelper.getString(-181119948086L, chunks),
                DeobfuscatorHelper.getString(-194004849974L, chunks),
                DeobfuscatorHelper.getString(-206889751862L, chunks),
                DeobfuscatorHelper.getString(-219774653750L, chunks),
                DeobfuscatorHelper.getString(-232659555638L, chunks),
                DeobfuscatorHelper.getString(-245544457526L, chunks),
                DeobfuscatorHelper.getString(-258429359414L, chunks),
                DeobfuscatorHelper.getString(-271314261302L, chunks),
                DeobfuscatorHelper.getString(-284199163190L, chunks),
                DeobfuscatorHelper.getString(-297084065078L, chunks),
                DeobfuscatorHelper.getString(-309968966966L, chunks),
                DeobfuscatorHelper.getString(-335738770742L, chunks)
        );
        languageCodes = Arrays.asList(
                DeobfuscatorHelper.getString(-348623672630L, chunks),
                DeobfuscatorHelper.getString(-361508574518L, chunks),
                DeobfuscatorHelper.getString(-374393476406L, chunks),
                DeobfuscatorHelper.getString(-387278378294L, chunks),
                DeobfuscatorHelper.getString(-404458247478L, chunks),
                DeobfuscatorHelper.getString(-421638116662L, chunks),
                DeobfuscatorHelper.getString(-438817985846L, chunks),
                DeobfuscatorHelper.getString(-451702887734L, chunks),
                DeobfuscatorHelper.getString(-468882756918L, chunks),
                DeobfuscatorHelper.getString(-481767658806L, chunks),
                DeobfuscatorHelper.getString(-494652560694L, chunks),
                DeobfuscatorHelper.getString(-507537462582L, chunks),
                DeobfuscatorHelper.getString(-520422364470L, chunks),
                DeobfuscatorHelper.getString(-533307266358L, chunks),
                DeobfuscatorHelper.getString(-546192168246L, chunks),
                DeobfuscatorHelper.getString(-559077070134L, chunks),
                DeobfuscatorHelper.getString(-576256939318L, chunks),
                DeobfuscatorHelper.getString(-593436808502L, chunks),
                DeobfuscatorHelper.getString(-610616677686L, chunks),
                DeobfuscatorHelper.getString(-627796546870L, chunks),
                DeobfuscatorHelper.getString(-640681448758L, chunks),
                DeobfuscatorHelper.getString(-657861317942L, chunks),
                DeobfuscatorHelper.getString(-675041187126L, chunks),
                DeobfuscatorHelper.getString(-692221056310L, chunks),
                DeobfuscatorHelper.getString(-705105958198L, chunks),
                DeobfuscatorHelper.getString(-722285827382L, chunks)
        );
        // The nine random characters make the device id differ even between two instances built in
        // the same millisecond.
        deviceId = UUID.randomUUID().toString().toUpperCase().replace(DeobfuscatorHelper.getString(-739465696566L, chunks), DeobfuscatorHelper.getString(-748055631158L, chunks)) + DeobfuscatorHelper.getString(-752350598454L, chunks) + randomString(9);
        traceId = UUID.randomUUID().toString().toLowerCase().replace(DeobfuscatorHelper.getString(-760940533046L, chunks), DeobfuscatorHelper.getString(-769530467638L, chunks));
        cookie = DeobfuscatorHelper.getString(-773825434934L, chunks) + randomString(32) + DeobfuscatorHelper.getString(-795300271414L, chunks) + randomString(8);
        DeobfuscatorHelper.getString(-803890206006L, chunks);
        DeobfuscatorHelper.getString(-833954977078L, chunks);
        sessionId = UUID.randomUUID().toString().toUpperCase().replace(DeobfuscatorHelper.getString(-846839878966L, chunks), DeobfuscatorHelper.getString(-855429813558L, chunks));
        // Milliseconds, taken once here. The per-request time in translateImpl is in seconds, so
        // the two must not be swapped.
        timestamp = String.valueOf(System.currentTimeMillis());
    }

    public static BaiduTranslator getInstance() {
        return Holder.instance;
    }

    /**
     * Each character is picked independently and uniformly from the pool alphabet. A length of 0
     * yields an empty string.
     */
    private static String randomString(int length) {
        char[] chars = DeobfuscatorHelper.getString(-4038000579894L, StringPool.chunks).toCharArray();
        char[] result = new char[length];
        Random random = new Random();
        for (int index = 0; index < length; index++) {
            result[index] = chars[random.nextInt(chars.length)];
        }
        return new String(result);
    }

    @Override
    protected final String convertLanguageCode(String language, boolean toName) {
        if (language == null) {
            return null;
        }
        int index = (toName ? languageCodes : languageNames).indexOf(language);
        if (index < 0) {
            return language;
        }
        return (toName ? languageNames : languageCodes).get(index);
    }

    @Override
    public List<String> getTargetLanguages() {
        return languageNames;
    }

    @Override
    protected final Result translateImpl(String text, String sourceLang, String targetLang) throws IOException, KeyStoreException, NoSuchAlgorithmException {
        String[] chunks = StringPool.chunks;
        // A null or empty source falls back to a fixed default before it is put into the body and
        // the signature.
        if (TextUtils.isEmpty(sourceLang)) {
            sourceLang = DeobfuscatorHelper.getString(-868314715446L, chunks);
        }
        // Whole seconds, e.g. 12345678 ms gives "12345". The same value goes into the body and
        // into the inner digest, so both must come from this one reading.
        String seconds = String.valueOf(System.currentTimeMillis() / 1000);
        // This map becomes the URL query and the second map the POST body. Both are signed
        // together, so neither may change after the signature is built.
        LinkedHashMap<String, String> queryParams = new LinkedHashMap<>();
        queryParams.put(DeobfuscatorHelper.getString(-889789551926L, chunks), DeobfuscatorHelper.getString(-924149290294L, chunks));
        queryParams.put(DeobfuscatorHelper.getString(-962803995958L, chunks), DeobfuscatorHelper.getString(-1010048636214L, chunks));
        queryParams.put(DeobfuscatorHelper.getString(-1040113407286L, chunks), deviceId);
        queryParams.put(DeobfuscatorHelper.getString(-1061588243766L, chunks), DeobfuscatorHelper.getString(-1078768112950L, chunks));
        queryParams.put(DeobfuscatorHelper.getString(-1100242949430L, chunks), cookie);
        queryParams.put(DeobfuscatorHelper.getString(-1130307720502L, chunks), DeobfuscatorHelper.getString(-1164667458870L, chunks));
        queryParams.put(DeobfuscatorHelper.getString(-1194732229942L, chunks), DeobfuscatorHelper.getString(-1216207066422L, chunks));
        queryParams.put(DeobfuscatorHelper.getString(-1237681902902L, chunks), DeobfuscatorHelper.getString(-1272041641270L, chunks));
        queryParams.put(DeobfuscatorHelper.getString(-1289221510454L, chunks), DeobfuscatorHelper.getString(-1349351052598L, chunks));
        queryParams.put(DeobfuscatorHelper.getString(-1362235954486L, chunks), DeobfuscatorHelper.getString(-1396595692854L, chunks));
        queryParams.put(DeobfuscatorHelper.getString(-1400890660150L, chunks), DeobfuscatorHelper.getString(-1430955431222L, chunks));
        queryParams.put(DeobfuscatorHelper.getString(-1443840333110L, chunks), traceId);
        queryParams.put(DeobfuscatorHelper.getString(-1473905104182L, chunks), DeobfuscatorHelper.getString(-1521149744438L, chunks));
        queryParams.put(DeobfuscatorHelper.getString(-1529739679030L, chunks), DeobfuscatorHelper.getString(-1581279286582L, chunks));
        queryParams.put(DeobfuscatorHelper.getString(-1658588697910L, chunks), DeobfuscatorHelper.getString(-1692948436278L, chunks));
        queryParams.put(DeobfuscatorHelper.getString(-1714423272758L, chunks), DeobfuscatorHelper.getString(-1744488043830L, chunks));
        queryParams.put(DeobfuscatorHelper.getString(-1770257847606L, chunks), DeobfuscatorHelper.getString(-1808912553270L, chunks));
        queryParams.put(DeobfuscatorHelper.getString(-1860452160822L, chunks), DeobfuscatorHelper.getString(-1894811899190L, chunks));
        queryParams.put(DeobfuscatorHelper.getString(-1907696801078L, chunks), DeobfuscatorHelper.getString(-1924876670262L, chunks));
        queryParams.put(DeobfuscatorHelper.getString(-1946351506742L, chunks), DeobfuscatorHelper.getString(-1967826343222L, chunks));
        queryParams.put(DeobfuscatorHelper.getString(-1972121310518L, chunks), DeobfuscatorHelper.getString(-1993596146998L, chunks));
        queryParams.put(DeobfuscatorHelper.getString(-2027955885366L, chunks), DeobfuscatorHelper.getString(-2045135754550L, chunks));
        LinkedHashMap<String, String> bodyParams = new LinkedHashMap<>();
        bodyParams.put(DeobfuscatorHelper.getString(-2079495492918L, chunks), DeobfuscatorHelper.getString(-2148214969654L, chunks));
        bodyParams.put(DeobfuscatorHelper.getString(-2156804904246L, chunks), timestamp);
        bodyParams.put(DeobfuscatorHelper.getString(-2229819348278L, chunks), sessionId);
        bodyParams.put(DeobfuscatorHelper.getString(-2268474053942L, chunks), DeobfuscatorHelper.getString(-2294243857718L, chunks));
        bodyParams.put(DeobfuscatorHelper.getString(-2302833792310L, chunks), DeobfuscatorHelper.getString(-2345783465270L, chunks));
        bodyParams.put(DeobfuscatorHelper.getString(-2354373399862L, chunks), DeobfuscatorHelper.getString(-2423092876598L, chunks));
        bodyParams.put(DeobfuscatorHelper.getString(-2521877124406L, chunks), DeobfuscatorHelper.getString(-2551941895478L, chunks));
        bodyParams.put(DeobfuscatorHelper.getString(-2560531830070L, chunks), DeobfuscatorHelper.getString(-2642136208694L, chunks));
        bodyParams.put(DeobfuscatorHelper.getString(-2650726143286L, chunks), sourceLang);
        bodyParams.put(DeobfuscatorHelper.getString(-2672200979766L, chunks), seconds);
        bodyParams.put(DeobfuscatorHelper.getString(-2715150652726L, chunks), DeobfuscatorHelper.getString(-2766690260278L, chunks));
        bodyParams.put(DeobfuscatorHelper.getString(-2775280194870L, chunks), text);
        bodyParams.put(DeobfuscatorHelper.getString(-2801049998646L, chunks), DeobfuscatorHelper.getString(-2839704704310L, chunks));
        bodyParams.put(DeobfuscatorHelper.getString(-2848294638902L, chunks), DeobfuscatorHelper.getString(-2899834246454L, chunks));
        bodyParams.put(DeobfuscatorHelper.getString(-2908424181046L, chunks), DeobfuscatorHelper.getString(-2942783919414L, chunks));
        bodyParams.put(DeobfuscatorHelper.getString(-2951373854006L, chunks), DeobfuscatorHelper.getString(-2998618494262L, chunks));
        bodyParams.put(DeobfuscatorHelper.getString(-3007208428854L, chunks), DeobfuscatorHelper.getString(-3088812807478L, chunks));
        bodyParams.put(DeobfuscatorHelper.getString(-3097402742070L, chunks), DeobfuscatorHelper.getString(-3127467513142L, chunks));
        bodyParams.put(DeobfuscatorHelper.getString(-3131762480438L, chunks), DeobfuscatorHelper.getString(-3183302087990L, chunks));
        bodyParams.put(DeobfuscatorHelper.getString(-3217661826358L, chunks), targetLang);
        bodyParams.put(DeobfuscatorHelper.getString(-3230546728246L, chunks), DeobfuscatorHelper.getString(-3252021564726L, chunks));
        // The signature covers every key and value of both maps, sorted by key
        ArrayList<String> keys = new ArrayList<>();
        keys.addAll(queryParams.keySet());
        keys.addAll(bodyParams.keySet());
        // Natural String order is case-sensitive, by UTF-16 code unit. A key in both maps appears
        // twice here and takes the first map's value both times.
        Collections.sort(keys);
        StringBuilder signatureBase = new StringBuilder();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            signatureBase.append(key);
            if (queryParams.containsKey(key)) {
                signatureBase.append(queryParams.get(key));
            } else {
                signatureBase.append(bodyParams.get(key));
            }
        }
        // The inner digest ties the signature to this device id and this request's seconds value.
        signatureBase.append(BaseTranslator.md5Hex(DeobfuscatorHelper.getString(-3294971237686L, chunks) + deviceId + DeobfuscatorHelper.getString(-3303561172278L, chunks) + DeobfuscatorHelper.getString(-3333625943350L, chunks) + seconds));
        // Only the body carries the signature. The query gets null and so is written without one.
        String query = buildQuery(queryParams, null);
        String body = buildQuery(bodyParams, BaseTranslator.md5Hex(signatureBase.toString()));
        HttpTranslationRequest request = new HttpTranslationRequest(DeobfuscatorHelper.getString(-3475359864118L, chunks) + query);
        request.requestBuilder.header(DeobfuscatorHelper.getString(-3681518294326L, chunks), DeobfuscatorHelper.getString(-3728762934582L, chunks));
        request.requestBuilder.post(RequestBody.create(body, MediaType.get(DeobfuscatorHelper.getString(-4196914369846L, chunks))));
        String responseBody = request.execute(true);
        Response response = BaseTranslator.gson.fromJson(responseBody, Response.class);
        // A missing translation list counts as failure. The service message is preferred,
        // otherwise the raw body is the error text.
        if (response == null || response.translations == null) {
            throw new IOException(response != null && response.message != null ? response.message : responseBody);
        }
        StringBuilder translation = new StringBuilder();
        // Translations are joined with a pool separator. trim() then strips whitespace at both
        // ends, and an empty list yields an empty translation.
        for (String line : response.translations) {
            translation.append(line).append(DeobfuscatorHelper.getString(-859724780854L, StringPool.chunks));
        }
        // detectLang is a code. translate() turns it back into a name.
        return new Result(translation.toString().trim(), response.detectLang);
    }

    public static class Response {
        @Expose
        @SerializedName("detect_lang")
        public String detectLang;
        @Expose
        @SerializedName("fanyi_list")
        public List<String> translations;
        @Expose
        @SerializedName("msg")
        public String message;

        /**
         * Gson builds the object by reflection, so the private constructor does not block parsing.
         */
        private Response() {}
    }

    // When a signature is given, it is written just before one particular key
    private static String buildQuery(LinkedHashMap<String, String> params, String signature) {
        StringBuilder query = new StringBuilder();
        for (String key : params.keySet()) {
            if (signature != null && DeobfuscatorHelper.getString(-3909151561014L, StringPool.chunks).equals(key)) {
                query.append(DeobfuscatorHelper.getString(-3982166005046L, StringPool.chunks)).append(DeobfuscatorHelper.getString(-4003640841526L, StringPool.chunks)).append(signature).append(DeobfuscatorHelper.getString(-4012230776118L, StringPool.chunks));
            }
            query.append(key).append(DeobfuscatorHelper.getString(-4020820710710L, StringPool.chunks)).append(params.get(key)).append(DeobfuscatorHelper.getString(-4029410645302L, StringPool.chunks));
        }
        // Drops the character appended after the final pair. An empty map leaves nothing to drop
        // and throws StringIndexOutOfBoundsException.
        query.deleteCharAt(query.length() - 1);
        return query.toString();
    }
}
