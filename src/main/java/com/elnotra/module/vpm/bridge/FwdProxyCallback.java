/*
 * Declares what a forwarding connection needs from its owner: the upstream address for a client
 * port, a notice when it ends, and shared proxy credentials and auth state.
 */
package com.elnotra.module.vpm.bridge;

import java.net.InetSocketAddress;

public interface FwdProxyCallback
{
	
	public enum AuthState
	{
		UNAUTH,
		INPROGESS,
		COMPLETED
	};
	
	public InetSocketAddress getServerAddress(int clientPort);
	public void setAuthState(AuthState authState);
	public void onError(String error, String id);
	public void setProxyCredentials(String username, String password, boolean save);
	
	public String getUser();
	public String getPassword();	
	public AuthState getAuthState();
}
