package gate;

import com.huicheng.utils.Utils;
import com.ixdarex.huicheng.GlobalConstants;
import com.ixdarex.huicheng.NetOpFunc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/* 替身（stand-in）：代替厂商的门禁服务器（它指挥各门口设备、发送短信验证码），真服务器不在此重建。
 * 在回环地址的 10000 和 10010 端口上应答应用的每种消息，住户和门来自 stubs/doors.txt；
 * 应用代码中的主机名经 stubs/hosts（-Djdk.net.hosts.file）指向本机。 */
public class GateServer {
	public static final int[] PORTS = { 10000, 10010 };
	// 每行：手机号,小区号,小区名,门名字,设备号,图片类型,有效期,用户类型,状态
	private final List<String[]> doors = new ArrayList<String[]>();
	private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
	private final List<Socket> clients = new ArrayList<Socket>();
	private final Random random = new Random();

	public static GateServer start() throws IOException {
		GateServer server = new GateServer();
		for (String line : Files.readAllLines(Paths.get("stubs/doors.txt"), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				server.doors.add(line.split(","));
			}
		}
		for (int port : PORTS) {
			ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			server.servers.add(ss);
			daemon(() -> server.accept(ss));
		}
		return server;
	}

	public synchronized void stop() throws IOException {
		for (ServerSocket ss : servers) {
			ss.close();
		}
		for (Socket s : clients) {
			s.close();
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "GateServer");
		t.setDaemon(true);
		t.start();
	}

	private void accept(ServerSocket ss) {
		try {
			while (true) {
				Socket s = ss.accept();
				synchronized (this) {
					clients.add(s);
				}
				daemon(() -> serve(s));
			}
		} catch (IOException e) {
			// 已停止
		}
	}

	// 每个请求：解密前两段得到包长，读完整个包，应答一个加密的包
	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				byte[] req = new byte[32];
				in.readFully(req);
				int len = ByteBuffer.wrap(Utils.decrypt(req)).getShort(16) + 16;
				req = Arrays.copyOf(req, (len + 15) / 16 * 16);
				in.readFully(req, 32, req.length - 32);
				out.write(answer(ByteBuffer.wrap(Utils.decrypt(req))));
			}
		} catch (Exception e) {
			// 连接已关闭
		}
	}

	private byte[] answer(ByteBuffer req) throws Exception {
		short msgId = req.getShort(20);
		byte[] deviceId = Arrays.copyOfRange(req.array(), 40, 56);
		ByteBuffer body = ByteBuffer.allocate(GlobalConstants.MAX_PACKET_LENGTH);
		String phone = String.valueOf(req.getLong(60));
		List<String[]> mine = doorsOf(phone);
		switch (msgId) {
		case GlobalConstants.APP_SERVER_VERIFY_CODE_REQUEST:
			int code = 100000 + random.nextInt(900000);
			body.putInt(mine.isEmpty() ? 2 : 0).putInt(mine.isEmpty() ? 0 : code);
			if (!mine.isEmpty()) {
				System.out.println("[GateServer] 短信 -> " + phone + "：您的慧城验证码是 " + code);
			}
			break;
		case GlobalConstants.APP_SERVER_DOOR_INFO_REQUEST:
			body.putInt(mine.isEmpty() ? 2 : 0).putInt(req.getInt(68)).putInt(mine.size());
			for (String[] d : mine) {
				body.putInt(Integer.parseInt(d[5])).put(field(d[2], 48)).put(field(d[3], 32))
						.put(field(d[4], 16)).put(field(d[6], 20))
						.putInt(Integer.parseInt(d[7])).putInt(Integer.parseInt(d[1]));
			}
			break;
		case GlobalConstants.APP_SERVER_DOOR_ONLINE_REQUEST:
			int count = req.getInt(60);
			body.putInt(count);
			for (int i = 0; i < count; i++) {
				byte[] id = Arrays.copyOfRange(req.array(), 64 + 16 * i, 80 + 16 * i);
				body.put(id).putInt(stateOf(new String(id, StandardCharsets.UTF_8).trim()));
			}
			break;
		case GlobalConstants.APP_SERVER_DOOR_OPEN_REQUEST:
			String door = new String(deviceId, StandardCharsets.UTF_8).trim();
			boolean has = mine.stream().anyMatch(d -> d[4].equals(door));
			body.putInt(has ? 0 : 1);
			System.out.println("[GateServer] 开门指令 -> " + door + "（手机 " + phone + "）：" + (has ? "开门" : "拒绝"));
			break;
		default:
			return new byte[0];
		}
		// 应答：与请求相同的包头，消息 id 加 1；开门应答的源 id 为门的设备号
		byte[] reply = new byte[(GlobalConstants.MESSAGE_HEAD_SIZE + body.position() + 15) / 16 * 16];
		int len = NetOpFunc.ConstructNetPack_MsgHead(reply, reply.length, 0, (short) (msgId + 1),
				deviceId, new byte[16], req.getShort(18));
		NetOpFunc.ConstructNetPack_bytes(reply, reply.length, len, body.array(), body.position());
		NetOpFunc.ConstructNetPack_short(reply, reply.length, 16, (short) (len + body.position() - 16));
		return Utils.encrypt(reply);
	}

	private List<String[]> doorsOf(String phone) {
		List<String[]> mine = new ArrayList<String[]>();
		for (String[] d : doors) {
			if (d[0].equals(phone)) {
				mine.add(d);
			}
		}
		return mine;
	}

	private int stateOf(String deviceId) {
		for (String[] d : doors) {
			if (d[4].equals(deviceId)) {
				return Integer.parseInt(d[8]);
			}
		}
		return 1;
	}

	// 定长字段，不足补零
	private static byte[] field(String s, int size) {
		return Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), size);
	}
}
