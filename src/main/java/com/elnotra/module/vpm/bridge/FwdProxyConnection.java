package com.elnotra.module.vpm.bridge;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

//Forwards data between one accepted client socket and the upstream server that FwdProxyCallback
//has registered for the client's port. Once the first data arrives from the client, the upstream
//socket is opened. When the work ends, both sockets are closed and FwdProxyCallback is notified.
public class FwdProxyConnection implements Runnable
{
	// ==========================================================================
	// Private
	// ==========================================================================
	private final static String LOG_TAG = "FwdProxy";

	/**
	 * Used to look up the upstream address once client data arrives, and notified through onError
	 * when run() ends.
	 */
	private FwdProxyCallback callback;

	private String  remoteHost;
	private int     remotePort;
	private Proxy   proxy;
	private String id;

	private Socket     clientSocket;
	private Socket     remoteSocket;

	private boolean running;
	private Thread  thread;
	private boolean stopRequested;

	/**
	 * Bytes written to the client (tx2LocalCount) and taken from the client (tx2RemoteCount). Both
	 * are reported in the final onError message.
	 */
	private long tx2LocalCount;
	private long tx2RemoteCount;

	//Proxy 代理的绑定大小
	final int bufferSize = 8192;
	/**
	 * Receive buffer of the upstream socket. Half of it (16384 bytes) sizes each buffered stream
	 * on the upstream socket.
	 */
	final int receiveBufferSize = 32*1024;

	private boolean debug = false;

	// ==========================================================================
	// Constructors
	// ==========================================================================

	/**
	 * @param idArg - connection id used in logs and passed back to the error callback
	 */
	public FwdProxyConnection(FwdProxyCallback callback, String idArg, Socket client, String remoteServer, int remotePort,
                              Proxy proxy)
	{
		this.callback = callback;
		id            = idArg;

		this.clientSocket  = client;
		this.remoteHost        = remoteServer;
		this.remotePort   = remotePort;
		this.proxy        = proxy;

		this.stopRequested = false;
		running            = false;
		thread             = null;
		remoteSocket           = null;
		tx2LocalCount      = 0L;
		tx2RemoteCount     = 0L;
	}

	// ==========================================================================
	// Public
	// ==========================================================================

