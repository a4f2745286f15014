/*
 * Keeps one shared WebSocket client to the realtime waveform endpoint, opening it on demand and
 * closing it after a period with no traffic. Public calls schedule creation, sending and closing
 * on threadPool. An idle timer on the main-looper handler is pushed back on open, on each received
 * frame and on each send. Bytes sent while the client exists but is not yet open wait in
 * cacheMessage and are flushed when onOpen fires. The webSocket field is nulled on close or error,
 * so the next start or addMessageListener builds a fresh client.
 */
package com.garvefen.hp.websocket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivatec.lororutil.asynctask.RemoveableThreadPool;
import com.mivatec.lororutil.asynctask.ThreadPool;
import com.garvefen.hp.Config;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.ListenAble;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketController {
    private static final String TAG = "WebSocketController";
    /**
     * Idle timeout in milliseconds (70,000), used as the delay each time reSetCloser reschedules
     * closer.
     */
    public final long CLOSE_TIME = 1000 * 70L;
    private final String URL;
    /**
     * Volatile because closer reads it on the main looper while create and the client's
     * close/error callbacks write it; null means no client.
     */
    private volatile WebSocketClient webSocket;
    private final int STATE_OPEN = 1;
    private final int STATE_CLOSE = 2;

    private final ListenAble<OnReadMessage, byte[]> messageListener = new ListenAble<OnReadMessage, byte[]>() {
        @Override
        protected void onNotice(OnReadMessage onReadMessage, byte[] bytes) {
            onReadMessage.onReadMessage(bytes);
        }
    };
    /**
     * Maps the state code to the matching callback: 1 calls onOpen and 2 calls onClose.
     */
    private final ListenAble<OnStateChange, Integer> stateListener = new ListenAble<OnStateChange, Integer>() {
        @Override
        protected void onNotice(OnStateChange onStateChange, Integer state) {
            if (state == STATE_OPEN) {
                onStateChange.onOpen();
            } else if (state == STATE_CLOSE) {
                onStateChange.onClose();
            }
        }
    };
    /**
     * Runs the idle timer on the main looper; the close itself is handed back to threadPool.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RemoveableThreadPool threadPool;
    /**
     * Bytes passed to sendMessage while a client existed but was not open; drained by
     * sendCachedMessage after onOpen.
     */
    private final List<byte[]> cacheMessage = new ArrayList<>();

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this nested class.
     */
    private static class SingleFactory {
        private static final WebSocketController INSTANCE = new WebSocketController();
    }

    public static WebSocketController getInstance() {
        return SingleFactory.INSTANCE;
    }

    {
        ThreadPool pool = new ThreadPool(1);
        pool.setDelay(0);
        threadPool = pool;
    }

    public WebSocketController() {
        String url = Config.URL();
        int index = url.indexOf("//");
        if (index != -1) {
            url = url.substring(index + 2);
            index = url.indexOf(":");
            if (index == -1) {
                index = url.indexOf("/");
            }
            if (index != -1) {
                url = url.substring(0, index);
            }
        }
        URL = "ws://" + url + ":" + 9688 + "/realtime/waveform";
    }

    private void create() {
        // A new client is built only when none exists or the current one is closing or closed;
        // otherwise the call does nothing.
        if (webSocket == null || webSocket.isClosing() || webSocket.isClosed()) {
            if (webSocket == null) {
                XJKLog.d(TAG, "create:null");
            } else {
                XJKLog.d(TAG, "create:" + webSocket.isClosing() + "," + webSocket.isClosed());
            }
            webSocket = new WebSocketClient(URI.create(URL)) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    XJKLog.d(TAG, "onOpen,cacheMessage:" + cacheMessage.size()
                            + ",listener:" + stateListener.size());
                    // Listeners learn of the connection first, then queued bytes are flushed on
                    // the pool and the idle deadline restarts.
                    stateListener.noticeAllListener(STATE_OPEN);
                    threadPool.excute(WebSocketController.this::sendCachedMessage);
                    reSetCloser();
                }

                @Override
                public void onMessage(ByteBuffer bytes) {
                    super.onMessage(bytes);
                    byte[] byteArray = bytes.array();
                    // firstByte feeds only the debug log below.
                    byte firstByte = (byteArray == null || byteArray.length == 0 ? 0 : byteArray[0]);
                    if (!Config.isRelease()) {
                        XJKLog.d(TAG, "onMessageBytes:" + firstByte + "," + byteArray.length);
                    }
                    reSetCloser();
                    messageListener.noticeAllListener(byteArray);
                }

                @Override
                public void onMessage(String message) {
                    reSetCloser();
                    // Text frames are turned into bytes with the default charset and routed
                    // through the binary handler, so listeners always receive bytes.
                    onMessage(ByteBuffer.wrap(message.getBytes()));
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    XJKLog.d(TAG, "onClose:" + code + "," + reason + "," + remote);
                    // Only the current client may report closure; an older client already replaced
                    // by create is ignored, so it cannot null out its successor.
                    if (webSocket == this) {
                        stateListener.noticeAllListener(STATE_CLOSE);
                        webSocket = null;
                    }
                }

                @Override
                public void onError(Exception error) {
                    XJKLog.d(TAG, "onError:" + (error == null ? "null" : error.getLocalizedMessage()));
                    if (webSocket == this) {
                        stateListener.noticeAllListener(STATE_CLOSE);
                        webSocket = null;
                    }
                }
            };
            // The timer is armed right after connecting, so a client that never opens is still
            // closed after CLOSE_TIME.
            webSocket.connect();
            reSetCloser();
        }
    }

    /**
     * True as soon as a client object exists, including while it is still connecting.
     */
    public boolean isConnect() {
        return webSocket != null;
    }

    /**
     * Removing before posting keeps at most one pending closer, so each activity moves the
     * deadline to CLOSE_TIME from now.
     */
    private void reSetCloser() {
        handler.removeCallbacks(closer);
        handler.postDelayed(closer, CLOSE_TIME);
    }

    /**
     * sendMessage only schedules each element, and the element is removed at once. When the task
     * runs, the bytes are dropped if no client exists, or cached again if the client is not open.
     */
    private void sendCachedMessage() {
        if (!cacheMessage.isEmpty()) {
            Iterator<byte[]> iterator = cacheMessage.iterator();
            while (iterator.hasNext()) {
                sendMessage(iterator.next());
                iterator.remove();
            }
        }
    }

    /**
     * On the pool, the bytes are discarded when no client exists, sent when it is open, and
     * otherwise cached until onOpen flushes them.
     */
    public void sendMessage(final byte[] bytes) {
        if (bytes == null) {
            return;
        }
        threadPool.excute(() -> {
            if (webSocket == null) {
                return;
            }
            reSetCloser();
            if (webSocket.isOpen()) {
                webSocket.send(bytes);
            } else {
                cacheMessage.add(bytes);
            }
        });
    }


    /**
     * Cancels any pending idle close so it cannot shut the client about to be created.
     */
    public void start() {
        if (webSocket != null) {
            return;
        }
        handler.removeCallbacks(closer);
        threadPool.excute(this::create);
    }

    public void stop() {
        threadPool.excute(() -> {
            handler.removeCallbacks(closer);
            // Posts closer to run at once on the main looper instead of waiting for the idle
            // timeout.
            handler.post(closer);
        });
    }

    public WebSocketController addMessageListener(OnReadMessage message) {
        // Subscribing alone is enough to open the connection.
        threadPool.excute(this::create);
        messageListener.addListener(message);
        return this;
    }

    public WebSocketController removeMessageListener(OnReadMessage message) {
        messageListener.removeListener(message);
        return this;
    }

    public WebSocketController addStateListener(OnStateChange stateChange) {
        stateListener.addListener(stateChange);
        return this;
    }

    public WebSocketController removeSateListener(OnStateChange stateChange) {
        stateListener.removeListener(stateChange);
        return this;
    }

    public WebSocketController clearListener() {
        stateListener.clearListener();
        messageListener.clearListener();
        return this;
    }

    @Deprecated
    public WebSocketController addWeakMessageListener(OnReadMessage message) {
        threadPool.excute(this::create);
        messageListener.addWeakListener(message);
        return this;
    }

    @Deprecated
    public WebSocketController addWeakStateListener(OnStateChange stateChange) {
        stateListener.addWeakListener(stateChange);
        return this;
    }

    /**
     * Schedules close() on the pool; the client's onClose callback then clears webSocket and
     * notifies state listeners. An exception from close is only logged.
     */
    private final Runnable closer = () -> {
        XJKLog.d(TAG, "close:" + webSocket);
        if (webSocket == null) {
            return;
        }
        threadPool.excute(() -> {
            if (webSocket != null) {
                try {
                    webSocket.close();
                } catch (Exception e) {
                    Log.e(TAG, "close:", e);
                }
            }
        });
    };

    public interface OnStateChange {
        void onOpen();

        void onClose();
    }

    public interface OnReadMessage {
        void onReadMessage(byte[] message);
    }
}
