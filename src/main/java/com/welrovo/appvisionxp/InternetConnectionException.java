package com.welrovo.appvisionxp;

public class InternetConnectionException extends Exception {
	
	/**
	 * User-facing message that the screens show when this exception is caught.
	 */
	public static final String MSG_ERROR = "Sem conexão com a internet.";
	private static final long serialVersionUID = 1L;

}
