/*
 * Drives the client's status window and the Windows tray icon for a ChatClient. showBuddyList
 * creates the Communicator the first time the buddy list is enabled or requested, and the status,
 * refresh and reset methods forward to it after that. The tray icon is built by copying an icon
 * resource into the data directory, loading it through the native DesktopIndicator, and attaching
 * a listener and a five-slot popup menu. removeTrayIcon releases the image and the listener and
 * clears the field, so the icon can be built again. updateGroups and setAvailable use communicator
 * without a null check, so showBuddyList must have run first.
 */
package unnamed;

import com.meltatra.im.jni.DesktopIndicator;
import com.meltatra.im.jni.JNILink;
import com.meltatra.im.net.Destination;
import com.meltatra.im.util.FileUtility;
import com.meltatra.im.util.PlatformUtil;
import com.meltatra.im.util.SafeResourceBundle;

import java.io.File;
import java.net.URL;

import javax.swing.SwingUtilities;

/**
 * Owns the status connection (communicator) and, on Windows, the tray icon. communicator stays
 * null until showBuddyList creates it, and most methods do nothing until then.
 */
public class BuddyListManager {
    static SafeResourceBundle resources = new SafeResourceBundle("com.meltatra.im.client.swing.swing");
    /**
     * Stays null when loading the brand bundle throws; initTrayIcon then takes the tray title from
     * resources instead.
     */
    static SafeResourceBundle brandResources = null;
    static {
		try {
			brandResources = new SafeResourceBundle("com.sun.im.desktop.brand.brand");
		} catch (Exception e) {
			// Ignore
		}
    }
    
    private Communicator communicator;
    private ChatClient owner;
    private DesktopIndicator    trayIndicator = null;
    private int                 trayIconId = -1;
    private TrayIconListener    trayListener = null;
    
    public BuddyListManager(ChatClient client) {
        owner = client;
    }

    public final void initialize() {
        // On a repeat initialization the existing communicator is reinitialized and its previous
        // status restored; a first call finds it null and only sets up the tray.
        if(communicator != null) {
            AppConfig.log("DEBUG: BuddyList.<init>: communicator is not null");
            communicator.reinitialize();
            AppConfig.log("in BuddyList/init()");
            communicator.revertPreviousStatus();
        }
        // The tray icon is created only when none exists, only on Windows, and only when the
        // user's preferences enable it; initTrayIcon applies further checks of its own.
        if (trayIndicator == null) {
            if (PlatformUtil.isWin()) {
            	if (PreferenceProperties.isTrayIconEnabled(AppState.getPreferences())) {
                    initTrayIcon();
            	}
            }
        }
    }
    
    public final void shutdownCommunicator() {
        if (communicator != null) {
            communicator.shutdown();
        }
    }


    public final void setStatusMessage(String mesg) {
        if (communicator != null) {
            communicator.setStatusMessage(mesg);        
        }

    }

    public final void revertStatus() {
        if(communicator != null) { 
            AppConfig.log("in revertPreviousStatus");
            communicator.revertPreviousStatus();
        }
     }

    public final void refresh() {
        if(communicator != null) {
            communicator.refresh();
        }
    }
    
    /**
     * The communicator is prepared for reset before the tray icon is removed and completed after
     * it; both communicator steps are skipped while it is null, but tray removal always runs.
     */
    public final void reset() {
        if (communicator != null) {
            communicator.prepareReset();
        }
        removeTrayIcon();
        if (communicator != null) {
            communicator.completeReset();
        }
    }
   
    
    public final boolean addRoom(String roomName, String desc, int type, boolean showUserList) { 
        // Returns false without creating anything when the client may not start, when the
        // normalized name already names a room, or when room creation throws.
        if (!ChatClient.canStart()) {
            return false;
        }
            
        Destination destination = null;
        // Normalizing first means the duplicate check and the created room use the same form of
        // the name.
        roomName = AppConfig.normalizeName(roomName);
        
        // check if the room is already existing
        if (RoomManager.findRoom(roomName) != null) {
            FrameRegistry.showError(resources.getString("BuddyList_Room_already_exists"));
            return false;
        }

        try {
            destination = RoomManager.createRoom(roomName, type,
                                      Communicator.getCurrentPrincipal());
            
        } catch(Exception e){
            e.printStackTrace(); 
            System.out.println("BuddyList / addRoom():"+e); 
            return(false);
        }
        // The flag is stored on the destination as the string "true" or "false", not as a boolean.
        if(showUserList) { 
            destination.setProperty("showuserlist", "true");
        }
        else {
            destination.setProperty("showuserlist", "false");
        }
        updateUI();
        return(true);
    }

    public final void showBuddyList(boolean bCheckProvisioning) {

        AppConfig.log("   DEBUG: showBuddyList()");

        // Only the call that creates the communicator sets this, so the start-up sound plays then
        // and not on later shows.
        boolean isFirstWindow = false;

        // When neither flag is set the method does nothing, and no communicator is created.
        if(AppConfig.buddyListEnabled || AppConfig.buddyListRequested) {
            if (communicator == null) {
                AppConfig.log("   DEBUG: new Communicator()");
                communicator = new Communicator();
                isFirstWindow = true;
            }
            FrameRegistry.showBuddyList(communicator, bCheckProvisioning, true);

            if (isFirstWindow) {
                SoundManager.playSound(SoundManager.soundOnSound);
            }
        }
    }

