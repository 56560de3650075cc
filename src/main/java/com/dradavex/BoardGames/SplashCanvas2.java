package com.dradavex.BoardGames;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

class SplashCanvas2 extends FullCanvas implements Runnable {
	private int screenWidth = getWidth();
	private int screenHeight = getHeight();
	private int centerX = screenWidth>>1;
	private int centerY = screenHeight>>1;
	private int logoTop, logoLeft, logoRight;
	private int slideX;
	private int slideExtra;
	
	private Image background;
	private Image logo;
	private String title;
	private AppHost app;
	private static final Font titleFont = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public static Canvas createSplash (AppHost app) {
		SplashCanvas2 canvas = new SplashCanvas2 (app, null);
		new Thread (canvas).start();
		return canvas;
	}
	
	public static Canvas createTitleSplash (String title) {
		SplashCanvas2 canvas = new SplashCanvas2 (null, title);
		canvas.slideX = Integer.MIN_VALUE;
		return canvas;
	}
	
	private SplashCanvas2 (AppHost app, String title) {
		slideX = screenWidth;
		try {
			background = Image.createImage("/res/mf0.png");
			logo = Image.createImage("/res/classic.png");
		} catch (Exception ex) {
                }
		// The logo's size is used directly here; slideExtra is the part of the logo's height below
		// the 35-pixel band that slides.
		slideExtra=logo.getHeight ()-35;
		logoTop = centerY-17;
		logoLeft = centerX-(logo.getWidth()>>1);
		logoRight = logoLeft+logo.getWidth()-10;
		this.title = title;
		this.app = app;
	}
	
	public void run () {
		
		slideX = screenWidth;
		repaint ();
		long time;
		
		// slideX falls 6 pixels every 80 ms, but only while the canvas is shown. On a 176-pixel
		// screen it runs from 176 to -88: 45 steps, about 3.6 seconds.
		while (slideX >= -centerX) {
			try { Thread.sleep (80); } catch (InterruptedException ie) { }
			
			if (!isShown())
				continue; // wait to be shown
			
			repaint (0, logoTop, screenWidth, 35+slideExtra);
			slideX -= 6;
		}
		
		time = System.currentTimeMillis();
		// The time onSplashDone takes is padded to at least one second before startApp runs.
		app.onSplashDone ();
		time = System.currentTimeMillis()-time;
		/* Keep the splash up for at least a second */
		if (time < 1000)
			try {  Thread.sleep (1000-time); } catch (InterruptedException ie) { }
		
		try {
			app.startApp ();
		} catch (MIDletStateChangeException ex) {
		}
	}
	
	public void paint (Graphics g) {
		g.setColor (0);
		g.fillRect (0, 0, screenWidth, screenHeight);
		g.drawImage (background, centerX, centerY, Graphics.HCENTER|Graphics.VCENTER);
		
		if (title != null) {
			g.setColor (0xffffff);
			g.setFont (titleFont);
			g.drawString (title, centerX, screenHeight-(centerY>>2), Graphics.BOTTOM|Graphics.HCENTER);
			if (slideX == Integer.MIN_VALUE)
				g.drawString ("\u00A92004 Sample Studio Ltd.", centerX, (centerY>>2), Graphics.TOP|Graphics.HCENTER);
		}
		
		g.setClip (0, logoTop, screenWidth, 35);
		
		// While slideX is at or to the right of the logo's left edge, the logo shows from
		// slideX+38 to logoRight and its leftmost 40 pixels are drawn at slideX, so a head slides
		// left and uncovers the logo behind it.
		if (slideX >= logoLeft) {
			g.clipRect (slideX+38, logoTop, logoRight-(slideX+38), 35);
			g.drawImage (logo, centerX, logoTop, Graphics.TOP|Graphics.HCENTER);
			
			g.setClip (0, logoTop, screenWidth, 35);
			g.clipRect (slideX, logoTop, 40, 35);
			g.drawImage (logo, slideX, logoTop, Graphics.TOP|Graphics.LEFT);
		} else if (slideX== Integer.MIN_VALUE) {
			g.drawImage (logo, centerX, logoTop, Graphics.TOP|Graphics.HCENTER);
		} else if (logoLeft-slideX < centerX) {
			g.drawImage (logo, centerX, logoTop, Graphics.TOP|Graphics.HCENTER);
			if (slideExtra == 0)
				return;
			g.setColor (0xffffff);
			g.setClip (centerX-(logoLeft-slideX), logoTop+35, 1+((logoLeft-slideX)<<1), slideExtra);
			g.fillRect (centerX-(logoLeft-slideX), logoTop+35,  1, slideExtra);
			g.fillRect (centerX+(logoLeft-slideX), logoTop+35,  1, slideExtra);
			g.drawImage (logo, centerX, logoTop, Graphics.TOP|Graphics.HCENTER);
			
		} else {
			g.setClip (0, logoTop, screenWidth, 35+slideExtra);
			g.drawImage (logo, centerX, logoTop, Graphics.TOP|Graphics.HCENTER);
		}
	}
	
	
}
