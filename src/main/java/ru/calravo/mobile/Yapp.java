/*
 * Reads the application properties into Config (referral id, version string, server socket URL
 * with defaults), then, on a start that doesn't follow a pause, brings up the client in a fixed
 * order: palette, Boot, settings and screens, SMS push registration, the App canvas, a wait for
 * its layout, the server connection, device and PIM detection, glyphs, the ticker thread, the
 * login form and the PacketSender. destroy undoes this by saving state, stopping the reader and
 * sender loops, shutting Boot down and releasing App before giving up the display.
 */
package ru.calravo.mobile;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Boot;
import unnamed.ColorPalette;
import unnamed.Config;
import unnamed.DeviceInfo;
import unnamed.Glyphs;
import unnamed.PacketReader;
import unnamed.PacketSender;
import unnamed.StringUtil;

public class Yapp extends MIDlet {
	public static final boolean DEBUG = false;
	public static Yapp yapp;
	public static Display display;

	private static boolean paused = false;
	
	public static String referralId;
	public static boolean loggedIn = false;
	
	protected void startApp() {
		referralId = getAppProperty("Easter-Egg");
		if (referralId == null)
			referralId = "6666";
		
		// For example MIDlet-Name "Chat", MIDlet-Version "1.2" and Build "7" give "Chat 1.2#7";
		// without Build the "#" part is left off.
		Config.version = getAppProperty("MIDlet-Name") + " " + getAppProperty("MIDlet-Version");
		String buildId = getAppProperty("Build");
		if (buildId != null)
			Config.version += "#" + buildId;

		String url = getAppProperty("URL");
		String port = getAppProperty("PORT");
		Config.serverKey = getAppProperty("Key");
		if (url != null && url.length() > 0)
			Config.serverUrl = "socket://" + url;
		else
			Config.serverUrl = "socket://messenger.example";
		
		if (port != null && port.length() > 0)
			Config.serverUrl = Config.serverUrl + ":" + port;
		else 
			Config.serverUrl = Config.serverUrl + ":6666";
		
		System.out.println("Host: " + Config.serverUrl);
		
		// yapp must be set before setMinimized is used, because that method calls platformRequest
		// through it.
		yapp = this;

		display = Display.getDisplay(this);
		
		// paused is never cleared, so any startApp after pauseApp only re-reads the properties and
		// skips the whole start-up.
		if (!paused) {
			
			ColorPalette.init();
			Config.platform = StringUtil.detectPlatform();

			new Boot();
			App.initSettings();
			App.initScreens();
			
			String connections[] = PushRegistry.listConnections(false);
			if (connections.length > 0) {
				for (int i = 0; i < connections.length; i++) {
					if (connections[i].startsWith("sms://:10000")) {
						Config.smsPush = false;
					}
				}
			}
			if (Config.smsPush) {
				try {
					PushRegistry.registerConnection(
							"sms://:10000", "ru.calravo.mobile.Yapp", "*");
				} catch (Exception e) {
				}
			}

			display.setCurrent(new App());
			
			// wait until the canvas has been laid out
			while (App.screenWidth == 0) {
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
			}
			// Connection errors are swallowed so that start-up still reaches the login form.
			try {
				App.connect();
			} catch (Exception e) {
			}

			Config.device = DeviceInfo.detect();

			
			String pimVersion = System.getProperty("microedition.pim.version"); 
			if (pimVersion != null && pimVersion.length() > 0) {
				Config.pimAvailable = true;
			}
			
			Glyphs.init();
			
			// The ticker must be built here before tickerThread can be started.
			App.initTicker();
			
			App.tickerThread.start();
			PacketReader.showLoginForm();

			new PacketSender();
		}		
		
	}

	protected void pauseApp() {
		paused = true;
	}

	protected void destroyApp(boolean unconditional) {
		destroy();
	}
	
	/**
	 * saveState runs first, while App's state is still live; the display is cleared only after
	 * every loop is stopped, just before notifyDestroyed.
	 */
	public void destroy() {
		App.saveState();

		PacketSender.running = false;
		PacketReader.running = false;

		Boot.shutdown();

		App.release();

		setDisplay(null);
		notifyDestroyed();
	}
	
	/**
	 * While the App canvas is current, callers get App.mainScreen instead of the canvas.
	 */
	public static Object getCurrentDisplay() {
		Displayable current = display.getCurrent();
		return current instanceof App 
			? App.mainScreen : current;
	}

	/**
	 * An argument that is neither null nor a Displayable changes nothing.
	 */
	public static void setDisplay(Object displayable) {
		if (displayable instanceof Displayable) {
			display.setCurrent((Displayable)displayable);
		} else if (displayable == null) {
			display.setCurrent(null);
		} else
			return;
	}

	/**
	 * The display is cleared first; the native menu URL is chosen by Config.platform, and a
	 * refused request is ignored.
	 */
	public static void setMinimized() {
		setDisplay(null);
		try {
			yapp.platformRequest(
					Config.platform == 4 
					? "native://NAT_MAIN_MENU" : "native://ELSE_STR_MYMENU");
		} catch (Exception e) {
		}
	}

}
