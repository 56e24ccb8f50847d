/*
 * Wraps a native system-tray icon: it keeps an image handle and tooltip, hands them to native
 * methods that show, refresh or hide the icon and build its popup menu, and passes mouse and menu
 * events on to registered listeners. Each native-backed method first checks JNILink.JNI_LOADED. If
 * the library is absent it returns quietly, or returns -1 from loadImage. Link errors and other
 * exceptions are printed rather than thrown. A handle from loadImage is shown by the constructor
 * or update and released with freeImage.
 */
package com.meltatra.im.jni;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Vector;

public class DesktopIndicator 
{
	/**
	 * Handle from loadImage; -1 is the same value loadImage returns on failure.
	 */
	private int image=-1;
	private String tooltip="";
	private Vector listeners=new Vector();
	private int handler=0;
	
	public final static int POPUP_MENUITEM=1;
	public final static int POPUP_SEPARATOR=2;
	
	private synchronized static native int nativeLoadImage(byte[] fileName) throws UnsatisfiedLinkError;			
	private synchronized static native void nativeFreeImage(int image) throws UnsatisfiedLinkError;	
	private synchronized native void nativeEnable(int image, String tooltip) throws UnsatisfiedLinkError;		
	private synchronized native boolean nativeSetupPopup(String[] menuLabels, int[] menuTypes, int size) throws UnsatisfiedLinkError;			
	private synchronized native void nativeDisable() throws UnsatisfiedLinkError;
	private synchronized static native int getMouseX() throws UnsatisfiedLinkError;
	private synchronized static native int getMouseY() throws UnsatisfiedLinkError;

	
	/**
	 * The x and y come from two separate native calls, so they are read one after the other.
	 */
	public static Point getMousePos()
	{			
		return new Point( getMouseX(), getMouseY() );
	}
	public DesktopIndicator(int image, String tooltip)
	{
		this.image=image;
		this.tooltip=tooltip;
		if(!JNILink.JNI_LOADED) {
			return ;
		}
		try {		
			nativeEnable(image, tooltip);
		} catch(UnsatisfiedLinkError x) {
			System.out.println(x);
		} catch(Exception x){
			System.out.println(x);
		}
	}	
	
	/**
	 * The path goes over as bytes in the platform default charset; a null name throws
	 * NullPointerException, which is caught below, so it too yields -1.
	 */
	public static int loadImage(String fileName){
		if(!JNILink.JNI_LOADED) {
			return -1;
		}
		try {		
			return nativeLoadImage(fileName.getBytes());
		} catch(UnsatisfiedLinkError x) {
			System.out.println(x);
		}catch(Exception x){
			System.out.println(x);
		}
		return -1;
	}
	
	public static void freeImage(int image){
		if(!JNILink.JNI_LOADED) {
			return ;
		}
		try {		
			nativeFreeImage(image);
		} catch(UnsatisfiedLinkError x) {
			System.out.println(x);
		}catch(Exception x){
			System.out.println(x);
		}	
	}

	public void show(){
		if(!JNILink.JNI_LOADED) {
			return ;
		}
		try {		
				nativeEnable(image, tooltip);
		} catch(UnsatisfiedLinkError x) {
			System.out.println(x);
		}catch(Exception x){
			System.out.println(x);
		}		
	}
	
	/**
	 * Unlike the constructor, this changes the stored image and tooltip only when the library is
	 * loaded; nativeEnable is called again to refresh the icon.
	 */
	public void update (int image, String tooltip ){
		if(!JNILink.JNI_LOADED) {
			return ;
		}
		this.image=image;
		this.tooltip=tooltip;
		try {		
			nativeEnable(image, tooltip);
		} catch(UnsatisfiedLinkError x) {
			System.out.println(x);
		} catch(Exception x){
			System.out.println(x);
		}
	}
	
	public void hide(){
		if(!JNILink.JNI_LOADED) {
			return ;
		}
		try {		
			nativeDisable();
		} catch(UnsatisfiedLinkError x) {
			System.out.println(x);
		}catch(Exception x){
			System.out.println(x);
		}	
	}

	/**
	 * Labels, types and size go to the native side unchanged, and POPUP_MENUITEM and
	 * POPUP_SEPARATOR are the type codes declared above; a false result is only logged.
	 */
	public void setPopupMenu( String[] menuLabels, int[] menuTypes, int size){
		if(!JNILink.JNI_LOADED) {
			return ;
		}
		try{		
			if (nativeSetupPopup(menuLabels,menuTypes, size) == false) {
				System.out.println("There was an error creating the system tray popup menu");
			}		
		} catch(UnsatisfiedLinkError x) {
			System.out.println(x);
		} catch(Exception x){
			System.out.println(x);
		}
	}
	
	
	public void fireMousePressed(int button) {
		
		// Button 0 becomes command "Left" and any other value becomes "Right", so 1 and 2 both
		// report "Right".
		ActionEvent evt=new ActionEvent(this, 0, button==0?  "Left" : "Right" );		

		// Iterating over a clone lets a listener add or remove listeners during dispatch without
		// disturbing this loop; such changes apply from the next event.
		Vector l=(Vector)listeners.clone();
		for(Enumeration e=l.elements(); e.hasMoreElements(); ) {
			DesktopIndicatorListener listener=(DesktopIndicatorListener)e.nextElement();
			listener.onDesktopIndicatorMousePressed(evt);
		}
	}
	public void fireMouseDblClicked(int button) {
		ActionEvent evt=new ActionEvent(this, 0, button==0?  "Left" : "Right" );

		Vector l=(Vector)listeners.clone();
		for(Enumeration e=l.elements(); e.hasMoreElements(); ) {
			DesktopIndicatorListener listener=(DesktopIndicatorListener)e.nextElement();
			listener.onDesktopIndicatorMouseDblClicked(evt);
		}
	}
	public void firePopupClicked(int menuID)
	{
		Vector l=(Vector)listeners.clone();
		for(Enumeration e=l.elements(); e.hasMoreElements(); ) {
			DesktopIndicatorListener listener=(DesktopIndicatorListener)e.nextElement();
			listener.onDesktopIndicatorPopupClicked(menuID);
		}
	}	
	
	public void addDesktopIndicatorListener(DesktopIndicatorListener listener)
	{
		listeners.addElement(listener);
	}
	public void removeDesktopIndicatorListener(DesktopIndicatorListener listener)
	{
		listeners.removeElement(listener);
	}
	protected void finalize() {
		
	}

}
