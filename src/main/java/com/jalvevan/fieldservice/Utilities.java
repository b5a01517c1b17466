/*
 * Provides shared helpers for the field-service client: progress dialogs, Gson copying and
 * parsing, signed Apache HttpClient requests, image scaling and capture files, MIME lookup, and
 * user-facing error text. Request builders stamp each request with the timestamp, username and
 * signature from a SignatureData, and handleResult or handleResultLegacy then execute it on a
 * fresh client from getCloseableHTTPClient. Failures often travel as strings that start with
 * "ERROR: ", which getImageUrl and handleResultLegacy produce and exceptionMessage maps back to
 * localized messages. getImageUrl caches the image base URL in the "myPrefs" preferences, so only
 * a first call, or one after an empty cached value, goes to the network.
 */
package com.jalvevan.fieldservice;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import com.jalvevan.fieldservice.beans.CaptureData;
import com.jalvevan.fieldservice.beans.SignatureData;
import com.jalvevan.fieldservice.business.Service;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.client.ActiveOrderData;
import com.jalvevan.fieldservice.client.FSBaseTask;
import com.jalvevan.fieldservice.interfaces.ObjectConsumer;
import com.jalvevan.fieldservice.persistent.DataSource;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.BasicHttpClientConnectionManager;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.ssl.SSLContexts;

public class Utilities {

    /**
     * Log tag shared by the parsing and network helpers; handleResultLegacy writes the same text
     * inline.
     */
    private static final String TAG = "dlo-fs";

    static ProgressDialog getSavingDialog(Context context) {
        return getDialogWithText(context, context.getString(R.string.all_saving));
    }

    /**
     * Returns null for any context that is not an Activity, so callers of the saving and loading
     * variants must null-check before dismissing. The dialog is already shown when returned and
     * cannot be cancelled by the user, so the caller owns dismissing it.
     */
    private static ProgressDialog getDialogWithText(Context context, String text) {
        if (context instanceof Activity) {
            ProgressDialog dialog = new ProgressDialog(context);
            dialog.setMessage(text);
            dialog.setCancelable(false);
            dialog.setInverseBackgroundForced(false);
            dialog.show();
            return dialog;
        }
        return null;
    }

    static ProgressDialog getLoadingDialog(Context context) {
        return getDialogWithText(context, context.getString(R.string.all_loading));
    }

    /**
     * Deep copy by a Gson round trip; using the runtime class keeps subclass fields, while fields
     * Gson skips, such as transient ones, come back with default values. The object must be
     * non-null because getClass is called on it.
     */
    static <T> T clone(T object) {
        Gson mGson = new Gson();
        String json = mGson.toJson(object);
        return (T) mGson.fromJson(json, object.getClass());
    }

    /**
     * Builds a new client with its own single-connection manager, using the system default SSL
     * context for https and plain sockets for http; callers close it with try-with-resources after
     * one request.
     */
    @SuppressWarnings("deprecation")
    public static CloseableHttpClient getCloseableHTTPClient(int timeout) {

        final SSLContext sslContext = SSLContexts.createSystemDefault();
        final SSLConnectionSocketFactory factory = new SSLConnectionSocketFactory(sslContext);
        final Registry<ConnectionSocketFactory> socketFactoryRegistry =
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("https", factory)
                        .register("http", new PlainConnectionSocketFactory())
                        .build();

        final BasicHttpClientConnectionManager connectionManager =
                new BasicHttpClientConnectionManager(socketFactoryRegistry);
        return HttpClients.custom().setConnectionManager(connectionManager).build();
    }

    /**
     * Takes the Content-Type from the entity when it has one, otherwise sends JSON, then delegates
     * to the four-argument form.
     */
    public static HttpPut getHttpPut(String url, SignatureData signatureData, HttpEntity reqEntity) {
        String content = "application/json";
        if (reqEntity != null
            &&
                reqEntity.getContentType() != null) {
            content = reqEntity.getContentType();
        }
        return getHttpPut(url, signatureData, reqEntity, content);
    }

    /**
     * Adds the signature headers plus an update-delete flag fixed to "false"; a null entity leaves
     * the PUT without a body.
     */
    public static HttpPut getHttpPut(String url, SignatureData signatureData, HttpEntity reqEntity, String type) {
        final HttpPut httpPut = new HttpPut(url);
        httpPut.addHeader("Content-Type", type);
        httpPut.addHeader("Accept", "application/json");
        httpPut.addHeader("X-mobileCC-timestamp", signatureData.getTimestamp());
        httpPut.addHeader("X-mobileCC-username", signatureData.getUsername());
        httpPut.addHeader("X-mobileCC-signature", signatureData.getSignature());
        httpPut.addHeader("WWW-Authenticate", "Basic");

        httpPut.addHeader("X-mobileCC-updateWO-delete", "false");

        if (reqEntity != null) {
            httpPut.setEntity(reqEntity);
        }
        return httpPut;
    }

