/*
 * Implements the message service over a local SQLite message store: the msghistory table holds
 * messages and the lstmsg table holds one recent-contact row per session. Operations that reach
 * the server wrap a task and hand it to SessionManager. Every method typed to return a future
 * returns null. Results and status codes instead reach the caller by executing the task from
 * getMsgTask, either here or inside the sent task or callback. Send state is shared through
 * MessageAttachmentRegistry: sendMessage marks a uuid as sending, and updateTransferStatus reads
 * that mark back whenever stored messages are returned. Recent-contact changes are pushed to
 * listeners through EventDispatcher.
 */
package com.netease.nimlib.msg.history;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.netease.media.AudioFileUtil;
import com.netease.media.internal.util.AacUtil;
import com.netease.nimlib.AppState;
import com.netease.nimlib.NimClient;
import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.database.util.SqlEscaper;
import com.netease.nimlib.encrypt.Md5Util;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.message.AttachmentDownloader;
import com.netease.nimlib.message.AttachmentUploader;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.MessageAttachmentRegistry;
import com.netease.nimlib.message.MessageConverter;
import com.netease.nimlib.message.MessageDao;
import com.netease.nimlib.message.RecentContactImpl;
import com.netease.nimlib.message.UploadCallback;
import com.netease.nimlib.message.receipt.ReceiptHandler;
import com.netease.nimlib.session.SessionManager;
import com.netease.nimlib.session.task.RequestTask;
import com.netease.nimlib.msg.request.RequestPriority;
import com.netease.nimlib.msg.task.message.ClearSessionTask;
import com.netease.nimlib.msg.task.message.CustomNotificationTask;
import com.netease.nimlib.msg.task.message.PullHistoryTask;
import com.netease.nimlib.msg.task.message.RevokeMessageTask;
import com.netease.nimlib.msg.task.message.SendReceiptTask;
import com.netease.nimlib.msg.task.voice.VoiceRecognitionTask;
import com.netease.nimlib.transfer.file.download.DownloadManager;
import com.netease.nimlib.transfer.file.download.DownloadTask;
import com.netease.nimlib.net.nos.upload.FileTransferCallback;
import com.netease.nimlib.net.nos.upload.FileTransferHub;
import com.netease.nimlib.notification.MessageNotifier;
import com.netease.nimlib.notification.NotificationId;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.MessageReceipt;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.search.model.MsgIndexRecord;
import com.netease.nimlib.sdk.team.model.IMMessageFilter;
import com.netease.nimlib.search.SearchManager;
import com.netease.nimlib.search.SearchTokenizer;
import com.netease.nimlib.search.result.SearchResultBuilder;
import com.netease.nimlib.service.AbortableFutureImpl;
import com.netease.nimlib.service.BaseMsgService;
import com.netease.nimlib.service.EventDispatcher;
import com.netease.nimlib.service.MsgTask;
import com.netease.nimlib.util.AccountHashUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each public operation reads the MsgTask for the current call with getMsgTask. That task must be
 * captured before any callback is handed to another thread, which is why several methods keep it
 * in a final local.
 */
public class MsgServiceImpl extends BaseMsgService implements MsgService {
    @Override
    public InvocationFuture<Void> sendMessage(IMMessage imMessage, boolean resend) {
        // The cast requires the caller to pass the SDK's own IMMessageImpl, because dbId and other
        // internal fields are written directly further down.
        IMMessageImpl msg = (IMMessageImpl) imMessage;
        MsgTask msgTask = getMsgTask();
        // check params
        if (TextUtils.isEmpty(msg.getSessionId())) {
            Logger.error("core", "no message receiver");
            throw new IllegalArgumentException("Receiver cannot be null");
        }
        // save local
        boolean exists = resend;
        if (resend) {
            long old = MessageDao.queryDbIdByUuid(msg.getUuid());
            msg.dbId = old;
            exists = old > 0;
        }
        // -1 is passed on to the uploader when account hashing is off in the client config;
        // otherwise the hash of the sender account is passed.
        long fromHash = -1;
        if (NimClient.getConfig().needAccountHash) {
            fromHash = AccountHashUtil.hash(msg.getFromAccount());
        }
        // The row is always written with fail status before any sending starts. Readers see it as
        // sending only while updateTransferStatus finds its uuid marked sending in the registry.
        if (exists) {
            MessageDao.updateMessage(msg, MsgStatusEnum.fail);
        } else {
            ContentValues values = MessageDao.toContentValues(msg);
            values.put("status", MsgStatusEnum.fail.getValue());
            // The insert result becomes the message's dbId, which later queries such as
            // queryMessageListEx use to locate the row.
            msg.dbId = DatabaseManager.getInstance().getDatabase().insert("msghistory", null, values);
            MessageDao.onMessageInserted(msg);
        }
        // sending event
        RecentContactImpl recent = MessageConverter.buildSendingRecent(msg);
        MessageAttachmentRegistry.getInstance().markSending(msg.getUuid());
        recent.setMsgStatus(MsgStatusEnum.sending);
        EventDispatcher.notifyRecentContactUpdate(recent);

        // attachment uploading
        boolean upload = false;
        MsgAttachment attachment = msg.getAttachment();
        // An upload is needed only for a file attachment without a URL. A file that already has a
        // URL, or a message without a file attachment, is sent directly below.
        if (attachment != null && attachment instanceof FileAttachment) {
            FileAttachment file = (FileAttachment) attachment;
            if (TextUtils.isEmpty(file.getUrl())) {
                MsgTypeEnum type = msg.getMsgType();
                // Only image, audio and video attachments are rejected for a zero size; other file
                // types with size 0 are still uploaded.
                if ((type == MsgTypeEnum.image || type == MsgTypeEnum.audio || type == MsgTypeEnum.video)
                        && file.getSize() == 0) {
                    Logger.error("core", "the size of file attachment is 0");
                    throw new IllegalArgumentException("the size of file attachment is 0");
                }
                msg.setAttachStatus(AttachStatusEnum.transferring);
                if (TextUtils.isEmpty(file.getExtension())) {
                    // set extension
                    file.setExtension(AttachmentUploader.guessExtension(file));
                }
                // prepare MD5
                if (!resend || TextUtils.isEmpty(file.getMd5())) {
                    AttachmentUploader.prepare(msg);
                }
                upload = true;
                // The attachment is read again from the message after prepare, rather than reusing
                // the earlier local, so the upload uses whatever attachment the message holds at
                // this point.
                FileAttachment uploadFile = (FileAttachment) msg.getAttachment();
                // The upload runs asynchronously. UploadCallback receives the message, fromHash,
                // the resend flag and the task, so it can continue the send and report the final
                // result once the file is stored.
                FileTransferHub.Holder.getInstance().upload(uploadFile.getPath(),
                        uploadFile.getMd5(), null, msgTask, new UploadCallback(msg, uploadFile, fromHash, resend, msgTask));
            }
        }
        // nothing to upload, send directly
        if (!upload) {
            AttachmentUploader.sendMessage(msg, fromHash, resend, msgTask);
        }
        return null;
    }

