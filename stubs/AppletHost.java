// Stand-in for the browser: runs ChnSet in a window with its code base and "Instance" parameter, and stops it
// when the window closes.
package stubs;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import javax.swing.JApplet;
import javax.swing.JFrame;

import prireRa.ChnSet;

@SuppressWarnings("removal")
public class AppletHost {
	public static JFrame open(JApplet applet,String codeBase,String instance) throws MalformedURLException{
		URL url=new URL(codeBase);
		applet.setStub(new AppletStub(){
			// isActive always gives true here, while a real applet host gives true only between
			// start and stop.
			public boolean isActive(){return true;}
			public URL getDocumentBase(){return url;}
			public URL getCodeBase(){return url;}
			public String getParameter(String name){return name.equals("Instance")?instance:null;}
			public AppletContext getAppletContext(){return null;}
			public void appletResize(int width,int height){}
		});
		JFrame frame=new JFrame("ChnSet");
		frame.add(applet);
		frame.setSize(140,100);
		applet.init();
		applet.start();
		frame.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){applet.stop();applet.destroy();frame.dispose();}
		});
		frame.setVisible(true);
		return frame;
	}

	public static void main(String[] args) throws MalformedURLException{open(new ChnSet(),args[0],args[1]);}
}
