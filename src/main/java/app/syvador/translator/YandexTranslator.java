/*
 * Translates text by posting a form-encoded body to a web endpoint whose URL embeds a per-instance
 * session id. It then reads a JSON reply holding translated segments and a language pair. The
 * constructor builds the fixed list of supported target codes, then derives the session id from a
 * random UUID. translateImpl fills in a default source code, builds and sends the request, and
 * turns a reply without text into an IOException. It then joins the segments and takes the
 * detected source language from the pair. YandexResponse is the Gson target for that reply.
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
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.lsposed.lsparanoid.DeobfuscatorHelper;

public class YandexTranslator extends BaseTranslator {

    /**
     * Set once per instance in the constructor and reused in every request URL. All calls through
     * one instance share it, while each new instance gets its own.
     */
    private final String sessionId;

    /**
     * Fixed-size list from Arrays.asList, returned as is by getTargetLanguages, so every caller
     * sees the same object and cannot add or remove entries.
     */
    private final List<String> targetLanguages;

    public YandexTranslator() {
        // The codes are kept in the order listed, and getTargetLanguages exposes that order
        // unchanged.
        targetLanguages = Arrays.asList(
                DeobfuscatorHelper.getString(-20706768655670L, StringTable.strings),
                DeobfuscatorHelper.getString(-20719653557558L, StringTable.strings),
                DeobfuscatorHelper.getString(-20732538459446L, StringTable.strings),
                DeobfuscatorHelper.getString(-20745423361334L, StringTable.strings),
                DeobfuscatorHelper.getString(-20758308263222L, StringTable.strings),
                DeobfuscatorHelper.getString(-20771193165110L, StringTable.strings),
                DeobfuscatorHelper.getString(-20784078066998L, StringTable.strings),
                DeobfuscatorHelper.getString(-20796962968886L, StringTable.strings),
                DeobfuscatorHelper.getString(-20809847870774L, StringTable.strings),
                DeobfuscatorHelper.getString(-20822732772662L, StringTable.strings),
                DeobfuscatorHelper.getString(-20835617674550L, StringTable.strings),
                DeobfuscatorHelper.getString(-20848502576438L, StringTable.strings),
                DeobfuscatorHelper.getString(-20861387478326L, StringTable.strings),
                DeobfuscatorHelper.getString(-20874272380214L, StringTable.strings),
                DeobfuscatorHelper.getString(-20887157282102L, StringTable.strings),
                DeobfuscatorHelper.getString(-20904337151286L, StringTable.strings),
                DeobfuscatorHelper.getString(-20917222053174L, StringTable.strings),
                DeobfuscatorHelper.getString(-20930106955062L, StringTable.strings),
                DeobfuscatorHelper.getString(-20942991856950L, StringTable.strings),
                DeobfuscatorHelper.getString(-20955876758838L, StringTable.strings),
                DeobfuscatorHelper.getString(-20968761660726L, StringTable.strings),
                DeobfuscatorHelper.getString(-20981646562614L, StringTable.strings),
                DeobfuscatorHelper.getString(-20998826431798L, StringTable.strings),
                DeobfuscatorHelper.getString(-21016006300982L, StringTable.strings),
                DeobfuscatorHelper.getString(-21028891202870L, StringTable.strings),
                DeobfuscatorHelper.getString(-21041776104758L, StringTable.strings),
                DeobfuscatorHelper.getString(-21054661006646L, StringTable.strings),
                DeobfuscatorHelper.getString(-21067545908534L, StringTable.strings),
                DeobfuscatorHelper.getString(-21080430810422L, StringTable.strings),
                DeobfuscatorHelper.getString(-21093315712310L, StringTable.strings),
                DeobfuscatorHelper.getString(-21106200614198L, StringTable.strings),
                DeobfuscatorHelper.getString(-21119085516086L, StringTable.strings),
                DeobfuscatorHelper.getString(-21131970417974L, StringTable.strings),
                DeobfuscatorHelper.getString(-21144855319862L, StringTable.strings),
                DeobfuscatorHelper.getString(-21157740221750L, StringTable.strings),
                DeobfuscatorHelper.getString(-21170625123638L, StringTable.strings),
                DeobfuscatorHelper.getString(-21187804992822L, StringTable.strings),
                DeobfuscatorHelper.getString(-21200689894710L, StringTable.strings),
                DeobfuscatorHelper.getString(-21213574796598L, StringTable.strings),
                DeobfuscatorHelper.getString(-21226459698486L, StringTable.strings),
                DeobfuscatorHelper.getString(-21239344600374L, StringTable.strings),
                DeobfuscatorHelper.getString(-21252229502262L, StringTable.strings),
                DeobfuscatorHelper.getString(-21265114404150L, StringTable.strings),
                DeobfuscatorHelper.getString(-21277999306038L, StringTable.strings),
                DeobfuscatorHelper.getString(-21290884207926L, StringTable.strings),
                DeobfuscatorHelper.getString(-21303769109814L, StringTable.strings),
                DeobfuscatorHelper.getString(-21316654011702L, StringTable.strings),
                DeobfuscatorHelper.getString(-21346718782774L, StringTable.strings),
                DeobfuscatorHelper.getString(-21359603684662L, StringTable.strings),
                DeobfuscatorHelper.getString(-21372488586550L, StringTable.strings),
                DeobfuscatorHelper.getString(-21385373488438L, StringTable.strings),
                DeobfuscatorHelper.getString(-21398258390326L, StringTable.strings),
                DeobfuscatorHelper.getString(-21411143292214L, StringTable.strings),
                DeobfuscatorHelper.getString(-21424028194102L, StringTable.strings),
                DeobfuscatorHelper.getString(-21436913095990L, StringTable.strings),
                DeobfuscatorHelper.getString(-21449797997878L, StringTable.strings),
                DeobfuscatorHelper.getString(-21462682899766L, StringTable.strings),
                DeobfuscatorHelper.getString(-21475567801654L, StringTable.strings),
                DeobfuscatorHelper.getString(-21488452703542L, StringTable.strings),
                DeobfuscatorHelper.getString(-21501337605430L, StringTable.strings),
                DeobfuscatorHelper.getString(-21514222507318L, StringTable.strings),
                DeobfuscatorHelper.getString(-21527107409206L, StringTable.strings),
                DeobfuscatorHelper.getString(-21539992311094L, StringTable.strings),
                DeobfuscatorHelper.getString(-21557172180278L, StringTable.strings),
                DeobfuscatorHelper.getString(-21570057082166L, StringTable.strings),
                DeobfuscatorHelper.getString(-21582941984054L, StringTable.strings),
                DeobfuscatorHelper.getString(-21595826885942L, StringTable.strings),
                DeobfuscatorHelper.getString(-21608711787830L, StringTable.strings),
                DeobfuscatorHelper.getString(-21625891657014L, StringTable.strings),
                DeobfuscatorHelper.getString(-21638776558902L, StringTable.strings),
                DeobfuscatorHelper.getString(-21651661460790L, StringTable.strings),
                DeobfuscatorHelper.getString(-21664546362678L, StringTable.strings),
                DeobfuscatorHelper.getString(-21690316166454L, StringTable.strings),
                DeobfuscatorHelper.getString(-21703201068342L, StringTable.strings),
                DeobfuscatorHelper.getString(-21716085970230L, StringTable.strings),
                DeobfuscatorHelper.getString(-21728970872118L, StringTable.strings),
                DeobfuscatorHelper.getString(-21741855774006L, StringTable.strings),
                DeobfuscatorHelper.getString(-21754740675894L, StringTable.strings),
                DeobfuscatorHelper.getString(-21789100414262L, StringTable.strings),
                DeobfuscatorHelper.getString(-21801985316150L, StringTable.strings),
                DeobfuscatorHelper.getString(-21814870218038L, StringTable.strings),
                DeobfuscatorHelper.getString(-21827755119926L, StringTable.strings),
                DeobfuscatorHelper.getString(-21840640021814L, StringTable.strings),
                DeobfuscatorHelper.getString(-21853524923702L, StringTable.strings),
                DeobfuscatorHelper.getString(-21866409825590L, StringTable.strings),
                DeobfuscatorHelper.getString(-21879294727478L, StringTable.strings),
                DeobfuscatorHelper.getString(-21892179629366L, StringTable.strings),
                DeobfuscatorHelper.getString(-21905064531254L, StringTable.strings),
                DeobfuscatorHelper.getString(-21917949433142L, StringTable.strings),
                DeobfuscatorHelper.getString(-21930834335030L, StringTable.strings),
                DeobfuscatorHelper.getString(-21943719236918L, StringTable.strings),
                DeobfuscatorHelper.getString(-21956604138806L, StringTable.strings),
                DeobfuscatorHelper.getString(-21969489040694L, StringTable.strings),
                DeobfuscatorHelper.getString(-21986668909878L, StringTable.strings),
                DeobfuscatorHelper.getString(-21999553811766L, StringTable.strings),
                DeobfuscatorHelper.getString(-22012438713654L, StringTable.strings),
                DeobfuscatorHelper.getString(-22025323615542L, StringTable.strings),
                DeobfuscatorHelper.getString(-22055388386614L, StringTable.strings),
                DeobfuscatorHelper.getString(-22068273288502L, StringTable.strings),
                DeobfuscatorHelper.getString(-22081158190390L, StringTable.strings),
                DeobfuscatorHelper.getString(-22094043092278L, StringTable.strings),
                DeobfuscatorHelper.getString(-22111222961462L, StringTable.strings),
                DeobfuscatorHelper.getString(-22124107863350L, StringTable.strings));
        // Runs after the list is built and replaces every occurrence of one fixed substring in the
        // UUID text with another. String.replace matches literally, not as a regular expression.
        sessionId = UUID.randomUUID().toString().replace(DeobfuscatorHelper.getString(-22136992765238L, StringTable.strings), DeobfuscatorHelper.getString(-22145582699830L, StringTable.strings));
    }

    public static YandexTranslator getInstance() {
        // Returns the instance held by YandexHolder. Instances made with the public constructor
        // each draw a different session id.
        return YandexHolder.instance;
    }

    @Override
    public List<String> getTargetLanguages() {
        return targetLanguages;
    }

    @Override
    protected final Result translateImpl(String query, String fromLang, String toLang) throws IOException, KeyStoreException, NoSuchAlgorithmException {

        // A null or empty source code falls back to a fixed default so the form field is never
        // blank.
        if (TextUtils.isEmpty(fromLang)) {
            fromLang = DeobfuscatorHelper.getString(-22175647470902L, StringTable.strings);
        }

        // The session id is placed between a fixed prefix and suffix without any encoding.
        var request = new HttpTranslationRequest(DeobfuscatorHelper.getString(-22179942438198L, StringTable.strings) + sessionId
                + DeobfuscatorHelper.getString(-22429050541366L, StringTable.strings));

        request.requestBuilder.header(DeobfuscatorHelper.getString(-22502064985398L, StringTable.strings), DeobfuscatorHelper.getString(-22549309625654L, StringTable.strings));
        // Only the query is URL-encoded; the two language codes go in verbatim, so they must not
        // contain form-special characters such as & or =. URLEncoder turns spaces into + and &
        // into %26, so the query "a & b" is sent as a+%26+b and cannot split the form into extra
        // fields. An unsupported charset name would make encode throw
        // UnsupportedEncodingException, which is an IOException.
        request.requestBuilder.post(
                RequestBody.create(
                        DeobfuscatorHelper.getString(-22807007663414L, StringTable.strings) + fromLang + DeobfuscatorHelper.getString(-22862842238262L, StringTable.strings) + toLang + DeobfuscatorHelper.getString(-22922971780406L, StringTable.strings) + URLEncoder.encode(query, DeobfuscatorHelper.getString(-4342943257910L, StringTable.strings)),
                        MediaType.get(DeobfuscatorHelper.getString(-4196914369846L, StringTable.strings))
                )
        );

        // The returned body is used both as JSON input and, on failure, as the exception message.
        var response = request.execute(false);
        // An empty body gives null here, which falls into the failure branch below.
        YandexResponse yaResponse = gson.fromJson(response, YandexResponse.class);

        // A reply without a text list counts as a failure. The message field is preferred as the
        // exception text; otherwise the raw body is used so the caller still sees what came back.
        if (yaResponse == null || yaResponse.text == null) {
            if (yaResponse != null && yaResponse.message != null) {
                throw new IOException(yaResponse.message);
            } else {
                throw new IOException(response);
            }
        }

        var result = new StringBuilder();

        // Segments are concatenated in reply order, each followed by a fixed separator. The trim
        // on return removes characters at or below U+0020 from both ends of the joined text.
        for (String text : yaResponse.text) {
            result.append(text).append(DeobfuscatorHelper.getString(-22149877667126L, StringTable.strings));
        }

        // The detected source language is the first part of the returned language pair
        String detectedLanguage = null;
        // When lang is missing or lacks the separator, the result stays null rather than the whole
        // lang string. split treats the separator as a regular expression. For a pair written as
        // src<sep>dst, piece 0 is src, while a lang that begins with the separator gives an empty
        // string.
        if (yaResponse.lang != null && yaResponse.lang.contains(DeobfuscatorHelper.getString(-22158467601718L, StringTable.strings))) {
            detectedLanguage = yaResponse.lang.split(DeobfuscatorHelper.getString(-22167057536310L, StringTable.strings))[0];
        }

        // The text is never null here, but the detected code may be, so callers must handle a
        // missing source language.
        return new Result(result.toString().trim(), detectedLanguage);

    }

    /**
     * Gson target for the reply. The private no-argument constructor is reached by reflection, and
     * any field absent from the JSON remains null.
     */
    public static class YandexResponse {
        @Expose
        @SerializedName("message")
        public String message;
        @Expose
        @SerializedName("lang")
        public String lang;
        @Expose
        @SerializedName("text")
        public List<String> text;

        private YandexResponse() {}
    }
}