	public void start()
	{
		try
		{
			Log.d(LOG_TAG, "FwdProxy.start id="+id);
			if (thread==null)
			{
				// The thread name is LOG_TAG plus id, e.g. "FwdProxy3". Only one thread per
				// instance; a second call just logs. The stop flag is cleared here, not in run(), so a
				// stop() right after start() still counts.
				stopRequested = false;
				thread = new Thread(this, LOG_TAG+id);
				thread.start();
			}
			else
			{
				Log.d(LOG_TAG, "FwdProxy.start: Wait to creat thread, null url parm. id="+id);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d(LOG_TAG, "FwdProxy.start: id="+id+" caught "+e);
		}
	}

	public void stop()
	{
		Log.d(LOG_TAG, "FwdProxy.stop id="+id);
		// Blocks the caller, polling every 100 ms until run() clears running. run() clears running
		// before it calls onError, so onError calling stop() on the same connection does not wait
		// on itself.
		stopRequested = true;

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
					Log.d(LOG_TAG, "FwdProxy.stop: id="+id+" caught "+e);
				}
			}
			thread = null;
		}
	}

	public String getId()
	{
		return id;
	}

	public boolean isRunning()
	{
		return running;
	}


	// ==========================================================================
	// Runnable Implementation
	// ==========================================================================

	private int idleCount = 0;

	@Override
	public void run()
    {
    	int intBytesIn = 0;
        if (debug) Log.d(LOG_TAG, "FwdProxy.run. id=" + this.id+  " Proxy=" + proxy);

    	// Set on the worker thread, so isRunning() can still be false right after start()
    	// returns.
    	running = true;

        try
        {
            BufferedInputStream fromClient = new BufferedInputStream(clientSocket.getInputStream(), bufferSize);
            byte clientBuffer[] = new byte[bufferSize];
            BufferedOutputStream clientOutput = new BufferedOutputStream(clientSocket.getOutputStream(), bufferSize);
            byte remoteBuffer[] = new byte[bufferSize];
            int idlePass = 0;
            // Set once the upstream read reaches end of stream.
            final boolean[] remoteEnded = {false};
            BufferedInputStream fromRemote = null;
            BufferedOutputStream destSvr = null;
            while (!stopRequested)
            {
                try
                {
                    // Polls with available() so a quiet client never blocks the loop, letting it
                    // alternate between both directions.
                    intBytesIn = fromClient.available();

                    if(intBytesIn > 0)
                    {
                        int readCount = fromClient.read(clientBuffer, 0, Math.min(intBytesIn, bufferSize));
                        if (readCount > 0)
                        {
	                        if (remoteSocket == null)
	                        {
	                            // The upstream is chosen by the client's own port on the accepted
	                            // socket. This replaces the host and port given to the
	                            // constructor. An unregistered port ends the connection.
	                            InetSocketAddress address = callback.getServerAddress(((InetSocketAddress)clientSocket.getRemoteSocketAddress()).getPort());
	                            if (address != null)
	                            {
	                                remoteHost = address.getHostName();
	                                remotePort = address.getPort();
	                            }
	                            else
	                            {
	                                if (debug) Log.d(LOG_TAG, "FwdProxy id="+id+" Unable to find registered RemoteServerAddr");
	                                throw new Exception("Unable to find registered RemoteServerAddr");
	                            }
	
	                            //If we registered port 443, we assume it's SSL
	                            if (remotePort==443)
	                            {
	                                if (debug) Log.d(LOG_TAG, "Creating SSL Socket for  "+remoteHost+":"+remotePort);
	                                // Created only on first client data, so a client that never
	                                // sends anything never opens an upstream socket.
	                                remoteSocket = SSLSocketFactory.getDefault().createSocket(remoteHost, remotePort);
	                                // The certificate must be issued for the registered host.
	                                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(remoteHost, ((SSLSocket) remoteSocket).getSession()))
	                                    throw new SSLPeerUnverifiedException("Certificate does not match host " + remoteHost);
	                                remoteSocket.setReceiveBufferSize(receiveBufferSize);
	                                // A blocking upstream read that waits more than 10 s throws
	                                // SocketTimeoutException. In the second block below, that ends
	                                // the connection.
	                                remoteSocket.setSoTimeout(10*1000);
	                            }
	                            else
	                            {
	                                if (debug) Log.d(LOG_TAG, "Creating classic Socket for  "+remoteHost+":"+remotePort);
	                                remoteSocket = SocketFactory.getDefault().createSocket(remoteHost, remotePort);
									remoteSocket.setReceiveBufferSize(receiveBufferSize);
	                                remoteSocket.setSoTimeout(10*1000);
	                            }
	                            fromRemote = new BufferedInputStream(remoteSocket.getInputStream(), receiveBufferSize/2);
	                            destSvr = new BufferedOutputStream(remoteSocket.getOutputStream(), receiveBufferSize/2);
	                        }
	                        destSvr.write(clientBuffer, 0, readCount);
	
	                        if (debug) Log.d(LOG_TAG, "Sent to remote: " + new String(clientBuffer, 0, readCount));
	                        // Flushed per chunk so the upstream gets the data without waiting for
	                        // the 16 KB buffer to fill.
	                        destSvr.flush();
                        }
                        else
                        {
                			if (debug) Log.d(LOG_TAG, "FwdProxy id="+id+" local_inStream.read read error:"+readCount);
                        }
                        tx2RemoteCount += readCount;
                    }
                }
                catch (SocketTimeoutException e)
                {
                    if (debug) Log.d(LOG_TAG, "ERR1", e);
                }
				try
				{
					// fromRemote stays null until the first client data has opened the upstream
					// socket.
					intBytesIn = (fromRemote != null) ? fromRemote.available() : 0;
					if(intBytesIn > 0&&!stopRequested)
					{
						idlePass = 0;
						int count = fromRemote.read(remoteBuffer, 0, Math.min(intBytesIn, bufferSize));
						if (count > 0)
						{
							clientOutput.write(remoteBuffer, 0, count);
							clientOutput.flush();
							if (debug) Log.d(LOG_TAG, "Sent to local: data "+stopRequested);
						}
						else
						{
							if (debug) Log.d(LOG_TAG, "FwdProxy id="+id+" remote_inStream.read read error:"+count);
						}

						tx2LocalCount += count;
						idlePass = 0;
					}
                    else if (!stopRequested)
					{
                        // Three empty passes of 100 ms (about 300 ms) are allowed before switching
                        // to a blocking read; until the upstream is open, every pass sleeps.
                        if (idlePass < 3 || fromRemote == null)
                        {
                            idlePass++;
							if (debug) Log.d(LOG_TAG, "No data response. Sleeping for a second. "+stopRequested);
                            Thread.sleep(100);
                        }
                        else
                        {
                            // Read byte by byte on a helper thread until the buffer is full, the stream ends or a read has nothing more waiting
                            if (debug) Log.d(LOG_TAG, "Force read mode "+stopRequested);
                            // The helper reads one byte at a time into remoteBuffer. It stops at
                            // bufferSize bytes, end of stream (marking the upstream ended), once
                            // nothing more is waiting after the first byte, or a stop request, and this thread
                            // waits until it is done. An exception in the helper, including the 10
                            // s timeout, is swallowed there, so counter may stay 0.
                            final Object releaseLive = new Object();
                            final BufferedInputStream source = fromRemote;
                            // One-element arrays let the anonymous thread write results back to
                            // this method.
                            final int[] counter = {0};
                            final boolean[] released = {false};

                            (new Thread() {
                                @Override
                                public void run() {
                                    try
                                    {
                                        int curOneChar;
                                        while (!stopRequested && counter[0] < bufferSize && (counter[0] == 0 || source.available() > 0))
                                        {
                                            curOneChar = source.read();
                                            if (curOneChar == -1) { remoteEnded[0] = true; break; }
                                            remoteBuffer[counter[0]++] = (byte)curOneChar;
                                        }
                                    } catch (Exception e) {
                                        if (debug)
                                        {
                                            Log.d(LOG_TAG, "Exception in getting data from stream.");
                                            e.printStackTrace();
                                        }
                                    }
                                    finally
                                    {
                                        synchronized(releaseLive)
                                        {
                                            if (debug) Log.d(LOG_TAG, "Releasing read thread after " + counter[0]);
                                            released[0] = true;
                                            releaseLive.notify();
                                        }
                                    }
                                }
                                }).start();
                            synchronized(releaseLive)
                            {
                                // The reader may already be done before we start waiting
                                while (!released[0])
                                {
                                    // Waiting in a loop on released also covers spurious wakeups.
                                    releaseLive.wait();
                                }
                            }


							// idleCount is an instance field reset only when data arrives. After
							// 51 consecutive empty forced reads, the connection ends.
							if (counter[0] > 0 && !stopRequested)
							{
								clientOutput.write(remoteBuffer, 0, counter[0]);
								clientOutput.flush();
								idlePass = 0;
								idleCount = 0;
							}
							else
							{
								if (++idleCount > 50) throw new Exception("No more data from stream.");
							}
                        }
                    }
				}
				catch (SocketTimeoutException e)
				{
					if (debug) Log.d(LOG_TAG, "ERR2", e);
					// An upstream read timeout ends the forwarding loop. Cleanup then happens in
					// finally.
					stopRequested = true;
				}

				// Close both sockets once either side is disconnected or the upstream has closed its end
				if (remoteSocket != null && (clientSocket.isConnected() == false || remoteSocket.isConnected() == false || remoteEnded[0]))
				{
					try
					{
						clientSocket.close();
						// Setting the field to null keeps finally from closing this socket a
						// second time.
						clientSocket = null;
					} catch (IOException e) { e.printStackTrace(); }
					try { remoteSocket.close(); remoteSocket=null; } catch (IOException e) { e.printStackTrace(); }
				}
            }
        }
        catch(Exception e1)
        {
			if (debug) Log.d(LOG_TAG, "FwdProxy.run caught: " + e1);
        }
        finally
        {
        	// Closes whatever is still open, then clears running before notifying, so stop()
        	// waiters are released.
        	try { if (remoteSocket != null) {remoteSocket.close(); remoteSocket=null;}; } catch (Exception e) {}
        	try { if (clientSocket != null) {clientSocket.close(); clientSocket=null;}; } catch (Exception e) {}
        	running = false;
			// Reached however the loop ended (stop, timeout, missing registration or I/O error).
			// onError receives this connection's id.
			callback.onError("FwdProxy thread ended Tx2RemoteCount="+tx2RemoteCount+" Tx2LocalCount="+tx2LocalCount, id);
        }
    }
}