    /**
     * Unlike getHttpPut this sends no update-delete header and always calls setEntity, even with a
     * null entity.
     */
    public static HttpPut getHttpPutInv(String url, SignatureData signatureData, HttpEntity reqEntity) {
        final HttpPut httpPut = new HttpPut(url);
        httpPut.addHeader("Content-Type", reqEntity != null && reqEntity.getContentType() != null ? reqEntity.getContentType() : "application/json");
        httpPut.addHeader("Accept", "application/json");
        httpPut.addHeader("X-mobileCC-timestamp", signatureData.getTimestamp());
        httpPut.addHeader("X-mobileCC-username", signatureData.getUsername());
        httpPut.addHeader("X-mobileCC-signature", signatureData.getSignature());
        httpPut.addHeader("WWW-Authenticate", "Basic");
        httpPut.setEntity(reqEntity);
        return httpPut;
    }

    /**
     * Passing null as accept makes the full builder fall back to "application/json" for the Accept
     * header.
     */
    public static HttpPost getHttpPost(String url, SignatureData signatureData, HttpEntity reqEntity) {
        String content = "application/json";
        if (reqEntity != null) {
            if (reqEntity.getContentType() != null) {
                content = reqEntity.getContentType();
            }
        }
        return getHttpPost(url, signatureData, reqEntity, content, null);
    }


    public static HttpPost getHttpPost(String url, SignatureData signatureData, HttpEntity reqEntity, String contentType, String accept) {
        return getHttpPost(url, signatureData, reqEntity, contentType, accept, null);
    }

    /**
     * Carries only the signature headers, with no Content-Type or Accept, for POSTs that send no
     * body.
     */
    public static HttpPost getHttpPostNoBody(String url, SignatureData signatureData) {
        final HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("X-mobileCC-timestamp", signatureData.getTimestamp());
        httpPost.addHeader("X-mobileCC-username", signatureData.getUsername());
        httpPost.addHeader("X-mobileCC-signature", signatureData.getSignature());
        httpPost.addHeader("WWW-Authenticate", "Basic");

        return httpPost;
    }

    /**
     * Null contentType or accept each default to JSON. The modifiers callback runs after every
     * default header is added and before the entity is set, so it can add extra headers or replace
     * defaults with setHeader.
     */
    public static HttpPost getHttpPost(String url, SignatureData signatureData, HttpEntity reqEntity, String contentType, String accept, ObjectConsumer<HttpUriRequestBase> modifiers) {
        final HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Content-Type", contentType == null ? "application/json" : contentType);
        httpPost.addHeader("Accept", accept == null ? "application/json" : accept);
        httpPost.addHeader("X-mobileCC-timestamp", signatureData.getTimestamp());
        httpPost.addHeader("X-mobileCC-username", signatureData.getUsername());
        httpPost.addHeader("X-mobileCC-signature", signatureData.getSignature());
        httpPost.addHeader("WWW-Authenticate", "Basic");
        httpPost.addHeader("X-mobileCC-updateWO-delete", "false");
        if (modifiers != null) {
            modifiers.accept(httpPost);
        }
        if (reqEntity != null) {
            httpPost.setEntity(reqEntity);
        }
        return httpPost;
    }

    /**
     * Always sends the signature headers, even with a null username, and sends no Accept header,
     * unlike getHttpGet.
     */
    public static HttpGet getHttpGetForBaseUrl(String url, SignatureData signatureData) {
        final HttpGet httpget = new HttpGet(url);
        httpget.addHeader("Content-Type", "application/json");
        httpget.addHeader("X-mobileCC-timestamp", signatureData.getTimestamp());
        httpget.addHeader("X-mobileCC-username", signatureData.getUsername());
        httpget.addHeader("X-mobileCC-signature", signatureData.getSignature());
        httpget.addHeader("WWW-Authenticate", "Basic");
        return httpget;
    }

    public static HttpGet getHttpGet(String url, SignatureData signatureData) {
        return getHttpGet(url, signatureData, null, false);
    }

