/*
 * A HandlerThread that owns the outgoing side of the push connection. Packets come in through
 * submitPacket and replies through scheduleMessage, both as messages to workHandler, a
 * ConnectionHandler on this thread's looper. Tasks are tracked by session id in sentTasks, wait in
 * pendingQueue while no connection is usable, and sit in activeQueue after sendPacket writes them
 * until a reply or a timeout settles them. startConnection marks the thread active and posts 7405
 * to flush the queue, stopConnection clears that state and moves unanswered tasks back to the
 * front of pendingQueue, and onTaskFinished turns a completed task into a notification for the
 * app.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.jpush.android.AppConfig;
import cn.jpush.android.ConnectionSettings;
import cn.jpush.android.api.ApiConstants;
import cn.jpush.android.helpers.ConnectingHelper;
import cn.jpush.android.helpers.PushHelper;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.ServiceUtil;
import cn.jpush.protocol.packet.model.ImPacket;
import cn.jpush.protocol.packet.model.Packet;
import cn.jpush.protocol.packet.model.TagAliasPacket;

import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

public final class ConnectionThread extends HandlerThread
{
	private Context context;

	//已提交的任务，以sessionId为key
	Map<Long, ConnectionTask> sentTasks = new ConcurrentHashMap<Long, ConnectionTask>();

	//待发送队列
	Deque<ConnectionTask> pendingQueue = new LinkedBlockingDeque<ConnectionTask>();

	//已发送、等待回复的任务
	private Deque<ConnectionTask> activeQueue = new LinkedBlockingDeque<ConnectionTask>();

	//工作handler；运行在本线程的Looper上
	Handler workHandler;

	//构造时传入的handler
	Handler replyHandler;

	/**
	 * Set by startConnection and cleared by stopConnection; ConnectionHandler reads it to choose
	 * between writing a task and parking it in pendingQueue.
	 */
	boolean active = false;

	/**
	 * Read from ConnectionSettings on start and reset to 0 on stop; sendPacket stamps it into
	 * every outgoing packet.
	 */
	private int heartbeatInterval = 0;

	/**
	 * start() has to come before getLooper(), which blocks until the thread has prepared its
	 * looper; this binds the handler to this thread, and workHandler is set before the constructor
	 * returns.
	 */
	public ConnectionThread(Context context, Handler handler)
	{
		super(strings[5]);
		this.context = context;
		replyHandler = handler;

		start();
		workHandler = new ConnectionHandler(getLooper(), this);
	}

	/*
	 * 启动链接任务
	 */
	public final void startConnection()
	{
		Logger.d(strings[5], strings[12]);
		// With active set before 7405 is posted, tasks submitted after this call are written
		// directly rather than queued, unless ConnectionState.connecting is set.
		active = true;
		heartbeatInterval = ConnectionSettings.getHeartbeatInterval();
		workHandler.sendEmptyMessage(7405);
	}

	/*
	 * 停止链接任务
	 */
	public final void stopConnection()
	{
		Logger.v(strings[5], strings[9]);
		ConnectionState.connecting.set(false);
		heartbeatInterval = 0;
		active = false;

		//把activeQueue中的任务放回pendingQueue
		new StringBuilder(strings[10]).append(activeQueue.size());
		Logger.d();
		// Removes every pending resend timeout, so nothing is written again while stopped;
		// sentTasks entries and 7403 deadlines stay in place.
		workHandler.removeMessages(7404);

		ConnectionTask activeQueueTask;
		// Taking from the tail and inserting at the head keeps the order: activeQueue [A, B, C]
		// with pendingQueue [D] becomes pendingQueue [A, B, C, D], so unanswered tasks go out
		// first on the next 7405.
		while ((activeQueueTask = activeQueue.pollLast()) != null)
		{
			pendingQueue.offerFirst(activeQueueTask);
		}

		dumpPendingQueue();
		dumpSentTasks();
	}

	/**
	 * 添加一个待发送任务
	 * 
	 * @param packet
	 * @param timeout
	 */
	public final void submitPacket(Packet packet, int timeout)
	{
		// All bookkeeping for the new task happens later, in the 7401 case on this thread.
		Message.obtain(workHandler, 7401, timeout, 0, packet)
				.sendToTarget();
	}

	/**
	 * 将数据包交给工作handler处理
	 * 
	 * @param delay
	 * @param packet
	 */
	public final void scheduleMessage(long delay, Object packet)
	{
		// Wraps a reply into a 7402 for workHandler and hands it to ConnectingHelper with the
		// delay; the 7402 case reads the connection id it checks from the message's data bundle.
		Message msg = Message.obtain(workHandler, 7402, packet);

		ConnectingHelper.sendConnectionToHandler(msg, delay);
	}

	@Override
	public final void run()
	{
		// Logs the thread id, then runs the looper through HandlerThread.run until the looper
		// quits.
		new StringBuilder(strings[11]).append(Thread.currentThread().getId());
		Logger.d();
		super.run();
	}

	final void dumpPendingQueue()
	{
		// Produces one numbered entry per queued task for verbose logging; the LinkedBlockingDeque
		// iterator is weakly consistent, so the walk tolerates concurrent changes.
		int count = pendingQueue != null ? pendingQueue.size() : 0;
		new StringBuilder(strings[1]).append(count);
		Logger.v();
		int i = 0;
		for (ConnectionTask task : this.pendingQueue)
		{
			new StringBuilder().append(++i).append("").append(count).append(strings[0])
					.append(task.toString());
			Logger.v();
		}
	}

	/**
	 * Synchronized with addActiveTask, so a duplicate check and add cannot interleave with this
	 * scan. Every activeQueue entry whose session id matches is removed, and the last match is
	 * returned; null means none was active. Removing while iterating is allowed because
	 * LinkedBlockingDeque iterators are weakly consistent.
	 */
	synchronized ConnectionTask removeTaskById(Long sessionId)
	{
		Logger.d();
		ConnectionTask finishedTask = null;
		for (ConnectionTask aliveTask : activeQueue)
		{
			if (sessionId.longValue() == aliveTask.packet.getHeader().getSessionId())
			{
				activeQueue.remove(aliveTask);
				finishedTask = aliveTask;
			}
		}
		return finishedTask;
	}

	/**
	 * Reached from the 7403 deadline case and from a 7404 timeout of a task with no timeout left;
	 * removeTask clears its tracking first, and then the packet type decides the notification.
	 */
	void onTaskFinished(ConnectionTask finishedTask)
	{
		StringBuilder sb = new StringBuilder(strings[27]);
		sb.append(finishedTask.toString());
		Logger.d();
		Packet packet = finishedTask.packet;
		int type = packet.getType();
		Long sessionId = packet.getHeader().getSessionId();

		removeTask(finishedTask);

		// 按数据包类型分发结果
		switch (type)
		{
			// IM packet: message type 1 is also reported as arrived under the app key, and every
			// IM result goes out through ServiceUtil.sendAction with the session id as message id
			// and the message type.
			case 100:
				int arriveType = ((ImPacket) finishedTask.packet).getContent().getMsgType();
				long messageId = sessionId.longValue();
				StringBuilder arriveSB = new StringBuilder(strings[26]).append(arriveType);
				Logger.d();

				if (arriveType == 1)
				{
					PushHelper.reportArrival(AppConfig.appKey);
				}
				Bundle bundle = new Bundle();
				bundle.putBoolean(strings[30], true);
				bundle.putLong(strings[25], messageId);
				bundle.putInt(strings[29], arriveType);
				ServiceUtil.sendAction(context, strings[23], bundle);
				break;

			// Tag/alias request: broadcast in the app's category, carrying the tag/alias action
			// and the request's session id.
			case 10:
				Packet tagPacket = finishedTask.packet;
				Logger.d();
				Intent intent = new Intent();
				intent.addCategory(AppConfig.category);
				intent.setAction(strings[28]);
				intent.putExtra(strings[31], ApiConstants.tagAliasAction);
				intent.putExtra(strings[24], tagPacket.getHeader().getSessionId().longValue());
				context.sendBroadcast(intent);
				break;

			// Heartbeats produce no notification.
			case 2:
				break;

			default:
				Logger.d();
		}
	}

	/**
	 * Writes the packet on the current connection with the protocol call its type needs, stamping
	 * the heartbeat interval and current time; every shown caller calls markSent first. An unknown
	 * type is only logged, yet it is still tracked below.
	 */
	final void sendPacket(ConnectionTask task)
	{
		Logger.d(strings[5], strings[6]);
		Logger.v(strings[5], task.toString());
		final Packet packet = task.packet;
		final Long sessionId = packet.getHeader().getSessionId();
		final int packetType = packet.getType();
		final long currentTime = ConnectionSettings.getCurrentTime();
		Logger.d(strings[5], new StringBuilder(strings[4]).append(packetType).append(strings[7])
				.append(heartbeatInterval).append(strings[3]).append(currentTime).toString());
		boolean pushInboxCached = false;
		switch (packetType)
		{
			case 100:
				packet.setHeartbeatInterval(heartbeatInterval);
				packet.setCurrentTime(currentTime);
				PushProtocol.IMProtocol(ConnectionState.connection.get(), packet.encode(),
						0);

				pushInboxCached = PushHelper.isInboxCached(((ImPacket) packet).getContent().getMsgType());
				break;

			case 10:
				PushProtocol.TagAlias(ConnectionState.connection.get(), sessionId.longValue(),
						heartbeatInterval, currentTime, AppConfig.appId,
						((TagAliasPacket) packet).getData());
				break;

			case 2:
				// Heartbeats carry the IM login flag from ConnectingHelper together with the
				// interval and the time.
				short loginFlag = ConnectingHelper.getIMLoginFlag();
				new StringBuilder(strings[8]).append(loginFlag);
				Logger.d();
				PushProtocol.HbJPush(ConnectionState.connection.get(), sessionId.longValue(),
						heartbeatInterval, currentTime, loginFlag);
				break;

			default:
				Logger.w();
				break;
		}

		// 需要等待回复的任务加入activeQueue，并设置超时
		if (!pushInboxCached)
		{
			// Every tracked write gets a 7404 timeout 9800 ms later; if no 7402 reply takes the
			// task out of sentTasks first, the handler resends or finishes it. Inbox-cached IM
			// packets get neither.
			addActiveTask(task);
			Logger.d();

			Message timeoutMessage = Message.obtain(workHandler, 7404,
					sessionId);
			workHandler.sendMessageDelayed(timeoutMessage, 9800);
		} else
		{
			Logger.v();
		}
	}

	/*
	 * 加入activeQueue，相同sessionId的任务已存在时忽略
	 */
	private synchronized void addActiveTask(ConnectionTask task)
	{
		Logger.d();

		final long sessionId = task.packet.getHeader().getSessionId();

		// Session ids are compared as longs, so a task already in activeQueue is not added twice;
		// a resent task was removed by the 7404 case first, so it is added back.
		boolean isDuplicate = false;
		for (ConnectionTask packetTask : activeQueue)
		{
			if (packetTask.packet.getHeader().getSessionId() == sessionId)
			{
				isDuplicate = true;
				break;
			}
		}

		if (isDuplicate)
			return;

		activeQueue.offerLast(task);

		if (activeQueue != null)
		{
			int activeSize = activeQueue.size();
			new StringBuilder(strings[17]).append(activeSize);
			Logger.v();
		}
	}

	final void dumpSentTasks()
	{
		// Same numbered dump as dumpPendingQueue, over sentTasks values in the map's iteration
		// order.
		int count = sentTasks != null ? sentTasks.size() : 0;
		new StringBuilder(strings[16]).append(count);
		Logger.v();
		int i = 0;
		for (ConnectionTask task : sentTasks.values())
		{
			new StringBuilder().append(++i).append("").append(count).append(strings[0])
					.append(task.toString());
			Logger.v();
		}
	}

	final void removeTask(ConnectionTask task)
	{
		Logger.v();
		// Clears a task's tracking outside activeQueue: its sentTasks entry, any queued copy, and
		// a request to workHandler to drop its 7403 deadline. A missing sentTasks entry is only
		// logged, so a second call just logs.
		Long sessionId = task.packet.getHeader().getSessionId();
		ConnectionTask pendingTask = sentTasks.remove(sessionId);

		if (pendingTask == null)
		{
			Logger.w();
		}

		pendingQueue.remove(task);

		workHandler.removeMessages(7403, sessionId);
	}

	// 字符串表，按5位密钥异或解码
	static final String[] strings;
	static
	{
		// Fills the 32-slot table the same way: each pass XORs source by position modulo 5,
		// interns the result into decoded[index] and advances step, and step 30 stores slot 31 and
		// publishes. ConnectionHandler also reads this table through ConnectionThread.strings, so
		// both classes rely on the same slot indexes.
		String[] decoded = new String[32];
		String source = "";
		int step = -1;
		int index = 0;
		outer: while (true)
		{
			char[] chars = source.toCharArray();
			int length = chars.length;
			int pos;
			int decoding;
			if (length <= 1)
			{
				pos = 0;
				decoding = 1;
			} else
			{
				pos = 0;
				decoding = 0;
			}
			while (true)
			{
				if (decoding != 0)
				{
					int keyIndex = pos;
					while (true)
					{
						char ch = chars[pos];
						int key;
						switch (keyIndex % 5)
						{
							case 0:
								key = 51;
								break;
							case 1:
								key = 67;
								break;
							case 2:
								key = 76;
								break;
							case 3:
								key = 124;
								break;
							default:
								key = 74;
								break;
						}
						chars[pos] = (char) (ch ^ key);
						keyIndex++;
						if (length != 0)
						{
							break;
						}
						pos = length;
					}
					pos = keyIndex;
					decoding = 0;
					continue;
				}
				if (length <= pos)
				{
					String value = new String(chars).intern();
					switch (step)
					{
						case 0:
							decoded[index] = value;
							source = "";
							step = 1;
							index = 2;
							break;
						case 1:
							decoded[index] = value;
							source = "";
							step = 2;
							index = 3;
							break;
						case 2:
							decoded[index] = value;
							source = "";
							step = 3;
							index = 4;
							break;
						case 3:
							decoded[index] = value;
							source = "";
							step = 4;
							index = 5;
							break;
						case 4:
							decoded[index] = value;
							source = "";
							step = 5;
							index = 6;
							break;
						case 5:
							decoded[index] = value;
							source = "";
							step = 6;
							index = 7;
							break;
						case 6:
							decoded[index] = value;
							source = "";
							step = 7;
							index = 8;
							break;
						case 7:
							decoded[index] = value;
							source = "";
							step = 8;
							index = 9;
							break;
						case 8:
							decoded[index] = value;
							source = "";
							step = 9;
							index = 10;
							break;
						case 9:
							decoded[index] = value;
							source = "";
							step = 10;
							index = 11;
							break;
						case 10:
							decoded[index] = value;
							source = "";
							step = 11;
							index = 12;
							break;
						case 11:
							decoded[index] = value;
							source = "";
							step = 12;
							index = 13;
							break;
						case 12:
							decoded[index] = value;
							source = "";
							step = 13;
							index = 14;
							break;
						case 13:
							decoded[index] = value;
							index = 15;
							source = "";
							step = 14;
							break;
						case 14:
							decoded[index] = value;
							index = 16;
							source = "";
							step = 15;
							break;
						case 15:
							decoded[index] = value;
							index = 17;
							source = "";
							step = 16;
							break;
						case 16:
							decoded[index] = value;
							index = 18;
							source = "";
							step = 17;
							break;
						case 17:
							decoded[index] = value;
							index = 19;
							source = "";
							step = 18;
							break;
						case 18:
							decoded[index] = value;
							index = 20;
							source = "";
							step = 19;
							break;
						case 19:
							decoded[index] = value;
							index = 21;
							source = "";
							step = 20;
							break;
						case 20:
							decoded[index] = value;
							index = 22;
							source = "";
							step = 21;
							break;
						case 21:
							decoded[index] = value;
							index = 23;
							source = "";
							step = 22;
							break;
						case 22:
							decoded[index] = value;
							index = 24;
							source = "";
							step = 23;
							break;
						case 23:
							decoded[index] = value;
							index = 25;
							source = "";
							step = 24;
							break;
						case 24:
							decoded[index] = value;
							index = 26;
							source = "";
							step = 25;
							break;
						case 25:
							decoded[index] = value;
							index = 27;
							source = "";
							step = 26;
							break;
						case 26:
							decoded[index] = value;
							index = 28;
							source = "";
							step = 27;
							break;
						case 27:
							decoded[index] = value;
							index = 29;
							source = "";
							step = 28;
							break;
						case 28:
							decoded[index] = value;
							index = 30;
							source = "";
							step = 29;
							break;
						case 29:
							decoded[index] = value;
							index = 31;
							source = "";
							step = 30;
							break;
						case 30:
							decoded[index] = value;
							strings = decoded;
							break outer;
						default:
							decoded[index] = value;
							source = "";
							step = 0;
							index = 1;
							break;
					}
					break;
				}
				decoding = 1;
			}
		}
	}
}
