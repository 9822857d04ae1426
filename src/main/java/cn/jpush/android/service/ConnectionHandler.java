/*
 * Runs the packet send pipeline of a ConnectionThread on that thread's looper, choosing by
 * message.what: 7401 takes a new task, 7402 applies a server reply, 7403 ends a task whose own
 * deadline passed, 7404 resends or finishes a task still unanswered after a write, and 7405 drains
 * the pending queue. All state lives on the ConnectionThread (sentTasks, pendingQueue,
 * activeQueue, active, workHandler), and the cases run one at a time on that thread. Each tracked
 * write arms a 7404 that keeps resending until a 7402 reply takes the task out, and tasks with a
 * long timeout also arm a 7403 that finishes them.
 */
package cn.jpush.android.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jpush.android.helpers.PushHelper;
import cn.jpush.android.util.Logger;
import cn.jpush.protocol.packet.model.ImPacket;
import cn.jpush.protocol.packet.model.Packet;
import cn.jpush.protocol.packet.model.ReplyPacket;

import java.lang.ref.WeakReference;

final class ConnectionHandler extends Handler {
    /**
     * Weak, so this handler does not keep the thread reachable; once it is collected,
     * handleMessage drops every message at the null check below.
     */
    private WeakReference<ConnectionThread> connectionRef;

    /**
     * Built by ConnectionThread with its own looper, so no two cases of the switch below ever run
     * at the same time.
     */
    public ConnectionHandler(Looper looper, ConnectionThread connectionThread) {
        super(looper);
        connectionRef = new WeakReference<ConnectionThread>(connectionThread);
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        new StringBuilder(strings[3]).append(Thread.currentThread().getId());
        Logger.v();
        final ConnectionThread connectionThread = connectionRef.get();

        if (connectionThread == null) {
            Logger.d();
            return;
        }

        switch (message.what) {

            // Posted by submitPacket with the packet in obj and its timeout in milliseconds in
            // arg1.
            case 7401: {
                if (message.obj == null) {
                    Logger.w(strings[1],
                            strings[4]);
                    return;
                }

                Packet packet = (Packet) message.obj;
                int timeout = message.arg1;
                Logger.d(ConnectionThread.strings[5],
                        ConnectionThread.strings[13]
                                + ConnectionState.connection.get()
                                + ConnectionThread.strings[15]
                                + timeout
                                + ConnectionThread.strings[14]
                                + Thread.currentThread().getId());
                packet.toString();
                Logger.v();
                final Long sessionId = packet.getHeader().getSessionId();
                // An IM packet (type 100) whose message type PushHelper reports as inbox-cached is
                // not put in sentTasks, and sendPacket also skips the reply wait for it, so it is
                // written once and not tracked.
                boolean pushInboxCached = packet.getType() == 100
                        && PushHelper.isInboxCached(((ImPacket) packet).getContent().getMsgType());

                ConnectionTask task = new ConnectionTask(packet, timeout);
                if (!pushInboxCached) {
                    connectionThread.sentTasks.put(sessionId, task);
                }

                // Only timeouts over 10000 ms arm a deadline: timeout 15000 posts a 7403 that
                // fires 15000 ms later, while timeout 5000 posts none and the task relies on the
                // 9800 ms resend cycle alone. For an untracked inbox-cached packet, that 7403
                // later finds no sentTasks entry and only logs.
                if (timeout > 10000) {
                    Logger.v();
                    Long connSessionId = task.packet.getHeader().getSessionId();
                    Message timeoutMessage = Message.obtain(connectionThread.workHandler, 7403,
                            connSessionId);
                    connectionThread.workHandler.sendMessageDelayed(timeoutMessage, task.timeout);
                }

                // While a connection attempt is running or the thread is stopped, the task waits
                // at the tail of pendingQueue until a 7405 drains it; otherwise it is marked sent
                // and written right away.
                if (ConnectionState.connecting.get() || !connectionThread.active) {
                    Logger.i();
                    connectionThread.pendingQueue
                            .offerLast(task);
                } else {
                    task.markSent();
                    connectionThread.sendPacket(task);
                }
                break;
            }
            case 7402: {
                Bundle replyBundle = message.getData();
                // Bundle.getLong yields 0 when the key is absent; a mismatch with the current
                // connection is only logged, and the reply is still applied.
                long prevSessionId = replyBundle.getLong(strings[2]);
                final ReplyPacket tcpPacket = (ReplyPacket) message.obj;
                StringBuilder replySB = new StringBuilder(ConnectionThread.strings[21]);
                replySB.append(prevSessionId).append(ConnectionThread.strings[22])
                        .append(tcpPacket.toString());
                Logger.d();

                if (prevSessionId != ConnectionState.connection.get()) {
                    Logger.w();
                }

                Long scheduledSessionId = tcpPacket.getHeader().getSessionId();
                // Takes the task out of activeQueue by the reply's session id so the 7404 case
                // will not resend it; null means no active task had that id.
                ConnectionTask scheduledTask = connectionThread.removeTaskById(scheduledSessionId);

                if (scheduledTask == null) {
                    Logger.w();
                } else {
                    scheduledSessionId = scheduledTask.packet.getHeader().getSessionId();
                    StringBuilder removedSB = new StringBuilder(ConnectionThread.strings[20]).append(scheduledSessionId);
                    Logger.d();
                    // remove corresponding TIMEOUT message
                    connectionThread.workHandler.removeMessages(7404, scheduledSessionId);
                }

                // removeTask drops the sentTasks entry and any copy left in pendingQueue, and asks
                // workHandler to drop the task's 7403 deadline. This path never calls
                // onTaskFinished, so a reply by itself broadcasts no result.
                ConnectionTask sentScheduledTask = connectionThread.sentTasks.get(scheduledSessionId);
                if (sentScheduledTask != null) {
                    connectionThread.removeTask(sentScheduledTask);
                } else {
                    Logger.w();
                }
                break;
            }
            case 7403: { // 任务的超时时间已到
                // Reaching the deadline counts as completion: the task leaves activeQueue, and
                // onTaskFinished removes the rest of its tracking and broadcasts its result. If a
                // reply already removed it, the lookup fails and nothing else happens.
                Long sessionId = (Long) message.obj;
                ConnectionTask finishedTask = connectionThread.sentTasks.get(sessionId);
                if (finishedTask == null) {
                    Logger.w();
                    return;
                }
                connectionThread.removeTaskById(sessionId);
                connectionThread.onTaskFinished(finishedTask);
                break;
            }
            case 7404: { // timeout
                Long sessionId = (Long) message.obj;
                // Posted by sendPacket 9800 ms after each write; a missing sentTasks entry means a
                // reply or a deadline has already settled the task.
                ConnectionTask timeoutTask = connectionThread.sentTasks.get(sessionId);
                if (timeoutTask == null) {
                    Logger.w();
                    return;
                }

                onTimeout: {
                    new StringBuilder(ConnectionThread.strings[18]).append(timeoutTask.toString());
                    Logger.v();

                    final Long taskSessionId = timeoutTask.packet.getHeader().getSessionId();
                    connectionThread.removeTaskById(taskSessionId);
                    // A task with timeout 0 or less is finished after its first unanswered wait
                    // instead of being resent, and break onTimeout also skips the retry alert
                    // below.
                    if (timeoutTask.timeout <= 0) {
                        connectionThread.onTaskFinished(timeoutTask);
                        break onTimeout;
                    }

                    // When stopped, the task goes to the front of pendingQueue, so the next 7405
                    // writes it before newer submissions.
                    if (!connectionThread.active) {
                        Logger.v();
                        connectionThread.pendingQueue
                                .offerFirst(timeoutTask);
                    } else {
                        new StringBuilder(ConnectionThread.strings[19]).append(timeoutTask.toString());
                        Logger.v();
                        timeoutTask.markSent();
                        connectionThread.sendPacket(timeoutTask);
                    }

                    // Once retryCount is 2 or more, each such timeout also posts 1005 to the
                    // owner's replyHandler, delayed by 2000 ms.
                    if (timeoutTask.retryCount >= 2) {
                        connectionThread.replyHandler
                                .sendEmptyMessageDelayed(1005, 2000);
                    }
                }

                break;
            }
            // Posted by startConnection; it drains pendingQueue from front to back without
            // checking active.
            case 7405: {
                new StringBuilder(ConnectionThread.strings[2]).append
                        (connectionThread.pendingQueue.size());
                Logger.d();
                connectionThread.dumpPendingQueue();
                connectionThread.dumpSentTasks();

                ConnectionTask pendingTask;
                while ((pendingTask = connectionThread.pendingQueue.pollFirst())
                        != null) {
                    // 待发的心跳包直接丢弃
                    if (pendingTask.packet.getType() == 2) {
                        // Removing the heartbeat's sentTasks entry as well leaves nothing for a
                        // later 7403 or 7404 to act on.
                        connectionThread.pendingQueue.remove(pendingTask);
                        connectionThread.sentTasks.remove(pendingTask.packet.getHeader().getSessionId());
                    } else {
                        // Every other task is written now; unless it is an inbox-cached IM packet,
                        // sendPacket puts it back in activeQueue and arms its 7404.
                        pendingTask.markSent();
                        connectionThread.sendPacket(pendingTask);
                    }
                }
                break;
            }
            default:
                new StringBuilder(strings[0]).append(message.what);
                Logger.w();
                break;
        }
    }

