/*
 * Callbacks for a server request: the response code with the result text, or the code with the
 * exception that made it fail.
 */
package com.obvovel.AdSystem;

public interface ServerListener {
	public void ServerResponce(int responceCode, String result);
	public void ServerFail(int responceCode, Exception e);

}