    @Override
    public InvocationFuture<Void> saveMessageToLocal(IMMessage imMessage, boolean sendEvent) {
        // The message is stored as given, and the recent contact is rebuilt from it
        // unconditionally. This differs from saveMessageToLocalEx, which checks the existing
        // recent's time first.
        MessageDao.saveMessage((IMMessageImpl) imMessage);
        EventDispatcher.notifyRecentContactUpdate(MessageConverter.buildLocalRecent((IMMessageImpl) imMessage));
        // The call succeeds as soon as the local write is done. The receive event is only a
        // notification to listeners and does not affect the result code.
        getMsgTask().setCode(200).execute();
        if (sendEvent) {
            ArrayList<IMMessageImpl> list = new ArrayList<IMMessageImpl>(1);
            list.add((IMMessageImpl) imMessage);
            EventDispatcher.notifyReceiveMessages(list);
        }
        return null;
    }

    @Override
    public InvocationFuture<Void> saveMessageToLocalEx(IMMessage imMessage, boolean sendEvent, long time) {
        // A null message returns at once without executing the task, so no result is delivered for
        // this call.
        if (imMessage == null) {
            return null;
        }
        IMMessageImpl msg = (IMMessageImpl) imMessage;
        // A negative time keeps the message's own timestamp; zero or a positive value replaces it
        // before saving.
        if (time >= 0) {
            msg.time = time;
        }
        MessageDao.saveMessage(msg);
        RecentContactImpl recent = MessageDao.findRecent(imMessage.getSessionId(), imMessage.getSessionType());
        RecentContactImpl contact = MessageConverter.buildLocalRecent(msg);
        // The recent contact is replaced only if no recent exists, or the existing one is not
        // newer than the given time. For example, an existing recent at 5000 with time 4000 stores
        // the message but leaves the recent unchanged.
        if (recent == null) {
            EventDispatcher.notifyRecentContactUpdate(contact);
        } else {
            // update recent contact
            if (recent.getTime() <= time) {
                contact.time = time;
                EventDispatcher.notifyRecentContactUpdate(contact);
            }
        }
        getMsgTask().setCode(200).execute();
        if (sendEvent) {
            ArrayList<IMMessageImpl> list = new ArrayList<>(1);
            list.add(msg);
            EventDispatcher.notifyReceiveMessages(list);
        }
        return null;
    }

    @Override
    public AbortableFuture downloadAttachment(IMMessage imMessage, boolean thumb) {
        // A null task from the downloader yields a null future, so callers get no handle to abort.
        final DownloadTask task = AttachmentDownloader.download((IMMessageImpl) imMessage, thumb, getMsgTask(), new AttachmentDownloader.Options());
        if (task == null) {
            return null;
        }
        return new AbortableFutureImpl<DownloadTask>(task) {
            @Override
            public boolean abort() {
                DownloadManager.getInstance().remove(task);
                return false;
            }
        };
    }

    @Override
    public List<IMMessage> queryMessageListByUuidBlock(List<String> uuids) {
        // This is the blocking form: it returns the list directly instead of delivering it through
        // the task. Its send and transfer states are still corrected the same way.
        List<IMMessage> msgs = MessageDao.findByUuids(uuids);
        updateTransferStatus(msgs);
        return msgs;
    }

    @Override
    public InvocationFuture<List<IMMessage>> queryMessageListByUuid(List<String> uuids) {
        return dispatchMessageList(MessageDao.findByUuids(uuids));
    }

