package com.selmedor.common;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
* uriObserver - scheme event handler class
*/
public class uriObserver {

    // interface.
    public interface Listener {
        /**
         * Called by registScheme with this observer and by removeScheme with null.
         */
        void setObserver(uriObserver observer);
        /**
         * Its return value is the status code sendUri passes back.
         */
        int  recvUri(String uri, byte[] param);
        /**
         * Receives the request id, URI, status and body; this class never reads the boolean
         * result.
         */
        boolean   responceUri(int id, String uri, int responce, byte[] data);
    }

    public interface Notification {
        /**
         * Return null to let the request go on to assets or HTTP; a returned stream is read to the
         * end and closed.
         */
        InputStream shouldInterceptRequest(String uri);
    }

    // member variable.
    private Map<String, Listener> listeners = new HashMap<String, Listener>();
    private String user_agent = null;
    private boolean enableLog = false;
    private Resources resource = null;

    // multi-thread download
    private Object lock = new Object();
    /**
     * Last issued id; the first request gets 1, so a result of 0 means no request was made.
     */
    private int requestCnt = 0;

    private Listener defaultListener = null;
    private Notification notification = null;

    // http-get reserve.
    private DefaultHttpClient httpclient = null;


    //--constructor-------------------------------------------------------------

    public uriObserver() {
        // httpclient generate.
        httpclient = new DefaultHttpClient();
        {
            HttpParams params = httpclient.getParams();
            // Connect timeout of 30 s and read timeout of 60 s for every request through this
            // client.
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 60000);
        }
    }

    public void setResources(Resources res) {
        resource = res;
    }

    public void setUserAgent(String ua) {
        user_agent = ua;

        // A null or empty agent leaves the client's current setting unchanged.
        if ((user_agent != null) && (user_agent.length() > 0)) {
            httpclient.getParams().setParameter(HttpProtocolParams.USER_AGENT, user_agent);
        }
    }


    //--log---------------------------------------------------------------------

    private void loge(String mes) {
        if (enableLog) {
            Log.e("uriObserver", mes);
        }
    }

    private void logd(String mes) {
    }


    //--observer member functions-----------------------------------------------

    // スキームとリスナーを対応付け
    public void registScheme(String scheme, Listener listener) {
        // Registering a scheme again replaces the earlier listener, which keeps its observer
        // reference.
        listener.setObserver(this);
        listeners.put(scheme, listener);
    }

    // スキームの登録を外す
    public void removeScheme(String scheme) {
        Listener listener = listeners.remove(scheme);
        if (listener != null) {
            listener.setObserver(null);
        }
    }

    // 登録の無いURLを叩いた場合のハンドラ
    public void registDefaultListener(Listener listener) {
        defaultListener = listener;
    }

    // webkitなどから落とす場合用のインターセプタ
    public void registNotification(Notification notify) {
        notification = notify;
    }

    // 内部でスキーム解析。
    // 未登録スキームは 404
    public int sendUri(String uriString, byte[] data) {
        Listener listener;
        int code;

        // scheme check.
        Uri uri = Uri.parse(uriString);

        // scheme check.
        listener = listeners.get(uri.getScheme());
        // The lookup uses the scheme as parsed, so a URI without a scheme looks up a null key.
        if (listener != null) {
            code = listener.recvUri(uriString, data);
        } else {
            // 未登録スキームはデフォルトリスナーへ通知
            if (defaultListener != null) {
                // The default listener's return code is ignored; the caller gets 404 even if it
                // handled the URI.
                defaultListener.recvUri(uriString, data);
            }
            // サーバに存在しないと見なす
            loge("sendUri error: unknown scheme : " + uriString);
            code = 404;
        }
        
        return code;
    }

    // リソースのダウンロードを要求。リクエストIDを返す。 　各ハンドラ共通。
    public int requestUri(final Listener responceListener, final String uriString, final byte[] postData) {
        int requestId = 0;
        {
            // A null URI only logs: no callback, and 0 is returned.
            if (uriString == null) {
                loge("download error: null uri");
            }

            // スレッドのスタート
            else
            synchronized (lock) {
                // Ids are assigned under the lock, so concurrent callers get distinct, increasing
                // ids.
                requestId = ++ requestCnt;

                // ハンドリング用変数
                boolean async = false;
                // 400 is the result for any source that fails without a status of its own.
                int code = 400;
                byte[] data = null;

                // webkitなどが落とそうとした場合の割り込み。requestIdの利用が不可。
                // ポスト時は利用禁止
                if ((postData == null) && (notification != null)) {
                    InputStream webres = notification.shouldInterceptRequest(uriString);
                    if (webres != null) {
                         try (webres) {
                             ByteArrayOutputStream buf = new ByteArrayOutputStream();
                             byte[] chunk = new byte[4096];
                             // Copies in 4096-byte chunks until read returns 0 or -1; the try
                             // block closes the stream even on error.
                             for (int n; (n = webres.read(chunk)) > 0; ) buf.write(chunk, 0, n);
                             data = buf.toByteArray();
                             code = 200;
                         } catch (IOException e) {
                             e.printStackTrace();
                             loge("download Intercept error : " + uriString);
                         }
                    }
                }

                // 上でダウンロード成功していたら無視。
                if (code == 200) {
                    // nothing...
                }
                // assetsファイルアクセス
                else if (uriString.startsWith("file:///android_asset/") && (resource != null)) {
                    AssetManager assetManager = resource.getAssets();
                    logd("download file : " + uriString);
                    try (InputStream input = assetManager.open(uriString.substring(22))) {
                         data = new byte[input.available()];
                         while (input.read(data) > 0) {
                         }
                         code = 200;
                         logd("download success : " + uriString + " " + data.length + " bytes");
                    } catch (IOException e) {
                         e.printStackTrace();
                         loge("download error : " + uriString);
                    }
                }
                // asyncアクセス
                else {
                    // スレッドを実行開始。処理継続
                    async = true;
                    // A final copy of the id for the worker thread, since requestId is not final.
                    final int id = requestId;

                    new Thread(new Runnable() {
                        public void run() {
                            // The worker waits for the lock, so it starts only after requestUri
                            // leaves its block, the caller holds the id before any callback, and
                            // HTTP exchanges run one at a time.
                            synchronized (lock) {
                                int asynccode = 400;
                                byte[] asyncdata = null;
                                HttpUriRequest req = null;

                                // No post data means GET; any post data, even an empty array,
                                // means POST.
                                if (postData == null) {
                                    req = new HttpGet(uriString);
                                } else {
                                    HttpPost reqp = new HttpPost(uriString);
                                    try {
                                        // The post body is decoded as UTF-8 and sent as a UTF-8
                                        // string entity.
                                        reqp.setEntity(new StringEntity(new String(postData,"UTF-8"),"UTF-8"));
                                        req = reqp;
                                    } catch (Exception e) {
                                        loge("post set exception: " + uriString);
                                        e.printStackTrace();
                                    }
                                }

                                // リスポンスチェック
                                if (req != null) {
                                    try {
                                        HttpResponse response = httpclient.execute(req);

                                        // ロード結果を取り出す
                                        asynccode = response.getStatusLine().getStatusCode();
                                        // The body is read only on 200. Other statuses pass null
                                        // data, their body is discarded to free the connection, and
                                        // an exception leaves the last code set, 400 if none arrived.
                                        if (asynccode == 200) {
                                            asyncdata = EntityUtils.toByteArray(response.getEntity());
                                            logd("download success : " + uriString + " : " + asyncdata.length + " bytes");
                                        } else {
                                            loge("download error: " + asynccode);
                                            if (response.getEntity() != null) response.getEntity().consumeContent();
                                        }
                                    } catch (Exception e) {
                                        loge("download fatal exception: " + uriString);
                                        e.printStackTrace();
                                    }
                                }

                                // The callback runs on the worker thread while the lock is still
                                // held.
                                if (responceListener != null) {
                                    responceListener.responceUri(id, uriString, asynccode, asyncdata);
                                }
                            }
                        }
                    }).start();
                }

                // if not async, call & return.
                if (!async) {
                    // Synchronous results reach the listener on the caller's thread before
                    // requestUri returns the id.
                    if (responceListener != null) {
                        responceListener.responceUri(requestId, uriString, code, data);
                    }
                }
            }
        }

        return requestId;
    }
}