    /**
     * The ISO-8859-1 charset here matches the one createJsonContent uses for request bodies. When
     * excludeAccept is true the type argument is ignored; getImageUrl uses this to fetch a
     * plain-text URL.
     */
    public static HttpGet getHttpGet(String url, SignatureData signatureData, String type, boolean excludeAccept) {
        final HttpGet httpget = new HttpGet(url);
        httpget.addHeader("Content-Type", "application/json; charset=ISO-8859-1");
        if (!excludeAccept) {
            httpget.addHeader("Accept", type == null ? "application/json" : type);
        }

        // Signature headers are added only when a username is known, so requests made before login
        // go out unsigned.
        if (signatureData.getUsername() != null) {
            httpget.addHeader("X-mobileCC-timestamp", signatureData.getTimestamp());
            httpget.addHeader("X-mobileCC-username", signatureData.getUsername());
            httpget.addHeader("X-mobileCC-signature", signatureData.getSignature());
            httpget.addHeader("WWW-Authenticate", "Basic");
        }
        return httpget;
    }

    /**
     * Returns 32 lowercase hex characters, or null if digesting fails, including when texto is
     * null. getBytes uses the platform default charset, so non-ASCII text hashes by that encoding.
     */
    public static String getMD5(String texto) {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            final byte[] digestValue = digest.digest(texto.getBytes());
            // Signum 1 keeps the value positive so a leading byte at or above 0x80 does not
            // produce a minus sign; leading zero bytes are dropped by toString and restored by the
            // padding below, for example a 30-character result gains two zeros.
            final BigInteger bigInt = new BigInteger(1, digestValue);
            final StringBuilder digestText = new StringBuilder(bigInt.toString(16));
            // Zero pad to the full 32 hex chars.
            while (digestText.length() < 32) {
                digestText.insert(0, "0");
            }
            return digestText.toString();
        } catch (Exception e) {
            Log.e("client", "MD%", e);
        }
        return null;
    }

    /**
     * Exact, case-sensitive match against a fixed product list; note that "EQUIPO CABLETICA FTTH"
     * is not in this list though getTypeBasedOnValue maps it to INTERNET_FTTH.
     */
    public static boolean isFtth(String product) {
        return "INTERNET CABLETICA FTTH".equals(product) ||
                "TELEFONIA IP RESIDENCIAL FTTH".equals(product) ||
                "FACILIDAD TELEFONIA FTTH".equals(product) ||
                "EQUIPO IPTV".equals(product) ||
                "PREMIUM IPTV".equals(product) ||
                "CANAL DIGITAL IPTV".equals(product) ||
                "PAQUETE FULL IPTV".equals(product);
    }

    /**
     * A switch on a String throws NullPointerException for null, so type must be non-null; any
     * unlisted value yields OTRO.
     */
    public static Service.ServiceType getTypeBasedOnValue(String type) {

        switch (type) {
            case "INTERNET CABLETICA FTTH":
            case "EQUIPO CABLETICA FTTH":
                return Service.ServiceType.INTERNET_FTTH;

            case "TELEFONIA IP RESIDENCIAL FTTH":
                return Service.ServiceType.TELEFONIA_IP_FTTH;

            case "FACILIDAD TELEFONIA FTTH":
                return Service.ServiceType.TELEFONIA_FACILIDAD_FTTH;

            case "EQUIPO IPTV":
                return Service.ServiceType.IPTV_DEVICE_FTTH;

            case "PREMIUM IPTV":
            case "PAQUETE FULL IPTV":
                return Service.ServiceType.IPTV_FULL_FTTH;

            case "CANAL DIGITAL IPTV":
                return Service.ServiceType.IPTV_ADD_FTTH;
        }

        return Service.ServiceType.OTRO;

    }

    /**
     * Returns null for null or empty input and for JSON Gson cannot parse, logging the failure at
     * debug level, so callers cannot tell a missing value from a malformed one.
     */
    public static <T> T parseJsonIfExists(Class<T> aClass, String json) {
        T parsed = null;

        if (json != null
                &&
                !json.isEmpty()) {
            Gson gson = new Gson();
            try {
                parsed = gson.fromJson(json, aClass);
            } catch (Exception e) {
                Log.d(TAG, "Error parsing json", e);
            }
        }

        return parsed;
    }

    /**
     * Reads the image from srcUri when given, otherwise from the src path, and writes a
     * down-sampled PNG to dest; returns true only when a bitmap was decoded and written.
     */
    public static boolean decodeAndConvertFile(Context context, String src, Uri srcUri, String dest) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the dimensions without allocating pixels; the stream is then
            // reopened because this decode consumes it.
            options.inJustDecodeBounds = true;
            if (srcUri != null) {
                try (InputStream in = context.getContentResolver().openInputStream(srcUri)) {
                    BitmapFactory.decodeStream(in, null, options);
                }
            } else {
                try (InputStream in = new FileInputStream(new File(src))) {
                    BitmapFactory.decodeStream(in, null, options);
                }
            }
            final int REQUIRED_SIZE = 860;
            int scale = 1;
            // Doubles the sample size while half of either side, at the current scale, is still at
            // least 860 pixels. For 4000x3000: scale 1 gives 2000, scale 2 gives 1000, scale 4
            // gives 500 and 375, so the image decodes at about 1000x750. If the bounds decode
            // failed the sizes are -1 and scale stays 1.
            while ((options.outWidth / scale / 2) >= REQUIRED_SIZE || (options.outHeight / scale / 2) >= REQUIRED_SIZE) {
                scale *= 2;
            }
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = scale;
            Bitmap bitmap = null;
            if (srcUri != null) {
                try (InputStream in = context.getContentResolver().openInputStream(srcUri)) {
                    bitmap = BitmapFactory.decodeStream(in, null, options2);
                }
            } else {
                try (InputStream in = new FileInputStream(new File(src))) {
                    bitmap = BitmapFactory.decodeStream(in, null, options2);
                }
            }
            if (bitmap != null) {
                try (FileOutputStream out = new FileOutputStream(new File(dest))) {
                    // PNG is lossless, so the quality value 90 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                }
                // Recycled only after the file is closed, freeing the pixel memory before
                // returning.
                bitmap.recycle();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Drops the last character and then every double quote, e.g. "abc.png" with its surrounding
     * quotes becomes abc.png. An empty name makes substring throw, and the fallback returns it
     * trimmed.
     */
    public static String fixImageName(String name) {
        try {
            return name.substring(0, name.length() - 1).replace("\"", "");
        } catch (Exception e) {
            return name.trim();
        }
    }

    /**
     * A missing username throws USER_NOT_SET to the caller, while every failure inside the request
     * block is instead returned as "ERROR: " followed by the exception's toString, so callers must
     * check for that prefix.
     */
    public static String getImageUrl(Context context, String baseUrl) throws Exception {
        final SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        String imageUrl = prefs.getString("IMAGEURL", null);
        if (imageUrl == null
                ||
                imageUrl.isEmpty()) {
            final SignatureData signatureData = new SignatureData(context);
            if (signatureData.getUsername() == null || signatureData.getUsername().isEmpty()) {
                throw new Exception("USER_NOT_SET");
            }

            try (CloseableHttpClient httpClient = getCloseableHTTPClient(30000)) {
                // Requests the image directory endpoint without an Accept header; the response
                // body is taken as the URL itself.
                final HttpGet request = getHttpGet(baseUrl + "general/directory?customer=image", signatureData, null, true);
                request.setConfig(RequestConfig.custom().setResponseTimeout(30000, TimeUnit.MILLISECONDS).build());
                try (CloseableHttpResponse response = httpClient.execute(request)) {
                    if (response.getCode() == HttpStatus.SC_OK) {
                        imageUrl = Objects.requireNonNull(EntityUtils.toString(response.getEntity()));
                        // An empty body becomes "ERROR: java.lang.Exception: URL_NOT_FOUND"
                        // through the catch below, and nothing is cached.
                        if (imageUrl.isEmpty()) {
                            throw new Exception("URL_NOT_FOUND");
                        }
                        // The trailing slash lets callers append an image name directly; only
                        // successful values are stored, so errors are retried on the next call.
                        imageUrl += "/";
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("IMAGEURL", imageUrl);
                        editor.apply();
                    } else {
                        throw new RuntimeException(response.getReasonPhrase());
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "unexpected error", e);
                return "ERROR: " + e;
            }
        }
        return imageUrl;
    }

    public static String getMimeType(Context context, Uri uri) {
        final String mimeType;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * The non-200 RuntimeException is caught by the outer catch and rewrapped, so a 404 surfaces
     * as "UNEXPECTED: 404: Not Found"; a null body likewise ends up as an UNEXPECTED exception.
     */
    public static String handleResult(HttpUriRequestBase request) {
        try (CloseableHttpClient httpClient = getCloseableHTTPClient(0)) {
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                if (response.getCode() == HttpStatus.SC_OK) {
                    return Objects.requireNonNull(EntityUtils.toString(response.getEntity()));
                } else {
                    throw new RuntimeException(response.getCode() + ": " + response.getReasonPhrase());
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("UNEXPECTED: " + e.getMessage());
        }
    }

    /**
     * Same request flow as handleResult but returns failures as text, e.g. "ERROR: 404: Not
     * Found"; it uses getMessage rather than toString, so the exception class name is not part of
     * the string.
     */
    public static String handleResultLegacy(HttpUriRequestBase request) {
        try (CloseableHttpClient httpClient = getCloseableHTTPClient(0)) {
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                if (response.getCode() == HttpStatus.SC_OK) {
                    return Objects.requireNonNull(EntityUtils.toString(response.getEntity()));
                } else {
                    throw new RuntimeException(response.getCode() + ": " + response.getReasonPhrase());
                }
            }
        } catch (Exception e) {
            Log.e("dlo-fs", "unexpected error", e);
            return "ERROR: " + e.getMessage();
        }
    }

    /**
     * Returns null if the file or its URI cannot be created; the authority must match a
     * FileProvider declared by the app under the package name plus ".fileprovider".
     */
    public static CaptureData getImageUri(Context context) {
        try {
            final File photoFile = createImageFile(context);
            final String authority = context.getApplicationContext().getPackageName() + ".fileprovider";
            final Uri photoURI = FileProvider.getUriForFile(context, authority, photoFile);
            return new CaptureData(photoURI, photoFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * createTempFile inserts random characters between prefix and suffix, so two captures in the
     * same second still get distinct files. If external storage is unavailable the directory is
     * null and Java falls back to its default temp directory.
     */
    private static File createImageFile(Context context) throws IOException {
        // Create an image file name
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final String imageFileName = "JPEG_" + timeStamp + "_";
        final File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * Uses the shared thread pool so tasks run in parallel instead of queuing on AsyncTask's
     * default serial executor.
     */
    public static <T, K> void executeTask(FSBaseTask<T, K> task, K... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * The prefixes match strings built as "ERROR: " plus an exception's toString, the form
     * getImageUrl returns, e.g. "ERROR: java.lang.Exception: USER_NOT_SET" maps to the login
     * message. Any other message, including the UNEXPECTED text from handleResult, is shown
     * unchanged, and a null message becomes the generic internal error.
     */
    public static String exceptionMessage(Context context, Exception e) {
        String msg = e.getMessage();
        if (msg == null) {
            return context.getString(R.string.msg_internal_error);
        } else if (msg.startsWith("ERROR: java.net.UnknownHostException")
                ||
                msg.startsWith("ERROR: org.apache.http.conn.HttpHostConnectException")) {
            return context.getString(R.string.msg_connection_error_message);
        } else if (msg.startsWith("ERROR: java.lang.Exception: user not exists")
                ||
                msg.startsWith("ERROR: java.lang.Exception: USER_NOT_SET")
                ||
                msg.startsWith("ERROR: NOT_LOGGED_IN")) {
            return context.getString(R.string.msg_login_error_message);
        } else {
            return msg;
        }
    }

    /**
     * Creating a channel whose id already exists does not reset its settings, so calling this
     * repeatedly is harmless; the id is returned for use by the notification builder.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static String createNotificationChannel(Context context, String channelId, String channelName) {
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }

    public static HttpEntity createJsonContent(String content) {
        // Pairs with the ISO-8859-1 Content-Type on GET requests so request bodies are encoded in
        // the same charset.
        return new StringEntity(content, ContentType.create("application/json", StandardCharsets.ISO_8859_1));
    }

    /**
     * Stops at the first order that is in process or in transit, so at most one flag is true: for
     * a list whose first order is in transit and second is in process, only acceptedOrder is set.
     */
    public static ActiveOrderData getWorkOrderData(Context context) {
        boolean active = false;
        boolean acceptedOrder = false;
        for (WO wo : DataSource.getWOList(context).getList()) {
            if (wo.isInProcess()) {
                active = true;
                break;
            }
            if (wo.inTransit()) {
                acceptedOrder = true;
                break;
            }
        }

        return new ActiveOrderData(active, acceptedOrder);
    }

    public static boolean isFtthException(Service service) {
        return false;
    }

    /**
     * Mutable holder for per-order flags; geoReferenced defaults to false until set.
     */
    static class WorkOrderFlags {

        private boolean geoReferenced;

        public boolean isGeoReferenced() {
            return geoReferenced;
        }

        public void setGeoReferenced(boolean geoReferenced) {
            this.geoReferenced = geoReferenced;
        }
    }

}