    @Override
    public InvocationFuture<List<IMMessage>> queryMessageListByType(MsgTypeEnum msgType, IMMessage anchor, int limit) {
        String id = anchor.getSessionId();
        int type = anchor.getSessionType().getValue();

        StringBuilder builder = new StringBuilder();
        // The column list is the same in each history query in this class, so that
        // MessageDao.querySql can map every result row the same way.
        builder.append("SELECT messageid,uuid,serverid,time,content,msgtype,sessiontype,fromid,id,direct,status,status2,attach,remoteext,localext,push,payload,config,pushoption,fromclient,antispamoption").append(" ");
        builder.append("FROM msghistory").append(" ");
        builder.append("where id=").append("'").append(SqlEscaper.escape(id)).append("'").append(" ");
        builder.append("and sessiontype=").append("'").append(type).append("'");

        // An anchor time of 0 or less drops the time bound, so the search covers the whole
        // session. Otherwise only messages strictly older than the anchor are returned.
        if (anchor.getTime() > 0) {
            builder.append(" and time<").append("'").append(anchor.getTime()).append("'");
        }
        builder.append(" and msgtype=").append("'").append(msgType.getValue()).append("' ");

        // Results come newest first, so the first page holds the latest messages of that type
        // before the anchor.
        builder.append("ORDER BY time desc").append(" ");
        builder.append("limit ").append(limit);

        ArrayList<IMMessage> msgList = MessageDao.querySql(builder.toString());
        return dispatchMessageList(msgList);
    }

    @Override
    public InvocationFuture queryMessageList(String sessionId, SessionTypeEnum sessionType, long time, int limit) {
        ArrayList<IMMessage> list = MessageDao.queryHistory(sessionId, sessionType.getValue(), time, limit);
        return dispatchMessageList(list);
    }

    @Override
    public InvocationFuture<List<IMMessage>> queryMessageListEx(IMMessage msg, QueryDirectionEnum direction, int limit, boolean reverse) {
        IMMessageImpl anchor = (IMMessageImpl) msg;
        String id = anchor.getSessionId();
        int type = anchor.getSessionType().getValue();
        // A stored anchor, one with a dbId, is itself matched by the time bound. The query then
        // fetches one extra row so the anchor can be stripped out and limit rows remain.
        boolean include = anchor.dbId > 0;

        StringBuilder builder = new StringBuilder();
        builder.append("SELECT messageid,uuid,serverid,time,content,msgtype,sessiontype,fromid,id,direct,status,status2,attach,remoteext,localext,push,payload,config,pushoption,fromclient,antispamoption").append(" ");
        builder.append("FROM msghistory").append(" ");
        builder.append("where id=").append("'").append(SqlEscaper.escape(id)).append("'").append(" ");
        builder.append("and sessiontype=").append("'").append(type).append("'");

        boolean desc = false;
        // QUERY_NEW always applies time>=anchor time, even when the time is 0. QUERY_OLD applies
        // time<=anchor time only when the time is positive.
        if (direction == QueryDirectionEnum.QUERY_NEW) {
            builder.append(" and time>=").append(anchor.getTime());
        } else {
            desc = true;
            if (anchor.getTime() > 0) {
                builder.append(" and time<=").append(anchor.getTime());
            }
        }
        builder.append(" ORDER BY time ").append(desc ? "DESC" : "ASC");
        builder.append(" limit ").append(include ? limit + 1 : limit);

        ArrayList<IMMessage> msgList = MessageDao.querySql(builder.toString());

        // The loop counts rows up to and including the anchor, and that many leading rows are
        // removed. With limit 20 and the anchor first (offset 1), only the anchor is dropped and
        // 20 rows remain.
        if (include) {
            int offset = 0;
            for (IMMessage m : msgList) {
                offset++;
                if (((IMMessageImpl) m).dbId == anchor.dbId) {
                    break;
                }
            }
            for (int i = 0; i <= offset - 1; i++) {
                msgList.remove(0);
            }
            // If other rows with the same time came before the anchor, the query is run again with
            // offset. For example, with the anchor third, offset is 3, the limit 21 is replaced by
            // "20 offset 3", and a fresh page that skips the anchor and both earlier rows is read.
            if (offset > 1) {
                // lastIndexOf(" ") points at the space before the limit number, so only that
                // number is cut and "limit " stays in place for the new text.
                builder.delete(builder.lastIndexOf(" ") + 1, builder.length());
                builder.append(limit).append(" offset ").append(offset);
                msgList = MessageDao.querySql(builder.toString());
            }
        }
        // QUERY_OLD yields DESC rows and QUERY_NEW yields ASC rows. With reverse false the list is
        // flipped only when it is ascending, and with reverse true only when it is descending. As
        // a result, reverse false always returns newest first and reverse true always returns
        // oldest first.
        if (desc == reverse) {
            Collections.reverse(msgList);
        }
        return dispatchMessageList(msgList);
    }

    @Override
    public InvocationFuture<List<IMMessage>> pullMessageHistory(IMMessage anchor, int limit, boolean syncFromServer) {
        // Pulling older history with toTime 0 leaves the lower bound of the range open, back to
        // the start of the session.
        return pullMessageHistoryEx(anchor, 0, limit, QueryDirectionEnum.QUERY_OLD, syncFromServer);
    }

