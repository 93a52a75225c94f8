/*
 * Bundles a command's type code, identifier string and optional request text; the two-argument
 * constructor leaves the request null.
 */
package com.vallenor.kioskconnect;

class KioskCommandItem
{
	int cmdType;
	String	cmdGUID;
	String request;
	protected KioskCommandItem(int type, String guid)
	{
		cmdType = type;
		cmdGUID = guid;
		request = null;
	}
	protected KioskCommandItem(int type,String guid, String req)
	{
		cmdType = type;
		cmdGUID = guid;
		request = req;
	}

}
