/*
 * Sends one GET or POST to the backend through a shared OkHttp client and turns a successful body
 * into a model by calling the class's JSONObject constructor through reflection. Network, status,
 * parse and constructor errors all go to one deliver method. deliver logs errors and posts the
 * result to the main thread for the handler. The handler must be set before send to receive
 * anything.
 */
package com.sollavo.core.requests;

import android.os.Handler;
import android.os.Looper;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.Model;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A request to the backend (R.string.base_url) that reads its answer as a model. It runs on
 * OkHttp's threads; the handler is told on the main thread.
 */
public class ModelRequest {
    public interface ResponseHandler {
        void onSuccess(ModelRequest request, Model model);

        void onFailure(ModelRequest request, Throwable error, String content);
    }

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Created on the first send and shared by every request after it; client() is synchronized so
     * that concurrent first calls create only one.
     */
    private static OkHttpClient sClient;

    private final String mPath;
    private final String mBody;
    private final Class<? extends Model> mModelClass;
    /**
     * Read on OkHttp's thread when the answer arrives; if it is still null then, the result is
     * dropped.
     */
    private ResponseHandler mResponseHandler;

    /**
     * A GET of the model at path, relative to the base URL.
     */
    public ModelRequest(String path, Class<? extends Model> modelClass) {
        this(path, null, modelClass);
    }

    /**
     * A POST of body when it is not null. An answer with a body is read as modelClass (with its
     * JSONObject constructor); an empty answer, or a null modelClass, gives a null model.
     */
    public ModelRequest(String path, String body, Class<? extends Model> modelClass) {
        mPath = path;
        mBody = body;
        mModelClass = modelClass;
    }

    public void setHandler(ResponseHandler handler) {
        mResponseHandler = handler;
    }

    public void send() {
        // The path is appended as plain text, so with path "events/play" the base URL must end
        // with a slash or the path must begin with one.
        String url = SollavoApplication.getAppContext().getString(R.string.base_url) + mPath;
        Request.Builder builder = new Request.Builder().url(url);
        if (mBody != null) {
            // Without a body the builder keeps its default GET.
            builder.post(RequestBody.create(JSON_TYPE, mBody));
        }
        client().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(null, e, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String content = null;
                try {
                    // The body is read before the status check, so a failed answer still hands its
                    // content to onFailure.
                    content = response.body().string();
                    if (!response.isSuccessful()) {
                        // Any status outside 200–299, e.g. 404, becomes an IOException with the
                        // code in its message.
                        throw new IOException("Response code: " + response.code());
                    }
                    Model model = null;
                    if (mModelClass != null && content.length() > 0) {
                        // modelClass needs a public constructor taking a JSONObject. Malformed
                        // JSON throws JSONException, which reaches onFailure.
                        model = mModelClass.getConstructor(JSONObject.class).newInstance(new JSONObject(content));
                    }
                    deliver(model, null, content);
                } catch (InvocationTargetException e) {
                    // Unwrapped so the handler sees the constructor's own exception, such as a
                    // JSONException for a missing required key.
                    deliver(null, e.getCause(), content);
                } catch (Exception e) {
                    deliver(null, e, content);
                } finally {
                    // Closed on every path, including a failure reading the body.
                    response.close();
                }
            }
        });
    }

    private void deliver(final Model model, final Throwable error, final String content) {
        if (error != null) {
            // Logged even when no handler is set.
            Logger.logE("ERROR: " + mPath + " failed: " + error);
        }
        if (mResponseHandler == null) {
            return;
        }
        // Posted to the main looper, so handlers run on the main thread even though the callback
        // runs on OkHttp's thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    // A success may carry a null model, for an empty answer or a null model class.
                    mResponseHandler.onSuccess(ModelRequest.this, model);
                } else {
                    mResponseHandler.onFailure(ModelRequest.this, error, content);
                }
            }
        });
    }

    private static synchronized OkHttpClient client() {
        if (sClient == null) {
            sClient = new OkHttpClient();
        }
        return sClient;
    }
}
