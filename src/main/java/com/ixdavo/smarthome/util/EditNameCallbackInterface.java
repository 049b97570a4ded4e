/*
 * Receives the non-blank name confirmed in EditItemNameDialog.
 */
package com.ixdavo.smarthome.util;

public interface EditNameCallbackInterface {
	public void onEditFinished(String newName);
}
