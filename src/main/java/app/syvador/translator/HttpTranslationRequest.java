package app.syvador.translator;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** One HTTP call of a translator: callers add headers and a body to requestBuilder, then execute. */
final class HttpTranslationRequest {
    private static final OkHttpClient client = new OkHttpClient();

    public final Request.Builder requestBuilder;

    HttpTranslationRequest(String url) {
        requestBuilder = new Request.Builder().url(url);
    }

    /**
     * Sends the request and returns the body. With acceptErrorBody the body of a failed reply is
     * returned too, for callers that read the service's own error message from it; otherwise a
     * failed reply throws.
     */
    String execute(boolean acceptErrorBody) throws IOException {
        try (Response response = client.newCall(requestBuilder.build()).execute()) {
            ResponseBody body = response.body();
            String text = body == null ? "" : body.string();
            if (!response.isSuccessful() && !acceptErrorBody) {
                throw new IOException("HTTP " + response.code() + ": " + text);
            }
            return text;
        }
    }
}
