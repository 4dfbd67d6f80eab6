/*
 * NanoHTTPD server bound to the given port, adding no behavior of its own.
 */
package com.lorrobex.server;

import fi.iki.elonen.NanoHTTPD;

public class BaseHttpServer extends NanoHTTPD {
	
	public BaseHttpServer(int port) {
		super(port);
	}

}
