/*
 * The constructor starts one thread, which takes queued packets in order and writes each to a
 * socket it connects on first use. It then blocks for one reply before sending the next packet.
 * Each reply is decrypted, trimmed and posted to that packet's Handler under "NetRcvData", with
 * this channel as the message obj. deliver and stopTcpThread share the object lock, so a reply is
 * either posted before stop clears those messages or dropped.
 */
package com.ixdarex.huicheng;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.huicheng.utils.Utils;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/* 与服务器的 TCP 通道：在自己的线程中依次发送数据包，读取应答，解密后交给该包的 Handler */
public class TcpChannel implements Runnable {
	public static final String TAG = "TcpChannel";
	private String ip;
	private int port;
	private volatile Socket socket;
	private Thread thread;
	private volatile boolean stopped = false;
	private LinkedBlockingQueue<PackEntity> sendQueue = new LinkedBlockingQueue<PackEntity>();
	private List<Handler> handlers = new ArrayList<Handler>();

	public TcpChannel(String ip, int port) {
		this.ip = ip;
		this.port = port;
		thread = new Thread(this, TAG);
		thread.start();
	}

	/**
	 * Always returns 0, because the packet is only queued and its reply comes later through the
	 * handler. The handler is remembered so that stopTcpThread can remove its pending messages.
	 */
	public int SendTcpPacket(Handler handler, byte[] msg, int nMslen) {
		if (!handlers.contains(handler)) {
			handlers.add(handler);
		}
		sendQueue.offer(new PackEntity(msg, nMslen, handler));
		return 0;
	}

	// 停止后，本通道的应答（包括已经读到的）不再交给任何 Handler
	public synchronized void stopTcpThread() {
		stopped = true;
		thread.interrupt();
		for (Handler h : handlers) {
			h.removeMessages(GlobalConstants.MSG_TYPE_NET2ACTIVITY, this);
		}
		closeSocket();
	}

	@Override
	public void run() {
		while (!stopped) {
			PackEntity pack;
			try {
				pack = sendQueue.take();
			} catch (InterruptedException e) {
				break;
			}
			try {
				if (socket == null) {
					socket = new Socket();
					// Connecting waits at most 5000 ms. After any failure the socket is closed and
					// set to null, so the next packet opens a new connection.
					socket.connect(new InetSocketAddress(ip, port), 5000);
				}
				socket.getOutputStream().write(pack.data, 0, pack.len);
				// One reply is read for each packet sent. If the server does not answer a packet,
				// this thread stays blocked in readReply.
				deliver(pack.hanForResponse, readReply(new DataInputStream(socket.getInputStream())));
			} catch (Exception e) {
				if (!stopped) {
					Log.e(TAG, "连接 " + ip + ":" + port + " 失败，丢弃数据包: " + e);
				}
				closeSocket();
			}
		}
		closeSocket();
	}

	// 读取一个应答：先解密前两段得到包长，再读完整个包；去掉前 16 字节的密文头
	private byte[] readReply(DataInputStream in) throws Exception {
		byte[] reply = new byte[32];
		in.readFully(reply);
		byte[] head = Utils.decrypt(reply);
		// Bytes 16 and 17 of the decrypted head hold a big-endian length that leaves out the
		// 16-byte header. For example, 0x0024 gives len 52, which rounds up to size 64 if
		// MAX_PACKET_LENGTH allows it, and bytes 16 to 51 are returned.
		int len = ((head[16] & 0xff) << 8 | (head[17] & 0xff)) + 16;
		int size = Math.min((len + 15) / 16 * 16, GlobalConstants.MAX_PACKET_LENGTH);
		reply = Arrays.copyOf(reply, size);
		in.readFully(reply, 32, size - 32);
		return Arrays.copyOfRange(Utils.decrypt(reply), 16, Math.min(len, size));
	}

	private synchronized void deliver(Handler handler, byte[] data) {
		if (stopped) {
			return;
		}
		Message msg = handler.obtainMessage(GlobalConstants.MSG_TYPE_NET2ACTIVITY, this);
		Bundle bundle = new Bundle();
		bundle.putByteArray("NetRcvData", data);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	private synchronized void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
		}
		socket = null;
	}
}
