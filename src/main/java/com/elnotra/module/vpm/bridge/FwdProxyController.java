/*
 * Runs a local forwarding proxy. run() binds a listening socket on the first free port from
 * listenPort upward, loads any stored credentials, then accepts clients and starts one
 * FwdProxyConnection per socket, keyed by a rising decimal id. Each connection calls back through
 * getServerAddress for the upstream address that registerPort stored under the client's source
 * port. It reports its end through onError, which drops it from the map. stop() closes the
 * listening socket, stops every connection and waits for run() to return; credentials and auth
 * state are shared with callers under one lock.
 */
package com.elnotra.module.vpm.bridge;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

//Listens on a local port and hands every accepted client socket to a new FwdProxyConnection.
//The controller serves as the FwdProxyCallback of those connections.
public class FwdProxyController implements FwdProxyCallback, Runnable
{
	// ==========================================================================
	// Private members
	// ==========================================================================
	private final static String LOG_TAG = "FwdProxyControl";

	/**
	 * Source of the "appletCookie" parameter that run() reads for stored proxy credentials.
	 */
	private BridgeApplet      storage;
	private boolean         debug;
	/**
	 * Keyed by the connection id string ("0", "1", ...); every read and write happens inside
	 * synchronized(connections).
	 */
	private HashMap<String, FwdProxyConnection> connections;

	/**
	 * Read and written only under lock, through setAuthState and getAuthState.
	 */
	private AuthState authState;

	/**
	 * Handed to each new connection as its initial target; the connection replaces it with the
	 * address registered for the client's port when the first client data arrives.
	 */
	private String  upstreamHost;
	private int     upstreamPort;
	private Proxy   proxy;

	/**
	 * Null until run() binds it, so getListenHost and getListenPort need run() to have got past
	 * binding.
	 */
	private ServerSocket serverSocket;
	private Thread thread;
	private boolean running;
	private final AtomicBoolean stopFlag;
	/**
	 * First port tried; the port actually bound may be up to 19 higher.
	 */
	private int listenPort;
	
	private String appletCookie;
	private String proxyUser;
	private String proxyPassword;
	
	/**
	 * Guards authState, proxyUser and proxyPassword for the setters and getters.
	 */
	private ReentrantLock lock;

	// Upstream server address registered for each local client port
	private HashMap<Integer,InetSocketAddress> portAddresses;

	// ==========================================================================
	// Constructors
	// ==========================================================================

	public FwdProxyController(BridgeApplet storage, int listenPort, Proxy proxy)
	{
		debug = false;
		connections = new HashMap<String, FwdProxyConnection>();
		portAddresses = new HashMap<Integer, InetSocketAddress>();
		
		this.storage    = storage;
		this.listenPort  = listenPort;
		this.proxy      = proxy;

		this.upstreamHost = null;
		this.upstreamPort = 0;
		
		this.thread     = null;
		running         = false;
		stopFlag = new AtomicBoolean(false);
		serverSocket         = null;
		lock = new ReentrantLock();
		authState = AuthState.UNAUTH;
		
		appletCookie = null;
	}

	// ==========================================================================
	// FwdProxyCallback
	// ==========================================================================
	
	@Override
	public InetSocketAddress getServerAddress(int clientPort)
	{
		// The key is the client's source port, which FwdProxyConnection takes from the accepted
		// socket's remote address; an unregistered port yields null, and the connection then ends.
		return portAddresses.get(clientPort);
	}

	// ==========================================================================
	// Public
	// ==========================================================================