    public final void updateUI() {
        // The refresh task runs later on the Swing event thread, so updateUI may be called from
        // any thread.
        SwingUtilities.invokeLater(new BuddyListRefreshTask(this, null));
    }

    public final void updateGroups(String[] groups, String mesg) {
        communicator.updateGroups(groups, mesg);
    }

    public final void setAvailable(boolean available) {
        communicator.setAvailable(available);
    }
    
    public final void processPendingEvents() {
    	AppConfig.taskQueue.addRunnable(new StartupTask(null));
    }


    public final void initTrayIcon() {
        // Returns early if an icon already exists, tray icons are disabled in the configuration,
        // or the native library did not load, so repeated calls never build a second icon.
        if (trayIndicator != null || AppConfig.trayIconDisabled || ! JNILink.JNI_LOADED) {
            return;
        }
        // The first resource is preferred and the second is the fallback; the bytes are written to
        // tray_icon.ico in the data directory because DesktopIndicator.loadImage is given a file
        // path.
        URL resource = getClass().getResource("/com/sun/im/desktop/brand/sunIM_tray.ico");
        if (resource == null) {
		    resource = getClass().getResource("/com/sun/im/desktop/brand/tray_icon.ico");
		}
        byte[] icon = PageLoader.loadUrlBytes(resource, false);
        File iconFile = new File(ClientFiles.dataDir);

        File abs = new File(iconFile, "tray_icon.ico");
        FileUtility.save(abs, icon);
        AppConfig.log("BuddyList.initTrayIcon(): tray icon absolute path: " + abs.getAbsolutePath());
        
        trayIconId = DesktopIndicator.loadImage(abs.getAbsolutePath());

        // A result of -1 means loading failed; the method returns with trayIndicator still null,
        // so isTrayIconVisible stays false and a later call can try again.
        if (trayIconId == -1) {
        
            System.err.println("Could not load the image file " + abs.getAbsolutePath());
            // tray icon creation fails
            return;
        }
        AppConfig.log("BuddyList.initTrayIcon(): image loaded: " + abs.getAbsolutePath());
        String title = null;

        if (brandResources != null) {
            title = brandResources.getString("messenger.name");
        } else {
            title = resources.getString("IPlanet_Instant_Messenger");
        }
        
        AppConfig.log("BuddyList.initTrayIcon(): Creating _trayIcon");
        trayIndicator = new DesktopIndicator(trayIconId, title);
        AppConfig.log("BuddyList.initTrayIcon(): Adding _trayIcon");
        trayListener = new TrayIconListener(this);
        trayIndicator.addDesktopIndicatorListener(trayListener);
        AppConfig.log("BuddyList.initTrayIcon(): _trayIcon added");
        // The five slots hold three labelled items with empty strings between them; the loop below
        // gives entries 0, 2 and 4 flag 1 and entries 1 and 3 flag 2.
        int numOfMenuEntries = 5;
        
		String traymenu[] = new String[numOfMenuEntries];
		traymenu[0] = resources.getString("mi_traypopup_ShowMessenger");
    	traymenu[1] = "";
    	traymenu[2] = resources.getString("mi_traypopup_Settings");
    	traymenu[3] = "";
    	traymenu[4] = resources.getString("mi_traypopup_Exit");
    	int flags[] = { 0, 0, 0, 0, 0 };
    	// empty entries become separators
    	for (int i = 0; i < flags.length; i++) {
			if (traymenu[i].length() > 0) {
				flags[i] = 1;
			} else {
				flags[i] = 2;
			}
		}

        AppConfig.log("BuddyList.initTrayIcon(): Calling setPopupMenu");
		trayIndicator.setPopupMenu(traymenu, flags, 0);
        AppConfig.log("BuddyList.initTrayIcon(): setPopupMenu returned");
        
    }

    /**
     * Reports whether the icon was created, not whether the native call showed it; a failed image
     * load leaves this false.
     */
    public final boolean isTrayIconVisible() {
        return (trayIndicator != null);
    }

    public final void setTrayIconVisible(boolean visible) {
        // Does nothing off Windows; on Windows each branch acts only when the current state
        // differs from the one asked for.
        if (PlatformUtil.isWin()) {
	    	if (visible) {
	    		if (trayIndicator == null) {
                    AppConfig.log("BuddyList.setTrayIconVisible(): Try to show tray icon");
			    	initTrayIcon();
		    	}
	    	} else {
	    		if (trayIndicator != null) {
                    AppConfig.log("BuddyList.setTrayIconVisible(): Try to hide tray icon");
		    		removeTrayIcon();
		    	}
	    	}
	    }
    }
    
    public final void removeTrayIcon() {
        if (trayIndicator != null) {
            // The native image is freed and the icon hidden before the listener is detached;
            // clearing trayIndicator lets initTrayIcon build it again.
            DesktopIndicator.freeImage(trayIconId);
            trayIndicator.hide();
    	    trayIndicator.removeDesktopIndicatorListener(trayListener);
    	    trayIndicator = null;
    	}
    }

    /**
     * Static access to the private field; returns null before the first showBuddyList.
     */
    static final Communicator getCommunicator(BuddyListManager classInstance) {
    	return classInstance.communicator;
    }
}
