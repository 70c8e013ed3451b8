/*
 * Runs one client session through a single shared instance that owns the message sender, the
 * request manager, a single-thread response executor with its router, and the counter for serial
 * ids. start brings the executor, the request manager and the account database up. logout tears
 * the session state down and then calls start again, so the same object serves the next login.
 * send stamps each request with a serial id and queues it for tracking when it has a timeout. It
 * splits the packet into chunks and sends them only while logged in. Login results turn the
 * connectivity listener on and open the account's database, whose receipt caches are reloaded from
 * storage.
 */
package com.netease.nimlib.session;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.AppState;
import com.netease.nimlib.connectivity.ConnectivityMonitor;
import com.netease.nimlib.session.handler.SessionListener;
import com.netease.nimlib.session.handler.SessionRouter;
import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.msg.request.RequestPriority;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.session.task.RequestManager;
import com.netease.nimlib.session.task.RequestTask;
import com.netease.nimlib.common.task.TaskExecutor;
import com.netease.nimlib.core.protocol.Header;
import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.service.MsgTask;
import com.netease.nimlib.observer.ObserverDispatcher;
import com.netease.nimlib.support.MessageSender;
import com.netease.nimlib.support.parcel.ChunkedPacket;
import com.netease.nimlib.support.parcel.TaggedText;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.transfer.file.download.DownloadManager;
import com.netease.nimlib.transfer.file.download.DownloadTask;
import com.netease.nimlib.net.nos.upload.FileTransferHub;
import com.netease.nimlib.transfer.file.upload.client.UploadClient;
import com.netease.nimlib.notification.MessageNotifier;
import com.netease.nimlib.message.MessageCache;
import com.netease.nimlib.message.MessageDao;
import com.netease.nimlib.message.ReceiptCache;
import com.netease.nimlib.message.ReceiptSyncer;
import com.netease.nimlib.plugin.SdkPlugin;
import com.netease.nimlib.plugin.SdkPluginRegistry;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class SessionManager {
    /**
     * Created when the class loads, so the constructor reads NimClient's context at that time.
     */
    private static SessionManager instance = new SessionManager();
    public MessageSender messageSender;
    public RequestManager requestManager;
    private TaskExecutor responseExecutor;
    public SessionRouter sessionRouter;
    private SessionListener sessionListener;
    private ConnectivityMonitor.Listener connectivityListener;
    public MsgTask loginCallback;
    /**
     * Source of serial ids; send keeps the ids it hands out within 1000 to 32767.
     */
    private AtomicInteger sequence;

    public SessionManager() {
        this.messageSender = new MessageSender(NimClient.getContext());
        this.requestManager = new RequestManager();
        this.responseExecutor = new TaskExecutor("Response", TaskExecutor.SINGLE_THREAD, false);
        // Both callbacks pass the response straight to the request manager and give its answer
        // back to the router.
        this.sessionListener = new SessionListener() {
            @Override
            public final boolean onDispatch(ResponseData data) {
                return SessionManager.this.requestManager.dispatch(data);
            }

            @Override
            public final boolean onReceive(ResponseData data) {
                return SessionManager.this.requestManager.receive(data);
            }
        };
        this.sessionRouter = new SessionRouter(this.responseExecutor, this.sessionListener);
        this.sequence = new AtomicInteger(1000);
    }

    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * Safe to repeat after logout stops the executor and the request manager; openDatabase does
     * nothing if the database is already open.
     */
    public final void start() {
        this.responseExecutor.start();
        this.requestManager.start();
        this.openDatabase();
    }

    /**
     * Reports only to a pending login callback and then clears it, so a later result with no new
     * callback is dropped. A 200 opens the account database before the result is set. Any other
     * code clears the stored login info. Any 200, with or without a callback, turns the network
     * listener on, so a network that comes back logs in again.
     */
    public final void onLoginResult(short res) {
        if (res == 200) {
            this.setNetworkListenerEnabled(true);
        }
        if (this.loginCallback != null) {
            this.loginCallback.setCode(res);
            if (res == 200) {
                this.openDatabase();
                this.loginCallback.setResult(NimClient.getLoginInfo());
            } else {
                NimClient.setLoginInfo(null);
            }

            this.loginCallback.execute();
            this.loginCallback = null;
        }

    }

    public final boolean send(BaseRequest requestPacket) {
        return this.send(requestPacket, RequestPriority.NORMAL);
    }

    public final boolean send(BaseRequest requestPacket, RequestPriority requestPriority) {
        return this.send(new RequestTask(requestPacket, requestPriority));
    }

    public final boolean send(RequestTask requestTask) {
        // A null task returns false without any onFailed callback.
        if (requestTask == null) {
            return false;
        } else {
            BaseRequest requestPacket = requestTask.getRequest();
            Header header = requestPacket.getHeader();
            // serial ids start again at 1000 once the short value wraps around
            short sequence;
            // Example: after 32767 the counter reaches 32768. Its short cast is -32768, so the
            // counter is reset past 1000 and this request gets 1000.
            if ((sequence = (short)this.sequence.getAndAdd(1)) < 1000) {
                this.sequence.set(1001);
                sequence = 1000;
            }

            // The id is written into the header before the task is queued or sent, so the queued
            // task and the packet on the wire carry the same id.
            header.serialId = sequence;
            boolean loggedIn = AppState.getStatus() == StatusCode.LOGINED;
            // Without a timeout the result is just the login state. With a positive timeout it is
            // whether enqueue accepted the task, so a timed task can be accepted while logged out.
            boolean sessionState = loggedIn;
            if (requestTask.getTimeout() > 0L) {
                sessionState = this.requestManager.enqueue(requestTask);
            }

            // Chunks are sent only when logged in and the tracker accepts the packet. A refusal by
            // the tracker still returns the current sessionState, so the caller can get true while
            // nothing was sent.
            if (loggedIn && RequestTracker.Holder.INSTANCE.track(requestPacket, null, null)) {
                ChunkedPacket chunkedPacket = new ChunkedPacket(requestPacket);
                for (ChunkedPacket packet : ChunkedPacket.ChunkCodec.split(chunkedPacket)) {
                    this.messageSender.send(13, packet);
                }
            }

            // Code 415 covers both a logged-out request without a timeout and a task that enqueue
            // refused. Example: logged out and timeout 0 gives false and onFailed(415).
            if (!sessionState) {
                requestTask.onFailed((short) 415);
            }

            return sessionState;
        }
    }

    public final void dispatch(ResponseData.Notification notification) {
        sessionRouter.dispatch(notification);
    }

    /**
     * The list is stored in AppState before observers registered under
     * "AuthServiceObserver/observeOtherClients" are notified, so they read the new value.
     */
    public static void notifyOtherClients(ArrayList<OnlineClientInfo> clients) {
        AppState.setOtherClients(clients);
        ObserverDispatcher.dispatch(AuthServiceObserver.class.getSimpleName() + "/observeOtherClients", clients);
    }

    /**
     * Closes the databases and clears the login extras but, unlike logout, keeps the login info.
     */
    public static void closeUserData() {
        closeDatabases();
        NimClient.getConfig().loginExtras = null;
    }

    public final void logout() {
        NimClient.setLoginInfo(null);
        NimClient.getConfig().loginExtras = null;
        MessageCache messageCache = MessageCache.getInstance();
        DownloadManager downloadManager = DownloadManager.getInstance();
        // Under the download manager's lock, each task is marked canceled and its request aborted
        // before its key is removed. Keys are copied to an array first, so remove does not change
        // the key set while the loop walks it.
        synchronized (downloadManager.lock) {
            Object[] keys = downloadManager.tasks.keySet().toArray();
            for (Object key : keys) {
                List tasks = downloadManager.tasks.get(key);
                if (tasks != null) {
                    Iterator iterator = tasks.iterator();
                    while (iterator.hasNext()) {
                        DownloadTask task = (DownloadTask) iterator.next();
                        task.canceled = true;
                        if (task.request != null) {
                            task.request.abort();
                        }
                    }
                }
                downloadManager.remove((String) key);
            }
        }
        FileTransferHub transferHub = FileTransferHub.Holder.getInstance();
        // Pending uploads are cleared under their own lock, then the hub is marked not running and
        // the current upload client is released and cleared.
        synchronized (transferHub.pendingTasks) {
            transferHub.pendingTasks.clear();
        }
        transferHub.running.set(false);
        if (UploadClient.current != null) {
            UploadClient.current.release();
            UploadClient.current = null;
        }
        MessageNotifier.cancelIfEnabled();
        messageCache.outgoing.clear();
        messageCache.secondary.clear();
        // The executor and the request manager are stopped, the databases closed and the network
        // listener dropped. start then runs again so the singleton can serve a later login.
        this.responseExecutor.stop();
        this.requestManager.stop();
        closeDatabases();
        this.setNetworkListenerEnabled(false);
        start();
        RequestTracker.Holder.INSTANCE.pending.clear();
        SdkPluginRegistry pluginRegistry = SdkPluginRegistry.getInstance();
        Context context = NimClient.getContext();
        // Plugins are told last, after all session state is gone.
        for (SdkPlugin plugin : pluginRegistry.plugins) {
            plugin.onLogout(context);
        }
    }

    /**
     * Synchronized so that start and a successful login result cannot both open the database. It
     * does nothing without an account or when the database is already open.
     */
    public final synchronized void openDatabase() {
        if (!TextUtils.isEmpty(NimClient.getAccount()) && !DatabaseManager.getInstance().isOpened()) {
            DatabaseManager.getInstance().open(NimClient.getContext(), NimClient.getAccount());
            NimClient.initAccountData();
            ReceiptCache receiptCache = ReceiptCache.Holder.INSTANCE;
            // The received-receipt cache is cleared and then rebuilt from every row of
            // message_receipt. A null cursor leaves it empty.
            receiptCache.received.clear();
            Cursor cursor = DatabaseManager.getInstance().getDatabase().query("SELECT session_id,time,max_time FROM message_receipt");
            List receipts = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    receipts.add(MessageDao.readReceipt(cursor));
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            receiptCache.putReceived(receipts);
            // The sent-receipt cache is rebuilt the same way from MessageDao, and only then does
            // the syncer run, with both caches filled.
            receiptCache.sent.clear();
            List messageIds = MessageDao.querySentReceipts();
            receiptCache.putSent(messageIds);
            Logger.debug("MessageReceiptCache", "MessageReceiptCache init, received cache size=" + receipts.size() + " sent cache size=" + messageIds.size());
            ReceiptSyncer.Holder.INSTANCE.sync();
        }
    }

    private static void closeDatabases() {
        DatabaseManager manager = DatabaseManager.getInstance();
        // Each handle is set to null after closing, so a repeated call skips it.
        if (manager.primaryDatabase != null) {
            manager.primaryDatabase.close();
            manager.primaryDatabase = null;
        }

        if (manager.secondaryDatabase != null) {
            manager.secondaryDatabase.close();
            manager.secondaryDatabase = null;
        }

    }

    public final void setNetworkListenerEnabled(boolean enable) {
        if (enable) {
            if (this.connectivityListener == null) {
                // Created once and kept, so register and unregister are handed the same listener
                // object. Connect and disconnect are sent as TaggedText true or false.
                this.connectivityListener = new ConnectivityMonitor.Listener() {
                    @Override
                    public final void onConnected() {
                        SessionManager.this.messageSender.send(2, new TaggedText(true));
                    }

                    @Override
                    public final void onDisconnected() {
                        SessionManager.this.messageSender.send(2, new TaggedText(false));
                    }
                };
            }

            ConnectivityMonitor.register(this.connectivityListener);
        } else {
            ConnectivityMonitor.unregister(this.connectivityListener);
        }

    }
}