    @Override
    public InvocationFuture<List<IMMessage>> pullMessageHistoryEx(IMMessage anchor, long toTime, int limit, QueryDirectionEnum direction, boolean syncFromServer) {
        if (anchor == null || !(anchor instanceof IMMessageImpl)) {
            return null;
        }
        IMMessageImpl msg = (IMMessageImpl) anchor;
        long startTime;
        long endTime;
        // For QUERY_OLD the range runs from toTime up to the anchor time. For newer history the
        // anchor time is the start and toTime is the end.
        if (direction == QueryDirectionEnum.QUERY_OLD) {
            startTime = toTime;
            endTime = anchor.getTime();
        } else {
            startTime = anchor.getTime();
            endTime = toTime;
        }

        // The server id of the anchor is sent with the time range. The boolean is true for every
        // direction except QUERY_OLD. The PullHistoryTask carries the task and delivers the result
        // when the server replies.
        PullHistoryTask task = new PullHistoryTask(msg.getSessionId(), msg.getSessionType(), startTime, endTime, msg.serverId, limit, direction != QueryDirectionEnum.QUERY_OLD, syncFromServer);
        task.invocation = getMsgTask();
        SessionManager.getInstance().send(task);
        return null;
    }

    @Override
    public InvocationFuture<List<IMMessage>> searchMessageHistory(String keyword, List<String> senders, IMMessage anchor, int limit) {
        String id = anchor.getSessionId();
        int type = anchor.getSessionType().getValue();
        // build sql
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT messageid,uuid,serverid,time,content,msgtype,sessiontype,fromid,id,direct,status,status2,attach,remoteext,localext,push,payload,config,pushoption,fromclient,antispamoption").append(" ");
        builder.append("FROM msghistory").append(" ");
        builder.append("where id=").append("'").append(SqlEscaper.escape(id)).append("'").append(" ");
        builder.append("and sessiontype=").append("'").append(type).append("'");

        if (anchor.getTime() > 0) {
            builder.append(" and time<").append("'").append(anchor.getTime()).append("'");
        }

        // Senders and keyword are ORed inside one parenthesised group, so a row matches if either
        // condition holds, while the session and time bounds still apply to both.
        builder.append(" and (");
        if (senders != null && senders.size() > 0) {
            builder.append("fromid in (");
            for (String sender : senders) {
                builder.append("'").append(SqlEscaper.escape(sender)).append("',");
            }
            // Every sender is written with a trailing comma, and the last comma is then replaced
            // by the closing parenthesis. For example, senders a and b give "fromid in ('a','b')
            // or content like ...".
            builder.replace(builder.length() - 1, builder.length(), ")");
            builder.append(" or");
        }
        builder.append(" content like ").append(SqlEscaper.escapeLike(keyword)); // like匹配
        builder.append(")");

        builder.append(" ORDER BY time desc").append(" ");
        builder.append("limit ").append(limit);

        ArrayList<IMMessage> msgList = MessageDao.querySql(builder.toString());
        return dispatchMessageList(msgList);
    }

    @Override
    public InvocationFuture<List<IMMessage>> searchAllMessageHistory(String keyword, List<String> senders, long time, int limit) {
        //build sql
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT messageid,uuid,serverid,time,content,msgtype,sessiontype,fromid,id,direct,status,status2,attach,remoteext,localext,push,payload,config,pushoption,fromclient,antispamoption").append(" ");
        builder.append("FROM msghistory").append(" ");
        // "1=1" lets every optional condition that follows begin with "and", whether or not a time
        // bound is added.
        builder.append("where 1=1");

        if (time > 0) {
            builder.append(" and time<").append("'").append(time).append("'");
        }

        builder.append(" and (");
        if (senders != null && senders.size() > 0) {
            builder.append("fromid in (");
            for (String sender : senders) {
                builder.append("'").append(SqlEscaper.escape(sender)).append("',");
            }
            builder.replace(builder.length() - 1, builder.length(), ")");
            builder.append(" or");
        }
        builder.append(" content like ").append(SqlEscaper.escapeLike(keyword)); // like匹配
        builder.append(")");

        builder.append(" ORDER BY time desc").append(" ");
        builder.append("limit ").append(limit);

        ArrayList<IMMessage> msgList = MessageDao.querySql(builder.toString());
        return dispatchMessageList(msgList);
    }

    @Override
    public InvocationFuture<List<MsgIndexRecord>> searchAllSession(String keyword, int limit) {
        // The asynchronous form runs the blocking search on the calling thread and then delivers
        // its result, which is null for an empty keyword, through the task.
        List<MsgIndexRecord> result = searchAllSessionBlock(keyword, limit);
        getMsgTask().setResult(result).execute();
        return null;
    }

    @Override
    public List<MsgIndexRecord> searchAllSessionBlock(String keyword, int limit) {
        if (TextUtils.isEmpty(keyword)) {
            return null;
        }
        ArrayList<MsgIndexRecord> records = null;
        // Each token adds an AND-ed content filter, so a message must contain all tokens to match.
        String[] tokens = SearchTokenizer.tokenize(keyword);
        if (tokens != null && tokens.length > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("select msgtype,messageid,sessiontype,id,time,content,count(*) from msghistory where content like ").append(SqlEscaper.escapeLike(tokens[0]));
            if (tokens.length > 1) {
                for (int i = 1; i < tokens.length; i++) {
                    builder.append(" and content like ").append(SqlEscaper.escapeLike(tokens[i]));
                }
            }
            // Grouping by id yields one record per session, with count(*) as the number of
            // matching messages in it. The limit caps the number of sessions returned.
            builder.append(" group by id having max(time) order by time desc limit ").append(limit);
            records = SearchTokenizer.queryIndex(builder.toString());
        }
        // When tokenizing gives no tokens, records stays null and the result builder gets null
        // records.
        return SearchResultBuilder.build(records, keyword);
    }

