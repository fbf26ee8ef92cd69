/*
 * Runs ChnSet in a window through AppletHost against a ModbusDevice stub. It checks that the field
 * shows and writes an instance's value, shows device exception codes, recovers when the device
 * restarts and drops its link once closed. open takes the field and button as the first two
 * components of the content pane's first panel. Each test makes its own device, which tearDown
 * closes along with the window, since the stub binds the fixed port 502.
 */
package prireRa;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import javax.swing.*;
import org.junit.After;
import org.junit.Test;

import stubs.AppletHost;
import stubs.ModbusDevice;

public class ChnSetTest {
	ModbusDevice dev;
	JFrame frame;
	JTextField field;
	JButton set;

	void open(String instance) throws Exception{
		ChnSet applet=new ChnSet();
		frame=AppletHost.open(applet,"http://127.0.0.1/",instance);
		JPanel panel=(JPanel)applet.getContentPane().getComponent(0);
		field=(JTextField)panel.getComponent(0);
		set=(JButton)panel.getComponent(1);
	}

	void close() throws Exception{
		if(frame!=null)edt(()->{frame.dispatchEvent(new WindowEvent(frame,WindowEvent.WINDOW_CLOSING));return null;});
	}

	@After public void tearDown() throws Exception{
		close();
		if(dev!=null)dev.close();
	}

	// a click in the field first holds off the refresh
	String setPoint(String text) throws Exception{
		edt(()->click(field));
		Thread.sleep(1000);
		// The text is read in the same event-thread task as the click, so the test sees what the
		// click left, such as ERR:3.
		return edt(()->{field.setText(text);click(set);return field.getText();});
	}

	static boolean click(JComponent c){c.dispatchEvent(new MouseEvent(c,MouseEvent.MOUSE_CLICKED,0,0,5,5,1,false));return true;}

	/**
	 * Blocks until c has run on the event thread; an exception from c comes back wrapped in
	 * ExecutionException.
	 */
	static <T> T edt(Callable<T> c) throws Exception{FutureTask<T> f=new FutureTask<>(c);SwingUtilities.invokeLater(f);return f.get();}

	static void waitFor(Callable<Boolean> c) throws Exception{
		// Polls up to 40 times at 100 ms, then asserts once more, so a condition that is still
		// false fails the test.
		for(int i=0;i<40&&!c.call();i++)Thread.sleep(100);
		assertTrue(c.call());
	}

	@Test public void instanceParameterSelectsObject() throws Exception{
		dev=new ModbusDevice(8,9);
		dev.values.put(8,"12.5");
		for(String p:new String[]{"8","0x8"}){close();open(p);waitFor(()->field.getText().equals("12.5"));}
	}

	@Test public void displayFollowsDevice() throws Exception{
		dev=new ModbusDevice(8);
		open("8");
		dev.values.put(8,"3.25");
		waitFor(()->field.getText().equals("3.25"));
	}

	@Test public void setPointWritesField() throws Exception{
		dev=new ModbusDevice(8);
		open("8");
		setPoint("42.5");
		assertEquals("42.5",dev.values.get(8));
	}

	@Test public void deviceExceptionShowsCode() throws Exception{
		dev=new ModbusDevice(8);
		open("8");
		assertEquals("ERR:3",setPoint("abc"));
		assertEquals("0.0",dev.values.get(8));
		assertTrue(field.isEnabled());
		close();
		open("7");
		waitFor(()->field.getText().equals("ERR:4"));
	}

	@Test public void reconnectsWhenDeviceComesUp() throws Exception{
		// No device listens yet when the applet starts, so it has to keep retrying.
		open("8");
		dev=new ModbusDevice(8);
		waitFor(()->field.isEnabled()&&field.getText().equals("0.0")&&dev.clients.size()==1);
		dev.close();
		waitFor(()->!field.isEnabled()&&field.getText().equals("---"));
		dev=new ModbusDevice(8);
		dev.values.put(8,"7.5");
		waitFor(()->field.isEnabled()&&field.getText().equals("7.5"));
	}

	@Test public void closingStopsRefreshAndLink() throws Exception{
		dev=new ModbusDevice(8);
		open("8");
		waitFor(()->dev.clients.size()==1);
		close();
		waitFor(()->dev.clients.isEmpty()&&!frame.isDisplayable());
		dev.values.put(8,"9.0");
		Thread.sleep(1500);
		assertNotEquals("9.0",field.getText());
	}
}
