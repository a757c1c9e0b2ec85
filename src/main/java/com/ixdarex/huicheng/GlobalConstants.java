/*
 * Holds the shared protocol constants for the app's TCP messages: server addresses and ports,
 * local message codes, the 60-byte message header layout, and paired request/acknowledgement
 * command IDs. NetOpFunc reads MESSAGE_HEAD_SIZE and Message_Header to build each header.
 */
package com.ixdarex.huicheng;

public class GlobalConstants
{
	public final static short GUANGZHOU_PROJECT_BEGIN = 0x5000;
	
	
	
    public static final int MAX_PACKET_LENGTH = 1600;
	
	public static final String strServerIp = "203.0.113.10";
	/**
	 * The door info, door open, friend phone and door online services all share one port, while
	 * registration and version update each use their own.
	 */
	public static final int    serverPort_doorInfo = 10000;
	public static final int    serverPort_register = 10010;
	public static final int    serverPort_doorOpen = 10000;
	public static final int    serverPort_friendPhone = 10000;
	public static final int    serverPort_doorOnLine = 10000;
	public static final int    serverPort_updateVersion = 10020;
	
	public static final String strVerServerIp = "www.vendor-update.example";
	
	/**
	 * Has the same value as serverPort_updateVersion, just as intServerPort has the same value as
	 * serverPort_register.
	 */
	public static final int updateVersionServerPort = 10020;
	
	/////message type
	public static final int UPDATA_CLIENT = 0x1f4; 
    public static final int GET_UNDATAINFO_ERROR = 0x1f5; 
    public static final int	DOWN_ERROR = 0x1f6; 
    public static final int	UPDATA_ISNEWEST = 0x1f7; 
	
	
	/////////////////////////////////////////////////////////
	public static class Message_Header
	{
	    short         len;//消息包总字节数
	    short         ver;//消息的版本号
	    short         messageID;//消息id， 即命令ID
	    short         reserved1;//保留字
	    byte[]        sourceDeviceID = new byte[16];//源设备的ID
		// first 12 bytes are 0xff, last 4 bytes are 0
		byte[] 		  destDeviceID = new byte[] {(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,0,0,0,0};//设备id  16 字节;	    
		/**
		 * Although declared here, this field is written first in the header, ahead of len;
		 * ConstructNetPack_MsgHead fills it with 16 zero bytes.
		 */
		byte[] cryptograph;
		int reserved2;//保留字
	}

	/**
	 * Sum of the written header fields: 16 cryptograph + 4×2 shorts + 16 source ID + 16 dest ID +
	 * 4 reserved2 = 60.
	 */
	public static final int MESSAGE_HEAD_SIZE = 60;		
	public static final short VERSION_STR_MAX_LEN = 8;
	public static final short URL_STR_MAX_LEN = 256;
	
	public static final int intServerPort = 10010;
	
	public static final int MSG_TYPE_NET2ACTIVITY = 301; //NET to activity Msg Type

	/**
	 * Requests sit at even offsets from this base, and each acknowledgement ID is its request ID
	 * plus one; for example, door open 0x4102 is answered by 0x4103.
	 */
	public static final short APP_SERVER_DOOR_INFO_REQUEST = (short)0x4100;//请求门信息
	public static final short APP_SERVER_DOOR_OPEN_REQUEST = APP_SERVER_DOOR_INFO_REQUEST+2;//开门请求
	public static final short APP_SERVER_DOOR_ONLINE_REQUEST =  APP_SERVER_DOOR_INFO_REQUEST+4;//门是否在线请求
	public static final short APP_SERVER_VERIFY_CODE_REQUEST = APP_SERVER_DOOR_INFO_REQUEST+6;//注册请求
	public static final short APP_SERVER_FAMILY_PHONE_ADD_REQ = APP_SERVER_DOOR_INFO_REQUEST+8;//增加门口机信息	
	public static final short APP_SERVER_APP_VERSION_REQ = APP_SERVER_DOOR_INFO_REQUEST+0x0A;//请求软件版本
	
	public static final short SERVER_APP_DOOR_INFO_ACK =  APP_SERVER_DOOR_INFO_REQUEST+1;
	public static final short SERVER_APP_DOOR_OPEN_ACK =  APP_SERVER_DOOR_INFO_REQUEST+3;
	public static final short SERVER_APP_DOOR_ONLINE_ACK = APP_SERVER_DOOR_INFO_REQUEST+5;
	public static final short SERVER_APP_VERIFY_CODE_ACK = APP_SERVER_DOOR_INFO_REQUEST+7;	
	public static final short SERVER_APP_FAMILY_PHONE_ADD_ACK =  APP_SERVER_DOOR_INFO_REQUEST+9;
	public static final short SERVER_APP_APP_VERSION_ACK =  APP_SERVER_DOOR_INFO_REQUEST+0x0b;	
	
	public static final int DEVICEID_LEN = 16;

}
