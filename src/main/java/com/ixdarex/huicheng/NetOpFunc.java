/*
 * Builds outgoing protocol packets and sends them over one shared TCP channel. The
 * ConstructNetPack_* helpers write values big-endian into a caller's buffer at a given position.
 * They return the number of bytes written, or -1 if destbuflen minus startpos is too small, and
 * callers advance their own offset by that result. ConstructNetPack_MsgHead chains these helpers
 * to lay out the 60-byte header. SendMsgByTcp creates the static channel on first use, and
 * StopTcpChannel discards it so the next send opens a fresh one.
 */
package com.ixdarex.huicheng;

import android.os.Handler;

import java.util.List;

public class NetOpFunc {
	public static List<TcpChannel> lstTcpChannel = null;
	public static  TcpChannel tcpchan = null;
	public static int SendMsgByTcp(Handler handler,String strIp, int intPort, byte[] msg, int nMslen)
    {      
        // The channel is created only on the first call after startup or after StopTcpChannel;
        // while it exists, the strIp and intPort of later calls are ignored.
        if (tcpchan == null)
        {
            tcpchan = new TcpChannel(strIp,intPort);        
        }

        return tcpchan.SendTcpPacket( handler, msg, nMslen);
    }

	public static int StopTcpChannel()
    {
		// Requires an earlier SendMsgByTcp; if tcpchan is null, this throws NullPointerException.
		tcpchan.stopTcpThread();
        tcpchan = null;
        return 0;
    }
	
	
	  public static int ConstructNetPack_short(byte[] destbuf,int destbuflen,int startpos,short data)
	     {
	         // The bound comes from destbuflen, not destbuf.length. Example: writing 0x4102 at
	         // startpos 5 puts 0x41 at index 5 and 0x02 at index 6.
	         if(2 > destbuflen - startpos)
	         {
	             return -1;
	         }
	         destbuf[startpos++] = (byte) ((data>>>8) & 0xff);
	         destbuf[startpos++] = (byte) (data & 0xff);
	        
	         return 2;
	     }
	  public static int ConstructNetPack_long(byte[] destbuf,int destbuflen,int startpos,long data)
	  {
	      if(8 > destbuflen - startpos)
	      {
	          return -1;
	      }
	      destbuf[startpos++] = (byte) ((data>>>56) & 0xff);
	      destbuf[startpos++] = (byte) ((data>>>48) & 0xff);
	      destbuf[startpos++] = (byte) ((data>>>40) & 0xff);
	      destbuf[startpos++] = (byte) ((data>>>32) & 0xff);


	      destbuf[startpos++] = (byte) ((data>>>24) & 0xff);
	      destbuf[startpos++] = (byte) ((data>>>16) & 0xff);
	      destbuf[startpos++] = (byte) ((data>>>8) & 0xff);
	      destbuf[startpos++] = (byte) (data & 0xff);

	      return 8;
	  }
	  public static int ConstructNetPack_int(byte[] destbuf,int destbuflen,int startpos,int data)
	  {
	      if(4 > destbuflen - startpos)
	      {
	          return -1;
	      }
	      destbuf[startpos++] = (byte) ((data>>>24) & 0xff);
	      destbuf[startpos++] = (byte) ((data>>>16) & 0xff);
	      destbuf[startpos++] = (byte) ((data>>>8) & 0xff);
	      destbuf[startpos++] = (byte) (data & 0xff);
	      return 4;
	  }
	  public static int ConstructNetPack_chars(byte destbuf[],int destbuflen, int startpos, char[] p, int len)
	  {
		  if(len > destbuflen - startpos)
	      {
	          return -1;
	      }
	      for(int i = 0; i < len; i++)
	      {
	          // The cast keeps only the low 8 bits of each char.
	          destbuf[startpos + i] = (byte)p[i];
	      }
		  return len;
	  }
	  public static int ConstructNetPack_bytes(byte[] destbuf,int destbuflen, int startpos,byte[] p, int len)
	  {
		  if(len > destbuflen - startpos)
	      {
	          return -1;
	      }
	      for(int i = 0; i < len; i++)
	      {
	          destbuf[startpos + i] =  p[i];
	      }
		  return len;
	  }
	  public static int ConstructNetPack_MsgHead(byte[] buf,int buflen, int startpos, short msgId, byte[] srcId, byte[] destId , short version)
	  {
		      short offset = 0;
		      // Because the full 60 bytes are checked up front, none of the writes below can
		      // return -1, so offset ends at 60.
		      if(GlobalConstants.MESSAGE_HEAD_SIZE > buflen - startpos)
		      {
		          return -1;
		      }

		      
		      GlobalConstants.Message_Header msghead = new GlobalConstants.Message_Header();
		  	msghead.cryptograph = new byte[16];
	  	    msghead.len = GlobalConstants.MESSAGE_HEAD_SIZE;            //the request packet length
	        msghead.ver = version;                           //the version of protocol
	        msghead.messageID = msgId;                //the command ID of destination device will process
	        msghead.reserved1 = 0;                                  //reserved
	        int i;
	        // A srcId or destId shorter than 16 bytes leaves the remaining defaults in place
	        // (zeros for the source, the 0xff/0 pattern for the dest); a longer one throws
	        // ArrayIndexOutOfBoundsException.
	        for (i = 0; i < srcId.length; i++)
	        {
	            msghead.sourceDeviceID[i] = srcId[i];
	        }
	        for (i = 0; i < destId.length; i++)
	        {
	            msghead.destDeviceID[i] = destId[i];
	        }
	        msghead.reserved2 = 0;
	        // Wire order differs from declaration order: cryptograph first, then len, ver,
	        // messageID, reserved1, source ID, dest ID and reserved2.
	        offset += ConstructNetPack_bytes(buf, buflen, startpos + offset, msghead.cryptograph, 16);
	        offset += ConstructNetPack_short(buf, buflen, startpos + offset, msghead.len);
	        offset += ConstructNetPack_short(buf, buflen, startpos + offset, msghead.ver);
	        offset += ConstructNetPack_short(buf, buflen, startpos + offset, msghead.messageID);
	        offset += ConstructNetPack_short(buf, buflen, startpos + offset, msghead.reserved1);
	        offset += ConstructNetPack_bytes(buf, buflen, startpos + offset, msghead.sourceDeviceID, 16);
	        offset += ConstructNetPack_bytes(buf, buflen, startpos + offset, msghead.destDeviceID, 16);
	        offset += ConstructNetPack_int(buf, buflen, startpos + offset, msghead.reserved2);      
	        return offset;
		
	  }
}