    @Override
    public InvocationFuture<List<MsgIndexRecord>> searchSession(String keyword, SessionTypeEnum sessionType, String targetId) {
        List<MsgIndexRecord> result = searchSessionBlock(keyword, sessionType, targetId);
        getMsgTask().setResult(result).execute();
        return null;
    }

    @Override
    public List<MsgIndexRecord> searchSessionBlock(String keyword, SessionTypeEnum sessionType, String targetId) {
        if (TextUtils.isEmpty(keyword)) {
            return null;
        }
        ArrayList<MsgIndexRecord> records = null;
        String[] tokens = SearchTokenizer.tokenize(keyword);
        if (tokens != null && tokens.length > 0) {
            StringBuilder builder = new StringBuilder();
            // The constant 1 takes the place of the count column used by searchAllSessionBlock, so
            // that queryIndex can read both result shapes the same way.
            builder.append("select msgtype,messageid,sessiontype,id,time,content,1 from msghistory where id=").append("'").append(SqlEscaper.escape(targetId)).append("'").append(" ");
            builder.append("and sessiontype=").append("'").append(sessionType.getValue()).append("'").append(" ");
            builder.append("and content like ").append(SqlEscaper.escapeLike(tokens[0]));
            if (tokens.length > 1) {
                for (int i = 1; i < tokens.length; i++) {
                    builder.append(" and content like ").append(SqlEscaper.escapeLike(tokens[i]));
                }
            }
            // In SQLite a negative limit means no limit, so every matching message of the session
            // is returned, newest first.
            builder.append(" order by time desc limit -1");
            records = SearchTokenizer.queryIndex(builder.toString());
        }
        return SearchResultBuilder.build(records, keyword);
    }

    @Override
    public InvocationFuture queryRecentContacts() {
        MsgTask msgTask = getMsgTask();
        List<RecentContact> recents = MessageDao.findAllRecent();
        // Each stored recent contact is refreshed in place before being delivered. The
        // asynchronous and blocking forms therefore return the same data.
        updateRecentContacts(recents);
        msgTask.setResult(recents).execute();
        return null;
    }

    @Override
    public List<RecentContact> queryRecentContactsBlock() {
        List<RecentContact> recents = MessageDao.findAllRecent();
        updateRecentContacts(recents);
        return recents;
    }

    @Override
    public void updateRecent(RecentContact recent) {
        String ext = SqlEscaper.escape(MessageConverter.serializeExtension(recent.getExtension()));
        // Only the tag and extension columns change, and the row is found by its recent message
        // id, not by session. A recent without a message id matches no row.
        String sql = "UPDATE lstmsg set " + "tag=" + "'" + SqlEscaper.escape(String.valueOf(recent.getTag())) + "'" + "," + "extension=" + "'" + ext + "'"
                + " " + "where messageId=" + "'" + SqlEscaper.escape(recent.getRecentMessageId()) + "'";
        DatabaseManager.getInstance().getDatabase().execSQL(sql);
    }

    @Override
    public void deleteChattingHistory(IMMessage msg) {
        // The recent contact is handed to MessageConverter.removeRecent after the stored row is
        // deleted.
        MessageDao.deleteMessage((IMMessageImpl) msg);
        MessageConverter.removeRecent(msg);
    }

    @Override
    public void clearChattingHistory(String sessionId, SessionTypeEnum sessionType) {
        // The lstmsg row of the session is not touched here. Instead, a cleared recent built from
        // the existing one is announced below.
        String sql = "DELETE FROM msghistory where (id=" + "'" + SqlEscaper.escape(sessionId) + "'" + " and sessiontype=" + "'" + sessionType.getValue() + "'" + ")";
        DatabaseManager.getInstance().getDatabase().execSQL(sql);
        // remove index
        SearchManager searchManager = SearchManager.Holder.INSTANCE;
        // The search index is updated only while search is enabled; otherwise there is no index to
        // keep in sync.
        if (searchManager.isEnabled()) {
            searchManager.indexer.removeSession(sessionType, sessionId);
        }
        RecentContactImpl recent = MessageDao.findRecent(sessionId, sessionType);
        if (recent != null) {
            RecentContactImpl cleared = MessageConverter.buildClearedRecent(sessionId, sessionType, recent);
            EventDispatcher.notifyRecentContactUpdate(cleared);
        }
    }

