/*
 * Callbacks that DesktopIndicator invokes for presses, double-clicks and popup-menu selections.
 */
package com.meltatra.im.jni;

import java.awt.event.ActionEvent;

public interface DesktopIndicatorListener{
	
	public void onDesktopIndicatorMousePressed(ActionEvent evt);
	
	public void onDesktopIndicatorMouseDblClicked(ActionEvent evt);
	
	public void onDesktopIndicatorPopupClicked(int menuID);
	
}