    // 字符串表，按5位密钥异或解码
    private static final String[] strings;

    static {
        // Fills the table used above for log text and for the bundle key in the 7402 case, one
        // slot per pass of the outer loop. Each pass XORs the chars of source with a key chosen by
        // the char's position modulo 5, interns the result into decoded[index], and step then
        // selects the next slot; step 3 stores the last slot and publishes the table.
        String[] decoded = new String[5];
        String source = "";
        int step = -1;
        int index = 0;
        outer:
        while (true) {
            char[] chars = source.toCharArray();
            int length = chars.length;
            int pos;
            int decoding;
            if (length <= 1) {
                pos = 0;
                decoding = 1;
            } else {
                pos = 0;
                decoding = 0;
            }
            while (true) {
                if (decoding != 0) {
                    int keyIndex = pos;
                    while (true) {
                        char ch = chars[pos];
                        int key;
                        switch (keyIndex % 5) {
                            case 0:
                                key = 41;
                                break;
                            case 1:
                                key = 1;
                                break;
                            case 2:
                                key = 71;
                                break;
                            case 3:
                                key = 67;
                                break;
                            default:
                                key = 70;
                                break;
                        }
                        chars[pos] = (char) (ch ^ key);
                        keyIndex++;
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = keyIndex;
                    decoding = 0;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (step) {
                        case 0:
                            decoded[index] = value;
                            source = "";
                            step = 1;
                            index = 2;
                            continue outer;
                        case 1:
                            decoded[index] = value;
                            source = "";
                            step = 2;
                            index = 3;
                            continue outer;
                        case 2:
                            decoded[index] = value;
                            index = 4;
                            source = "";
                            step = 3;
                            continue outer;
                        case 3:
                            decoded[index] = value;
                            strings = decoded;
                            break outer;
                        default:
                            decoded[index] = value;
                            source = "";
                            step = 0;
                            index = 1;
                            continue outer;
                    }
                }
                decoding = 1;
            }
        }
    }
}