    @Override
    public void clearMsgDatabase(boolean clearRecentContacts) {
        if (clearRecentContacts) {
            // Recent contacts are read before lstmsg is emptied below, because the server clear
            // request is built from them. Reversing this order would send an empty request.
            List<RecentContact> recentContactList = MessageDao.findAllRecent();
            if (recentContactList.size() != 0) {
                ClearSessionTask clearTask = new ClearSessionTask();
                for (RecentContact contact : recentContactList) {
                    clearTask.add(contact.getContactId(), contact.getSessionType());
                }
                // The server request carries no task, so its outcome is not reported to the
                // caller. The local deletion proceeds regardless.
                SessionManager.getInstance().send(clearTask, RequestPriority.NORMAL);
            }
        }
        String sqlMsg = "DELETE FROM msghistory";
        DatabaseManager.getInstance().getDatabase().execSQL(sqlMsg);
        // remove index
        SearchManager searchManager = SearchManager.Holder.INSTANCE;
        if (searchManager.isEnabled()) {
            searchManager.indexer.clear();
        }
        if (clearRecentContacts) {
            String sql = "DELETE FROM lstmsg";
            DatabaseManager.getInstance().getDatabase().execSQL(sql);
        }
        if (clearRecentContacts) {
            // Null stands for every recent contact, since the whole lstmsg table was just emptied.
            EventDispatcher.notifyRecentContactDeleted(null);
        }
    }

    @Override
    public void deleteRecentContact(RecentContact recent) {
        // This form removes the local row and asks the server to clear the session, but unlike
        // deleteRecentContact2 it emits no delete event.
        deleteLocalRecentContact(recent.getContactId(), recent.getSessionType());
    }

    @Override
    public void deleteRecentContact2(String account, SessionTypeEnum sessionType) {
        // For a Team session a non-empty account must be all digits, for example "12345". An empty
        // or null account skips this check.
        if (!TextUtils.isEmpty(account) && sessionType == SessionTypeEnum.Team && !account.matches("[0-9]+")) {
            throw new IllegalArgumentException("Invalid param");
        }
        deleteLocalRecentContact(account, sessionType);
        // 通知cache删除
        RecentContactImpl removed = new RecentContactImpl();
        removed.contactId = account;
        removed.sessionType = sessionType;
        EventDispatcher.notifyRecentContactDeleted(removed);
    }

    @Override
    public InvocationFuture<Void> deleteRoamingRecentContact(String account, SessionTypeEnum sessionType) {
        if (!TextUtils.isEmpty(account) && sessionType == SessionTypeEnum.Team && !account.matches("[0-9]+")) {
            throw new IllegalArgumentException("Invalid param");
        }
        ClearSessionTask clearSessionTask = new ClearSessionTask();
        clearSessionTask.invocation = getMsgTask();
        clearSessionTask.add(account, sessionType);
        SessionManager.getInstance().send(clearSessionTask, RequestPriority.NORMAL);
        return null;
    }

    @Override
    public AbortableFuture<String> transVoiceToText(String voiceUrl, String filePath, long durationMills) {
        if (filePath == null || !(new File(filePath).exists())) {
            throw new IllegalArgumentException("Invalid audio path.");
        }

        // 16000 is used for any file not detected as AAC; for AAC files the rate is read from the
        // file.
        int sampleRate = 16000;
        if (AudioFileUtil.isAacFile(filePath)) {
            sampleRate = AacUtil.GetSampleRate(filePath);
        }
        final int finalSampleRate = sampleRate;

        final MsgTask msgTask = getMsgTask();
        // Without voiceUrl the file is uploaded and the returned URL is sent; otherwise voiceUrl
        // is sent as it is in the same field.
        if (TextUtils.isEmpty(voiceUrl)) {
            String md5 = Md5Util.getFileMd5(filePath);
            FileTransferHub.Holder.getInstance().upload(filePath, md5, null, msgTask, new FileTransferCallback() {
                @Override
                public void onProgress(long current, long total) {
                }

                @Override
                public void onSuccess(String url) {
                    requestVoiceToText(url, durationMills, finalSampleRate, msgTask);
                }

                @Override
                public void onFailure(int errorCode) {
                    // An upload failure ends the call with that error code, and no recognition
                    // request is sent.
                    msgTask.setCode(errorCode).execute();
                }

                @Override
                public void onFailure() {
                    // A failure without a code is reported as 400.
                    onFailure(400);
                }
            });
        } else {
            requestVoiceToText(voiceUrl, durationMills, sampleRate, msgTask);
        }

        return null;
    }

    /**
     * The request body holds the format string, the sample rate as text, the audio URL and the
     * duration. VoiceRecognitionTask delivers the recognised text or an error through the task.
     */
    private static void requestVoiceToText(String voiceUrl, long durationMills, int sampleRate, MsgTask msgTask) {
        VoiceRecognitionTask task = new VoiceRecognitionTask();

        ProtoMessageBuilder builder = new ProtoMessageBuilder();
        builder.put(0, "AAC");
        builder.put(1, String.valueOf(sampleRate));
        builder.put(2, voiceUrl);
        builder.put(3, durationMills);
        task.body = builder;
        task.invocation = msgTask;

        SessionManager.getInstance().send(task);
    }

    @Override
    public void setChattingAccount(String account, SessionTypeEnum sessionType) {
        // "all" is stored as the active session as it is, and every message notification is
        // cancelled. No unread count is cleared in this case.
        if ("all".equals(account)) {
            AppState.setActiveSession(account);
            // remove notify
            for (NotificationId id : NotificationId.allValues) {
                MessageNotifier.cancel(id);
            }
        } else {
            // A null account becomes the empty string, so the session key can still be built.
            // clearUnreadCount then does nothing for it.
            if (account == null) {
                account = "";
            }
            AppState.setActiveSession(MessageConverter.buildSessionKey(account, sessionType.getValue()));
            clearUnreadCount(account, sessionType);
        }
    }

