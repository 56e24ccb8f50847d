/*
 * Loads a platform-specific native library and exposes window, sound and shell helpers backed by
 * it. A static block picks the base library name. loadJNILibrary or loadJNILibraryNoPath must run
 * first to set JNI_LOADED and USE_WIN_JNI, which DesktopIndicator and the wrappers here check
 * before any native call. Most wrappers do nothing, or return 0, when the Windows library is not
 * in use, and they print link errors instead of throwing.
 */
package com.meltatra.im.jni;

import com.meltatra.im.util.BrowserLauncher;
import com.meltatra.im.util.PlatformUtil;

import java.awt.Frame;
import java.io.File;

public class JNILink 
{
	
	/**
	 * Set only by loadLibrary; it stays false on platforms other than Windows, Sun and Linux.
	 */
	public static boolean JNI_LOADED=false;
	public static boolean USE_WIN_JNI=false;
	
	public static String JNI_FILE_NAME ;
	
	/**
	 * Shared by both sound methods, so a link error in either one turns native sound off for both.
	 */
	private static boolean PLAY_NATIVE_SOUND=true;	
	
	private static boolean BLINK_WIN32_WIN=true;	

	static {
		// On Windows the base name is fixed; elsewhere it embeds the OS name and architecture, and
		// System.mapLibraryName later adds the platform prefix and suffix.
		if (PlatformUtil.isWin()){
			JNI_FILE_NAME = "libiim_Win32";
		}else{
			String osTag=PlatformUtil.getOSName() + "_" + PlatformUtil.getOSArch();
	    		JNI_FILE_NAME = "iim_"+osTag;
		}
	}	

	private native static void nativeBlinkWindow(String title) throws UnsatisfiedLinkError;
	private native static long nativeBringWindowToFront(String title) throws UnsatisfiedLinkError;
	private native static void nativeAlwaysOnTop(String title) throws UnsatisfiedLinkError;
	private native static void nativeAlwaysOnTopOff(String title) throws UnsatisfiedLinkError;
	private native static void nativePlaySound(String soundFilePath) throws UnsatisfiedLinkError;
	private native static void nativePlaySoundStrong(String soundFilePath) throws UnsatisfiedLinkError;	
	private native static int nativeShellExecute(byte[] url) throws UnsatisfiedLinkError;
	private native static long nativeSetActiveWindowEx(long hwnd) throws UnsatisfiedLinkError;
	private native static long nativeGetActiveWindowEx() throws UnsatisfiedLinkError;
	private native static void nativeIsIdle(int seconds) throws UnsatisfiedLinkError;
	private native static int nativeIsActive() throws UnsatisfiedLinkError;
	private native static long nativeToTop(long hwnd) throws UnsatisfiedLinkError;
	
	public static void loadJNILibrary() {
		
		// Loads the platform's file of the library name (libiim_linux_amd64.so, libiim_Win32.dll)
		// from the user directory.
		File f=new File( PlatformUtil.getUserDir(), System.mapLibraryName(JNI_FILE_NAME));		
		loadLibrary(f.toString());
	}
	/**
	 * The bare name is not an absolute path, so loadLibrary resolves it through System.loadLibrary
	 * on java.library.path.
	 */
	public static void loadJNILibraryNoPath()
	{
		loadLibrary(JNI_FILE_NAME);
	}	
	private static void loadLibrary(String libraryName)
	{
		if(PlatformUtil.isWin() || PlatformUtil.isSun() || PlatformUtil.isLinux()) {
		
			System.out.println ("\n[jni] Loading library "+libraryName);
			
			try {
								
				// An absolute path goes to System.load; any other string is treated as a library
				// name and searched for on java.library.path.
				if (new File(libraryName).isAbsolute())
					System.load(libraryName);
				else
					System.loadLibrary(libraryName);	

				if(PlatformUtil.isWin())
					USE_WIN_JNI=true;

				JNI_LOADED=true;
			} catch (Throwable e) {
				System.out.println(  "[jni] Library not Loaded: "+e );
				System.out.println(  "[jni] Library path: " +System.getProperty("java.library.path") );
				e.printStackTrace();
	
				USE_WIN_JNI=false;
				JNI_LOADED=false;
				
			}
		}
	}
	public static long getActiveWindow(){
		if(USE_WIN_JNI) {
		try {
			return nativeGetActiveWindowEx();
		} catch(UnsatisfiedLinkError x) {
			System.out.println("[jni] "+x);
		}
		}
		return 0;
	}
	/**
	 * Returns true whenever the native call returns without an UnsatisfiedLinkError; the native
	 * int result is not read, and USE_WIN_JNI is not checked.
	 */
	public static boolean isActive(){
		try {
			nativeIsActive();
			return true;
		} catch(UnsatisfiedLinkError x) {
			System.out.println("[jni] "+x);
			return false;
		}
	}	
	public static boolean isIdle(int seconds){
		try {
			nativeIsIdle(seconds);
			return true;
		} catch(UnsatisfiedLinkError x) {
			System.out.println("[jni] "+x);
			return false;
		}
	}			
	