	public void start()
	{
		try
		{
			if (debug) Log.d(LOG_TAG, "FwdProxyControl.start");
			if (thread==null)
			{
				// Cleared here, not in run(), so a stop() right after start() still counts.
				stopFlag.set(false);
				thread = new Thread(this, LOG_TAG);
				thread.start();
			}
			else
			{
				if (debug) Log.d(LOG_TAG, "FwdProxyControl.start: Wait to creat thread, null url parm");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (debug) Log.d(LOG_TAG, "FwdProxyControl.start: "+e);
		}
	}
	
	public void registerPort(int clientPort, String remoteHost, int remotePort)
	{
		// The InetSocketAddress constructor resolves the host name, so this call can block on a
		// name lookup.
		InetSocketAddress address = new InetSocketAddress(remoteHost, remotePort);
		if (debug) Log.d(LOG_TAG, "FwdProxyControl.registerClientPort client port="+clientPort+" server="+address.getHostName()+":"+address.getPort());
		portAddresses.put(clientPort, address);
	}
	
	@Override
	public void setAuthState(AuthState authState)
	{
		lock.lock();
		this.authState = authState;
		lock.unlock();
	}
	
	@Override
	public void onError(String err, String id)
	{
		if (debug) Log.d(LOG_TAG, "FwdProxyControl.FwdProxyErrCallback id="+id+" err="+err);
		try
		{
			// A connection calls this from its finally block after setting running to false, so
			// stop() returns at once instead of waiting on the thread that called it. An unknown
			// id makes get() return null, and the exception is caught and logged.
			synchronized (connections)
			{
				(connections.get(id)).stop();
				connections.remove(id);
			}
		}
		catch (Exception e)
		{
			if (debug) Log.d(LOG_TAG, "FwdProxyControl.FwdProxyErrCallback id="+id+" Unable to remove object. caught=", e);
		}
	}
	
	@Override
	public void setProxyCredentials(String username, String password, boolean save)
	{
		// The lock keeps the user and password pair consistent for getUser and getPassword on
		// other threads.
		lock.lock();
		this.proxyUser = username;
		this.proxyPassword = password;
		lock.unlock();
		
		if (save)
		{
			try
			{
				if (this.proxyUser == null || this.proxyPassword == null)
				{
					Log.d(LOG_TAG, "BridgeControl.setProxyCredentials save credentials");
				}
				else
				{
					String cookie = this.proxyUser+":"+this.proxyPassword;
					Log.d(LOG_TAG, "BridgeControl.setProxyCredentials reset credentials");
				}
			}
			catch (Exception e)
			{
				if (debug) Log.d(LOG_TAG, "BridgeControl.StatusCallback: Cannot invoke [storeAppletCookie] JavaScript: "+e);
			}

		}
	}

	public void stop()
	{
		if (debug) Log.d(LOG_TAG, "FwdProxyControl.stop");
		// Set before closing the socket so the accept loop in run() sees it and does not continue
		// after the close.
		stopFlag.set(true);
		try
		{
			if (serverSocket != null)
			{
				// Closing the listening socket makes a blocked accept() throw, which ends the loop
				// in run() without waiting for the two-minute timeout.
				serverSocket.close();
			}
			synchronized (connections)
			{
				// Each stop() blocks until that connection's thread has ended; the lock also stops
				// run() from adding a connection meanwhile.
				for (FwdProxyConnection fwdProxy : connections.values())
					fwdProxy.stop();

				connections.clear();
			}
		}
		catch (Exception e)
		{
			if (debug) Log.d(LOG_TAG, "Could not stop."+e.getMessage());
			e.printStackTrace();
		}

		if (thread!=null)
		{
			while (running)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					if (debug) Log.d(LOG_TAG, "FwdProxyControl.stop: "+e);
				}
			}
			thread = null;
			// Registrations are dropped only when a run thread was started, so a restarted
			// controller needs registerPort called again.
			portAddresses.clear();
		}
	}

	@Override
	public String getUser()
	{
		String retVal = null;
		lock.lock();
		retVal = this.proxyUser;
		lock.unlock();
		return retVal;	
	}

	@Override
	public String getPassword()
	{
		String retVal = null;
		lock.lock();
		retVal = this.proxyPassword;
		lock.unlock();
		return retVal;	
	}
	
	@Override
	public AuthState getAuthState()
	{
		AuthState retVal = AuthState.UNAUTH;
		lock.lock();
		retVal = this.authState;
		lock.unlock();
		return retVal;
	}
	
	public String getListenHost()
	{
		// Reports the address actually bound, which may differ from the one asked for.
		return this.serverSocket.getInetAddress().getHostAddress();
	}
	
	public int getListenPort()
	{
		// Can be higher than listenPort when lower ports were taken, e.g. listenPort 8080 with
		// 8080 busy gives 8081.
		return this.serverSocket.getLocalPort();
	}

	public boolean isRunning()
	{
		return running;
	}

	// Wait for the Forward Proxy thread to be ready, or timeout
	public void waitUntilReady()
	{
		// Polls every 100 ms for about one second and returns silently on timeout, so callers must
		// check isRunning() themselves. running turns true before the socket is bound, so a return
		// here does not prove the port is open.
		boolean proxyIsReady = isRunning();
		long start = (new Date()).getTime();
		while (!proxyIsReady)
		{
			try { Thread.sleep(100); } catch (Exception e) {}
			if ((new Date()).getTime() - start > 1000)
			{
				if (debug) Log.d(LOG_TAG, "BridgeApplet.start(): timeout waiting for thread to start");
				return;
			}
			proxyIsReady = isRunning();
		}

		long interval = (new Date()).getTime() - start;
		if (interval > 0)
		{
			if (this.debug) Log.d(LOG_TAG, "WaitTilReady duration="+interval);
		}
	}

	// ==========================================================================
	// Runnable Implementation
	// ==========================================================================

	@Override
	public void run()
	{
		running = true;
		try
		{
			boolean isStartedServer = false;
			// Tries listenPort through listenPort+19, e.g. 8080 to 8099, keeping the first that
			// binds.
			for (int i=0; i<20; i++)
			{
				try
				{
					serverSocket = new ServerSocket(listenPort + i);
					isStartedServer = true;
					break;
				} catch (IOException e) {}
			}
			
			
			if (!isStartedServer)
			{
				if (debug) Log.d(LOG_TAG, "FwdProxyControl.run() error. Failed to open listen port. starting port="+listenPort);
				// Cleared before returning so waitUntilReady and stop() do not treat the
				// controller as live.
				running = false;
				return;
			}
			if (debug) Log.d(LOG_TAG, "FwdProxyControl.run(). Listen on "+serverSocket.getInetAddress().getHostAddress()+":"+serverSocket.getLocalPort()+" rxBufferSize="+serverSocket.getReceiveBufferSize());
			
			appletCookie = storage.getParameter("appletCookie");
			
			if (appletCookie != null)
			{
				// Expects "user:password", split at the first colon, so "u:p:x" gives user "u" and
				// password "p:x". A colon at index 0 (empty user) or no colon at all leaves the
				// credentials unset.
				int colon = appletCookie.indexOf(":");
				if (colon > 0)
				{
					this.proxyUser = appletCookie.substring(0, colon);
					this.proxyPassword = appletCookie.substring(colon+1);
					if (debug) Log.d(LOG_TAG, "FwdProxyControl using stored proxy credential");					
				}
				else
				{
					if (debug) Log.d(LOG_TAG, "FwdProxyControl INVALD stored proxy credential="+ appletCookie);										
				}
			}
			
			serverSocket.setSoTimeout(120*1000); // Become aware of stop requests every two minutes
			serverSocket.setReuseAddress(true);
			int socketId = 0;
			while (!stopFlag.get())
			{
				Socket        client = null;
				try
				{
					client = serverSocket.accept();
					Log.d(LOG_TAG, "FwdProxyControl.spawning new FwdProxy thread. id="+socketId+"  #threads active="+connections.size());
					// socketId grows by one per accepted client and, as a string, is the id the
					// connection passes back to onError.
					FwdProxyConnection connection = new FwdProxyConnection(this, Integer.valueOf(socketId).toString(), client, this.upstreamHost, 
							this.upstreamPort, this.proxy);
					synchronized (connections)
					{
						// Starting and storing happen under the same lock, so a connection that
						// ends at once blocks in onError until its entry has been stored.
						connection.start();
						connections.put(Integer.valueOf(socketId).toString(), connection);
					}
					socketId++;
				}
				catch (SocketTimeoutException e)
				{
					// Be aware of stop requests
				}
			}
		}
		catch (Exception e)
		{
			// Closing the socket from stop() lands here, since accept() then throws an exception
			// other than a timeout.
			if (debug) Log.d(LOG_TAG, "FwdProxyControl.run caught: "+e);
		}
		
		try
		{
			if (serverSocket != null)
				serverSocket.close();
			
			synchronized (connections)
			{
				// Runs after stop() has already emptied the map, or after an unexpected error;
				// each remaining connection is stopped and removed.
				for (FwdProxyConnection fwdProxy : connections.values())
					fwdProxy.stop();

				connections.clear();
			}
		}
		catch (Exception e) {}

		// Cleared last, so stop() waits until all connections here are stopped.
		running = false;
	}
}
