/*
 * Checked exception that carries only a reason message for its caller.
 */
package com.meltatra.im.server;

class AclException extends Exception {

	public AclException(String why) {
		super(why);
	}


}
