/*
 * Tests that TcpChannel hands each reply to the Handler sent with its request, and that nothing
 * arrives once the channel is stopped. Every request is a verification-code request built with the
 * NetOpFunc writers and sealed with Utils.encrypt. Replies are read in a Handler on the main
 * looper, which the tests run with Screen.until or idle.
 */
package com.ixdarex.huicheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huicheng.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import gate.GateServer;

/* TcpChannel 的规则：应答交给其请求的 Handler，stopTcpThread 之后不再有应答 */
@RunWith(RobolectricTestRunner.class)
public class TcpChannelTest {
	private GateServer server;
	private final TcpChannel channel = new TcpChannel("gate-server.example", 10000);

	@Before
	public void startServer() throws Exception {
		server = GateServer.start();
	}

	@After
	public void stop() throws Exception {
		channel.stopTcpThread();
		server.stop();
	}

	// 获取验证码的请求，与 Register_activity 的格式相同
	private static byte[] codeRequest(long phone) throws Exception {
		byte[] buf = new byte[80];
		int len = NetOpFunc.ConstructNetPack_MsgHead(buf, 80, 0, GlobalConstants.APP_SERVER_VERIFY_CODE_REQUEST,
				new byte[16], new byte[16], (short) 0x0100);
		len += NetOpFunc.ConstructNetPack_long(buf, 80, len, phone);
		len += NetOpFunc.ConstructNetPack_int(buf, 80, len, 0);
		// The length at offset 16 is overwritten with the length counted from there: 60 + 8 + 4 =
		// 72, minus 16 gives 56.
		NetOpFunc.ConstructNetPack_short(buf, 80, 16, (short) (len - 16));
		// The whole 80-byte buffer, five 16-byte blocks, is sealed even though the data ends at
		// 72.
		return Utils.encrypt(buf);
	}

	// 记下收到的应答结果（[44] 处的 int）
	private static Handler recorder(List<Integer> results) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				assertEquals(GlobalConstants.MSG_TYPE_NET2ACTIVITY, msg.what);
				byte[] reply = msg.getData().getByteArray("NetRcvData");
				// Offsets in the handed data are 16 less than in the packet, so the message id is
				// at 4 and the first body int at 44.
				assertEquals(GlobalConstants.SERVER_APP_VERIFY_CODE_ACK, (short) ((reply[4] << 8) | (reply[5] & 0xff)));
				results.add(java.nio.ByteBuffer.wrap(reply).getInt(44));
			}
		};
	}

	@Test
	public void repliesGoToTheHandlerOfTheirRequest() throws Exception {
		List<Integer> registered = new ArrayList<Integer>();
		List<Integer> unknown = new ArrayList<Integer>();
		// The unregistered request is sent first, so replies handed to the wrong handler would
		// show up as swapped lists.
		channel.SendTcpPacket(recorder(unknown), codeRequest(13700000000L), 80);
		channel.SendTcpPacket(recorder(registered), codeRequest(13800000001L), 80);
		assertTrue(Screen.until(() -> registered.size() + unknown.size() == 2));
		// The result is 0 for a registered phone and 2 for an unknown one.
		assertEquals(List.of(0), registered);
		assertEquals(List.of(2), unknown);
	}

	@Test
	public void noReplyReachesAHandlerAfterStop() throws Exception {
		List<Integer> results = new ArrayList<Integer>();
		Handler handler = recorder(results);
		channel.SendTcpPacket(handler, codeRequest(13800000001L), 80);
		// Waits in real time without running the looper, so the reply is queued but not yet
		// handled.
		for (int i = 0; i < 250 && !handler.hasMessages(GlobalConstants.MSG_TYPE_NET2ACTIVITY); i++) {
			Thread.sleep(20); // 应答已读到，尚未处理
		}
		assertTrue(handler.hasMessages(GlobalConstants.MSG_TYPE_NET2ACTIVITY));
		// Stopping must drop the queued reply, and a request sent after the stop must bring no
		// reply at all.
		channel.stopTcpThread();
		channel.SendTcpPacket(handler, codeRequest(13800000001L), 80);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), results);
	}
}
