/*
 * Applet that shows one object value from a Modbus device and lets the user write a new value with
 * the SetPoint button. init picks the host and instance, connects, then starts two workers that
 * share the connection and the applet_running flag: one refreshes the value every second, the
 * other reconnects every two seconds while the link is down. Clicking or typing in the field
 * pauses refresh for ten cycles so the edit is not overwritten.
 */
package prireRa;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import static javax.swing.SwingUtilities.invokeLater;

import modbus.mod;

public class ChnSet extends JApplet {
	private static final long serialVersionUID = 1L;
	
	private String hostAddress;
	static boolean dbug_on=false;
	static String dbug_ip="192.168.92.68";
	static int dbug_obj=8;
	private mod.device comBas=new mod.device();
	private int obj_instance;
	private String obj_string;
	
	public ChnSet() {
		initComponents();
	}

	public void init(){
		// derive the device host from the applet's code base
		hostAddress=getCodeBase().toString().toLowerCase();
		// A file code base has no network host, so localhost is used; otherwise the code base host
		// is the device.
		if(dbug_on)ip_dbug_on();
		else if(hostAddress.startsWith("file"))hostAddress="localhost";
		else{
			hostAddress=getCodeBase().getHost();
		}
		if(!dbug_on){
			obj_string=getParameter("Instance");
			// A missing or malformed Instance leaves obj_instance at 0; Integer.decode also takes
			// hex, so "0x10" gives 16.
			if(obj_string!=null)try{obj_instance=Integer.decode(obj_string);}catch(NumberFormatException exc){}	
		} else obj_instance=dbug_obj;
		// Port 502 is the standard Modbus TCP port; if this attempt fails, ConnectTask keeps
		// retrying.
		comBas.Connect(hostAddress,502,3);
		update_task.execute();	
		connect_task.execute();		
	}

	private void ip_dbug_on(){
		hostAddress=dbug_ip;
	}

	public void destroy(){
		applet_running=false;
		comBas.Disconnect();
	}
	
	private final JPanel panel = new JPanel();
	private final JTextField EbChnVal = new JTextField();
	private final JButton setButton = new JButton();
	
	private volatile boolean applet_running=true;
    private ConnectTask connect_task=new ConnectTask();
    // reconnects to the device every 2 s while the connection is down
    public class ConnectTask extends SwingWorker<Void,Void>{
        @Override
        public Void doInBackground(){
            while(applet_running){ 
            if(!comBas.IsConnected()){ 
            	comBas.Connect(hostAddress,502,3);
            	// destroy may run during the blocking connect, so a connection made afterwards is
            	// closed here.
            	if(!applet_running)comBas.Disconnect();
            	if(comBas.IsConnected()){
            		invokeLater(()->EbChnVal.setEnabled(true));
                    // Shows the value at once after reconnecting rather than waiting for
                    // UpdateTask.
                    initChnDisplay();
                }
            }
            try{Thread.sleep(2000);}catch(InterruptedException exc){}   
        }	
        return null;
        }
    }  

    private UpdateTask update_task=new UpdateTask();
    private volatile boolean update_task_inhibit=false;
    private int update_inhibit_count;
    // refreshes the displayed value every second unless the user is editing it
    public class UpdateTask extends SwingWorker<Void,Void>{
        @Override
        public Void doInBackground(){
        while(applet_running){
        	if(!update_task_inhibit){
        		if(comBas.IsConnected()){
        			initChnDisplay();
        		}	
        	} else synchronized(ChnSet.this){if(update_inhibit_count!=0){
        		update_inhibit_count--;
        		if(update_inhibit_count==0)update_task_inhibit=false;
        	}}
            try{Thread.sleep(1000);}catch(InterruptedException exc){}
        }	
        return null;
        }
    }

    // suspends display refresh for 10 update cycles
    private synchronized void UpdateTaskInhibit(){
    	// Synchronized like the countdown in UpdateTask, so a reset cannot interleave with a
    	// decrement.
    	update_task_inhibit=true;
    	update_inhibit_count=10;
    }

    private void ProcessError(String err_txt){
  	  mod.err er=mod.err.getObj(err_txt);
  	  String err_str="---";
  	  // Modbus exception replies keep the link and show ERR: with the code; any other error
  	  // disables the field and disconnects, which lets ConnectTask reconnect.
  	  switch(er){
  	  case ILLEGAL_FUNCTION:
  	  case ILLEGAL_DATA_ADDRESS:
  	  case ILLEGAL_DATA_VALUE:
  	  case ILLEGAL_OBJECT_INSTANCE:
  	  err_str="ERR:"+er.getEnum();
  	  break;
  	  default:
  	  EbChnVal.setEnabled(false);
  	  comBas.Disconnect();
  	  }
  	  EbChnVal.setText(err_str);
    }

    private void initChnDisplay(){  	  	  
  	  if(!comBas.IsConnected())return;  	  	  
  	  try{
  	  // Runs on worker threads, so the text is set through invokeLater on the event thread.
  	  String v=comBas.ReadObjStr(obj_instance,85);
  	  invokeLater(()->EbChnVal.setText(v));
  	  }catch(IOException iox){invokeLater(()->ProcessError(iox.getMessage()));}
    }

    private void updateChnDisplay(){
    	if(!comBas.IsConnected())return; 
    	try{
  	  // Writes the field text unchanged to the same property initChnDisplay reads.
  	  comBas.WriteObj(obj_instance,85,EbChnVal.getText());
    	}catch(IOException iox){ProcessError(iox.getMessage());}
    }

	private void initComponents() {
            // Null layout: a 90x48 panel with the field above the button.
            getContentPane().setLayout(null);	   

		{
			getContentPane().add(panel);
			panel.setLayout(null);
			panel.setBounds(0, 0, 90, 48);
			{
				 panel.add(EbChnVal);
				EbChnVal.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						UpdateTaskInhibit();
					}
				});
				EbChnVal.addKeyListener(new KeyAdapter() {
					@Override
					public void keyTyped(KeyEvent e) {
						UpdateTaskInhibit();
						
					}
				});
				EbChnVal.setHorizontalAlignment(SwingConstants.CENTER);
				EbChnVal.setText("0.0");
				EbChnVal.setBounds(0, 0, 90, 20);
			}
			{
				 panel.add(setButton);
				setButton.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						updateChnDisplay();
					}
				});
				setButton.setText("SetPoint");
				setButton.setBounds(0, 26, 90, 18);
			}
		}		
	}
}
