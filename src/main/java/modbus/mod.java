/*
 * Exchanges ASCII property values of object instances with a device over Modbus TCP framing, with
 * function 0x41 reading and 0x42 writing. ReadObjStr and WriteObj each go through request, which
 * sends one frame on the socket that Connect opened and blocks for its reply. A device exception
 * reply becomes an IOException named after an err constant.
 */
package modbus;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class mod {
	// in the order of the device's exception codes; UNKNOWN stands for any other code or failure
	public enum err {
		UNKNOWN,ILLEGAL_FUNCTION,ILLEGAL_DATA_ADDRESS,ILLEGAL_DATA_VALUE,ILLEGAL_OBJECT_INSTANCE;
		public int getEnum(){return ordinal();}
		public static err getObj(String name){
			for(err e:values())if(e.name().equals(name))return e;
			return UNKNOWN;
		}
	}

	public static class device {
		private volatile Socket sock;
		private int tid;

		// timeout in seconds, for connecting and for each reply
		public synchronized void Connect(String host,int port,int timeout){
			// Disconnect runs first, so a failed connect leaves sock null; the failure is
			// swallowed, and callers must check IsConnected.
			Disconnect();
			Socket s=new Socket();
			try{
				s.connect(new InetSocketAddress(host,port),timeout*1000);
				s.setSoTimeout(timeout*1000);
				sock=s;
			}catch(IOException exc){try{s.close();}catch(IOException e){}}
		}

		public boolean IsConnected(){return sock!=null;}

		public void Disconnect(){
			Socket s=sock;
			sock=null;
			if(s!=null)try{s.close();}catch(IOException exc){}
		}

		public String ReadObjStr(int instance,int property) throws IOException{
			byte[] pdu=request(0x41,instance,property,null);
			// A reply holds the function, a byte count, then the text, so 41 04 "12.5" gives
			// "12.5".
			return new String(pdu,2,pdu[1]&0xff,StandardCharsets.US_ASCII);
		}

		public void WriteObj(int instance,int property,String value) throws IOException{
			request(0x42,instance,property,value.getBytes(StandardCharsets.US_ASCII));
		}

		private synchronized byte[] request(int fn,int instance,int property,byte[] data) throws IOException{
			Socket s=sock;
			if(s==null)throw new IOException("not connected");
			tid=(tid+1)&0xffff;
			DataOutputStream out=new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			// The length counts unit, function, instance and property (6 bytes), plus a count byte
			// and the text when writing, so "42.5" gives 11.
			out.writeShort(tid);out.writeShort(0);out.writeShort(data==null?6:7+data.length);out.writeByte(1);
			out.writeByte(fn);out.writeShort(instance);out.writeShort(property);
			if(data!=null){out.writeByte(data.length);out.write(data);}
			out.flush();
			DataInputStream in=new DataInputStream(s.getInputStream());
			int id=in.readUnsignedShort();
			in.readUnsignedShort();
			byte[] pdu=new byte[in.readUnsignedShort()-1];
			in.readUnsignedByte();
			in.readFully(pdu);
			// Checked only after the whole frame is read, so the stream stays aligned for the next
			// request.
			if(id!=tid)throw new IOException("wrong transaction");
			// Codes 1 to 4 pick err by ordinal, so 3 gives ILLEGAL_DATA_VALUE; other codes give
			// UNKNOWN.
			if(pdu[0]==(byte)(fn|0x80))throw new IOException(err.values()[pdu[1]>0&&pdu[1]<5?pdu[1]:0].name());
			return pdu;
		}
	}
}