    @Override
    public int getTotalUnreadCount() {
        String sql = "SELECT sum(unreadnum) FROM lstmsg";
        Cursor cursor = DatabaseManager.getInstance().getDatabase().query(sql);
        // The count stays 0 when the query gives no cursor or no row.
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return count;
    }

    @Override
    public void clearUnreadCount(String account, SessionTypeEnum sessionType) {
        // With an empty account nothing happens, not even the notification cancel.
        if (!TextUtils.isEmpty(account)) {
            // reset the unread count in DB
            RecentContactImpl recent = MessageDao.findRecent(account, sessionType);
            // The database write and the update event happen only when unread messages exist. The
            // message notification is cancelled in either case.
            if (recent != null && recent.getUnreadCount() > 0) {
                int type = sessionType.getValue();
                String sql = "update lstmsg set unreadnum = 0 where uid=" + "'" + SqlEscaper.escape(account) + "'"
                        + " and sessiontype=" + "'" + type + "'";
                DatabaseManager.getInstance().getDatabase().execSQL(sql);
                recent.unreadCount = 0;
                MessageConverter.refreshRecent(recent);
                EventDispatcher.notifyRecentContactUpdate(recent);
            }
            MessageNotifier.cancel(NotificationId.MESSAGE);
        }
    }

    @Override
    public InvocationFuture<Void> sendMessageReceipt(String sessionId, IMMessage msg) {
        MsgTask msgTask = getMsgTask();
        // Receipts apply only to incoming P2P messages. Any other message fails the call through
        // the task with an IllegalArgumentException.
        if (msg == null || msg.getSessionType() != SessionTypeEnum.P2P || msg.getDirect() != MsgDirectionEnum.In) {
            msgTask.setException(new IllegalArgumentException("input message is illegal")).execute();
            return null;
        }
        long time = msg.getTime();
        boolean unread = false;
        String uuid = msg.getUuid();
        // A message with time 0 never sends a receipt. Otherwise updateReceipt decides, and only a
        // true result causes the server request.
        if (time > 0L) {
            if (ReceiptHandler.instance.updateReceipt(new MessageReceipt(sessionId, time))) {
                unread = true;
            }
        }
        if (unread) {
            // 发送给服务器
            SendReceiptTask task = new SendReceiptTask(sessionId, uuid, time);
            task.invocation = msgTask;
            SessionManager.getInstance().send(task, RequestPriority.NORMAL);
        } else {
            // When no request is sent, the call still completes successfully with a null result.
            msgTask.setResult(null).execute();
        }
        return null;
    }

    @Override
    public void updateIMMessageStatus(IMMessage imMessage) {
        IMMessageImpl msg = (IMMessageImpl) imMessage;
        boolean update = false;
        StringBuilder builder = new StringBuilder();
        // Only the status, attachment status and attachment columns are set, and only those the
        // message holds as non-null. Each assignment ends with a comma that is trimmed later.
        builder.append("UPDATE msghistory set");
        if (msg.getStatus() != null) {
            update = true;
            builder.append(" status=").append("'").append(msg.getStatus().getValue()).append("'").append(",");
        }
        if (msg.getAttachStatus() != null) {
            update = true;
            builder.append(" status2=").append("'").append(msg.getAttachStatus().getValue()).append("'").append(",");
        }
        if (msg.getAttachment() != null) {
            update = true;
            builder.append(" attach=").append("'").append(SqlEscaper.escape(String.valueOf(msg.getAttachment().toJson(false)))).append("'").append(",");
        }
        // With no non-null field no statement runs. Otherwise the last comma is removed, for
        // example "set status='1', status2='2'," becomes "set status='1', status2='2'" before the
        // where clause is added.
        if (update) {
            builder.deleteCharAt(builder.length() - 1);
            builder.append(" where uuid=").append("'").append(SqlEscaper.escape(msg.getUuid())).append("'");
            DatabaseManager.getInstance().getDatabase().execSQL(builder.toString());
        }
    }

    @Override
    public void updateIMMessage(IMMessage msg) {
        IMMessageImpl impl = (IMMessageImpl) msg;
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE msghistory set");
        // Only the local extension is written, looked up by the message's database id in the
        // messageid column. A message with dbId 0 therefore updates no row unless such a row
        // exists.
        builder.append(" localext=").append("'").append(SqlEscaper.escape(String.valueOf(impl.localExt))).append("'");
        builder.append(" where messageid=").append("'").append(impl.dbId).append("'");
        DatabaseManager.getInstance().getDatabase().execSQL(builder.toString());
    }

    @Override
    public void registerCustomAttachmentParser(MsgAttachmentParser parser) {
        // The parser is registered under the custom message type value, so it applies to
        // custom-type attachments.
        MessageAttachmentRegistry.getInstance().parsers.register(MsgTypeEnum.custom.getValue(), parser);
    }