	public static long setActiveWindow( long handle  ){	
		// Zero or negative handles return 0 without a native call, the same value as the
		// non-Windows fallback.
		if (handle <= 0) return 0;
		
		if(USE_WIN_JNI) {
		try {
			return nativeSetActiveWindowEx(handle);
		} catch(UnsatisfiedLinkError x) {
			System.out.println("[jni] "+x);
		}
		}
		return 0;
	}

	
	public static void flashWindow(Frame f){
		if(f==null || !f.isVisible()) return;
		flashWindow(f.getTitle());
	}
	
	/**
	 * After one link error BLINK_WIN32_WIN stays false, so later calls skip the native side
	 * without printing anything.
	 */
	public static void flashWindow(String title){
	
		if(USE_WIN_JNI && BLINK_WIN32_WIN) {
		try {
			nativeBlinkWindow(title);
		} catch(UnsatisfiedLinkError x) {
			BLINK_WIN32_WIN=false;
		}
		} 
	}

	/**
	 * Passes the frame's title, the same key the other title-based wrappers hand to native code.
	 */
	public static void toFront(Frame f){
		toFront( f.getTitle() );
	}
	
	public static long toFront(String title){	
		if(USE_WIN_JNI) {
		try {
			return nativeBringWindowToFront(title);
		} catch(UnsatisfiedLinkError x) {
			System.out.println(x);
		}
		}
		return 0;
	}
	
	public static long toTop(long handle){	
	
		if(USE_WIN_JNI) {
		try {
			return nativeToTop(handle);
		} catch(UnsatisfiedLinkError x) {
			System.out.println(x);
		}
		}
		return 0;
	}
	


	public static void alwaysOnTop(Frame f, boolean b){
		if(f==null || !f.isVisible()) return;
		alwaysOnTop(f.getTitle(), b);
	}
	public static void alwaysOnTop(String title, boolean b){
		
		if(USE_WIN_JNI) {
		if(b){
			try {		
				nativeAlwaysOnTop(title);
			} catch(UnsatisfiedLinkError x) {
				System.out.println(x);
			}
		}else{
			try {		
				nativeAlwaysOnTopOff(title);
			} catch(UnsatisfiedLinkError x) {
				System.out.println(x);
			}
		}
		}
	}
	
	public static void playWinSound(String wavFilePath) {
		if(USE_WIN_JNI && PLAY_NATIVE_SOUND) {
		try {
			nativePlaySound(wavFilePath);		
		} catch(UnsatisfiedLinkError x) {
			System.out.println(x);
			PLAY_NATIVE_SOUND=false;
		}
		}
	}
	
	public static void playWinSoundStrong(String wavFilePath) {
		if(USE_WIN_JNI && PLAY_NATIVE_SOUND) {
		try {
			nativePlaySoundStrong(wavFilePath);		
		} catch(UnsatisfiedLinkError x) {
			System.out.println(x);
			PLAY_NATIVE_SOUND=false;
		}
		}
	}	
	
	/**
	 * On Windows this returns the native result, or -1 if the native call throws; on other
	 * platforms the name is opened with BrowserLauncher instead.
	 */
	public static int executeWinApp(String name) {
	
		int n=-1;
		if(USE_WIN_JNI) {
			try {		
					
				n= nativeShellExecute(name.getBytes());
				System.out.println ("[jni] ShellExecute: "+name +" rc="+n);
				
			} catch(UnsatisfiedLinkError x) {
				System.out.println(x);
			} catch (Exception e) {
				System.out.println(e);
				
			} catch (Throwable e) {
			}
		}else {
			// the browser fallback always reports success
			n=0;
			try {		
				BrowserLauncher.openURL(name);
			} catch(Exception x){
				System.out.println(x);
			} catch (Throwable e) {
			}
		}
		
		return n;
	}



}
