// Stand-in for the controller: a Modbus TCP server on port 502 holding, as text, the present value (property 85)
// of the instances named on its command line for modbus.mod to read and write.
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves each Modbus TCP connection on its own thread: function 0x41 returns an instance's stored
 * ASCII text, 0x42 stores a decimal string, and other functions, properties, unknown instances or
 * non-numeric text get an exception reply.
 */
public class ModbusDevice extends Thread {
	public final Map<Integer,String> values=new ConcurrentHashMap<>();
	public final Set<Socket> clients=ConcurrentHashMap.newKeySet();
	private final ServerSocket server=new ServerSocket(502);

	public ModbusDevice(int... instances) throws IOException{
		for(int i:instances)values.put(i,"0.0");
		start();
	}

	public static void main(String[] args) throws IOException{
		new ModbusDevice(java.util.Arrays.stream(args).mapToInt(Integer::parseInt).toArray());
	}

	public void close() throws IOException,InterruptedException{
		server.close();
		for(Socket s:clients)s.close();
		join();
	}

	public void run(){
		try{while(true){Socket s=server.accept();clients.add(s);new Thread(()->serve(s)).start();}}catch(IOException exc){}
	}

	private void serve(Socket s){
		try(s){
			DataInputStream in=new DataInputStream(s.getInputStream());
			DataOutputStream out=new DataOutputStream(s.getOutputStream());
			while(true){
				int tid=in.readUnsignedShort();
				in.readUnsignedShort();
				byte[] pdu=new byte[in.readUnsignedShort()-1];
				int unit=in.readUnsignedByte();
				in.readFully(pdu);
				byte[] reply=answer(ByteBuffer.wrap(pdu));
				out.writeShort(tid);out.writeShort(0);out.writeShort(reply.length+1);out.writeByte(unit);out.write(reply);
				out.flush();
			}
		}catch(IOException exc){}
		clients.remove(s);
	}

	private byte[] answer(ByteBuffer p){
		int fn=p.get()&0xff,code=1;
		if(fn==0x41||fn==0x42){
			int instance=p.getShort()&0xffff,property=p.getShort()&0xffff;
			String text=fn==0x42?new String(p.array(),6,p.get()&0xff,StandardCharsets.US_ASCII):null;
			code=property!=85?2:!values.containsKey(instance)?4:text!=null&&!text.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)")?3:0;
			if(code==0&&text!=null){values.put(instance,text);return new byte[]{(byte)fn,p.get(1),p.get(2),p.get(3),p.get(4)};}
			if(code==0){
				byte[] v=values.get(instance).getBytes(StandardCharsets.US_ASCII);
				return ByteBuffer.allocate(2+v.length).put((byte)fn).put((byte)v.length).put(v).array();
			}
		}
		return new byte[]{(byte)(fn|0x80),(byte)code};
	}
}
