/*
 * OkHttp interceptor that, when the logger accepts debug output, logs the request line and
 * headers, optionally a small request body, then proceeds and logs the status, elapsed time,
 * headers and, at verbose level, the response body. Because the response body is read into a
 * string for logging, a new response is built around that string before returning. When debug is
 * off, the request passes through with no logging and no buffering.
 */
package com.norreto.sswing.webservices;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

public class CrashlyticsLoggingInterceptor implements Interceptor {

    private CrashlyticsDebugLogger logger;

    public CrashlyticsLoggingInterceptor(CrashlyticsDebugLogger logger) {
        this.logger = logger;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (logger.d()) {
            // Log request
            Request request = chain.request();
            HttpUrl url = request.url();
            long t1 = System.nanoTime();
            logger.d("--------- REQUEST ---------");
            logger.d("METHOD: " + request.method());
            logger.d("URL: " + url);
            logger.d("ENDPOINT: " + url.encodedPath());
            logger.d("--------- REQUEST HEADERS ---------");
            logger.d(request.headers().toString());
            try {
                // Bodies are only logged at verbose level; a length reported as -1 (unknown) also
                // passes the under-1024 check.
                if ((request.body() != null) && (logger.v())) {
                    logger.v("QUERY: " + url.query());
                    if (request.body().contentLength() < 1024L) {
                        logger.v("--------- REQUEST BODY ---------");
                        final Request copy = request.newBuilder().build();
                        final Buffer buffer = new Buffer();
                        //noinspection ConstantConditions
                        copy.body().writeTo(buffer);
                        verboseLogLongJson(buffer.readUtf8());
                        logger.v("--------- REQUEST BODY END ---------");
                    } else {
                        logger.v("--------- REQUEST BODY TOO LONG ---------");
                    }
                }
            } catch (Exception e) {
                logger.e("Exception in LoggingInterceptor", e);
            } catch (Throwable e) {
                logger.e("Error in LoggingInterceptor", e);
            }
            logger.d("--------- REQUEST END ---------");
            Response response = chain.proceed(request);
            long t2 = System.nanoTime();
            logger.d("--------- RESPONSE STATUS CODE: " + response.code() + " ---------");
            logger.d("ENDPOINT: " + url.encodedPath());
            logger.d("STATUS CODE: " + response.code());
            // t1 is taken before the request logging, so that time is included; e.g. a difference
            // of 12,345,678 ns prints as 12.3ms.
            logger.d(String.format("REQUEST TIME: %.1fms", (t2 - t1)/1e6d));
            logger.d("--------- RESPONSE HEADERS ---------");
            logger.d(response.headers().toString());
            // Response body: recreate it (can only be used once)
            //noinspection ConstantConditions
            String json = response.body().string();
            // The response body was read in full above even at debug-only level; the returned
            // response carries that same text with the original content type.
            if (logger.v()) {
                logger.v("--------- RESPONSE BODY ---------");
                verboseLogLongJson(json);
                logger.v("--------- RESPONSE BODY END ---------");
            }
            logger.d("--------- RESPONSE END ---------");

            //noinspection ConstantConditions
            return response.newBuilder().body(ResponseBody.create(response.body().contentType(), json)).build();
        }
        return chain.proceed(chain.request());
    }

    private void verboseLogLongJson(String message) {
        message = toPrettyFormat(message);
        // Splits into 1000-character parts for the console; e.g. 2500 characters gives parts
        // 0-1000, 1000-2000 and 2000-2500, while exactly 2000 ends with an empty third part.
        int partIndex = message.length()/1000;
        for (int i = 0; i <= partIndex; i++) {
            String part = message.substring(
                    i*1000,
                    ((i+1) * 1000 > message.length()) ? message.length() : (i+1)*1000
            );
            logger.v(part);
        }
    }

    /**
     * Null or empty input returns an empty string; input that is not a JSON object, or fails to
     * parse, is returned unchanged through the catch.
     */
    private String toPrettyFormat(String jsonString) {
        String pretty = "";
        try {
            if ((jsonString != null) && (!jsonString.isEmpty())) {
                JsonObject json = new JsonParser().parse(jsonString).getAsJsonObject();
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                pretty = gson.toJson(json);
            }
        } catch (Exception e) {
            pretty = jsonString;
        }
        return pretty;
    }
}