    @Override
    public InvocationFuture<Void> sendCustomNotification(CustomNotification notification) {
        if (TextUtils.isEmpty(notification.getSessionId()) || notification.getSessionType() == null) {
            throw new IllegalArgumentException("illegal receiver");
        }
        final MsgTask msgTask = getMsgTask();
        ProtoMessageBuilder builder = new ProtoMessageBuilder();
        // The tag numbers are the protocol field keys that CustomNotificationTask sends. A session
        // type other than P2P or Team leaves field 1 unset.
        builder.put(2, notification.getSessionId());
        if (notification.getSessionType() == SessionTypeEnum.P2P) {
            builder.put(1, 100);// 点对点
        } else if (notification.getSessionType() == SessionTypeEnum.Team) {
            builder.put(1, 101);// 群聊
        }
        builder.put(5, notification.getContent());

        // Field 7 is set only when the notification is not limited to online users, and is left
        // out otherwise.
        if (!notification.isSendToOnlineUserOnly()) {
            builder.put(7, 1);
        }
        // apnsText
        if (!TextUtils.isEmpty(notification.getApnsText())) {
            builder.put(8, notification.getApnsText());
        }
        // payload
        String payload = MessageConverter.serializeExtension(notification.getPushPayload());
        if (!TextUtils.isEmpty(payload)) {
            builder.put(9, payload);
        }
        // config
        if (notification.getConfig() != null) {
            // Each config field is written only when it differs from the case the builder leaves
            // unset: push off, nickname on, unread count off.
            if (!notification.getConfig().enablePush) {
                builder.put(107, 0);
            }
            if (notification.getConfig().enablePushNick) {
                builder.put(110, 1);
            }
            if (!notification.getConfig().enableUnreadCount) {
                builder.put(109, 0);
            }
        }
        if (notification.getNIMAntiSpamOption() != null) {
            builder.put(12, notification.getNIMAntiSpamOption().enable ? 1 : 0);
            builder.put(13, notification.getNIMAntiSpamOption().content);
        }

        CustomNotificationTask task = new CustomNotificationTask();
        task.body = builder;
        // A timeout or a send while logged out fails the task through it.
        task.invocation = msgTask;
        // HIGH priority places the request ahead of normal traffic. The response only forwards the
        // server's response code to the caller, with no result value.
        RequestTask request = new RequestTask(task, RequestPriority.HIGH) {
            @Override
            public final void onResponse(ResponseData responseData) {
                msgTask.setCode(responseData.getResponseCode()).execute();
            }
        };
        SessionManager.getInstance().send(request);
        return null;
    }

    /**
     * Transfer states are corrected before the list is delivered, so callers never see a message
     * as failed while its send is still in progress.
     */
    private static InvocationFuture<List<IMMessage>> dispatchMessageList(List<IMMessage> msgs) {
        MsgTask msgTask = getMsgTask();
        updateTransferStatus(msgs);
        msgTask.setResult(msgs).execute();
        return null;
    }

    /**
     * Stored rows for messages being sent hold fail status. The registry's sending mark turns them
     * back into sending. Rows that are not failed but whose uuid is in transferringUuids are shown
     * with a transferring attachment.
     */
    private static void updateTransferStatus(List<IMMessage> msgs) {
        for (IMMessage msg : msgs) {
            if (msg.getStatus() == MsgStatusEnum.fail) {
                if (MessageAttachmentRegistry.getInstance().isSending(msg.getUuid())) {
                    msg.setStatus(MsgStatusEnum.sending);
                }
            } else if (MessageAttachmentRegistry.getInstance().transferringUuids.contains(msg.getUuid())) {
                msg.setAttachStatus(AttachStatusEnum.transferring);
            }
        }
    }

    private static void updateRecentContacts(List<RecentContact> recents) {
        for (RecentContact r : recents) {
            RecentContactImpl recent = (RecentContactImpl) r;
            // Each entry is cast to RecentContactImpl, so the list must come from MessageDao and
            // not hold other RecentContact types.
            MessageConverter.refreshRecent(recent);
        }
    }

    private static void deleteLocalRecentContact(String contactId, SessionTypeEnum sessionType) {
        // The row is matched on both uid and session type, so a P2P contact and a team with the
        // same id are deleted separately.
        String sql = "DELETE FROM lstmsg" + " " + "where uid = " + "'" + SqlEscaper.escape(contactId) + "'"
                + " and sessiontype" + "=" + "'" + sessionType.getValue() + "'";
        DatabaseManager.getInstance().getDatabase().execSQL(sql);
        // 通知服务器删除
        ClearSessionTask clearSessionTask = new ClearSessionTask();
        clearSessionTask.add(contactId, sessionType);
        SessionManager.getInstance().send(clearSessionTask, RequestPriority.NORMAL);
    }

    @Override
    public void registerIMMessageFilter(IMMessageFilter messageFilter) {
        MessageConverter.registerFilter(messageFilter);
    }

    @Override
    public InvocationFuture<Void> revokeMessage(IMMessage msg) {
        MsgTask msgTask = getMsgTask();
        IMMessageImpl message = (IMMessageImpl) msg;
        // 这几种消息不能被撤回
        if (message == null || message.serverId == 0 || !message.getFromAccount().equals(NimClient.getAccount()) || message.getSessionId().equals(NimClient.getAccount())) {
            msgTask.setCode(414).execute();
            return null;
        }
        // RevokeMessageTask delivers the server's answer through the task, so this method only
        // builds and sends it.
        RevokeMessageTask task = new RevokeMessageTask(message);
        task.invocation = msgTask;
        SessionManager.getInstance().send(task);
        return null;
    }
}
