/*
 * Runs a core Thread as an event loop and checks which thread its timer and socket callbacks run
 * on. The test class is itself every listener, and each callback adds a string to the events
 * queue, which the test thread reads. Timers and sockets are created inside methods started by
 * name with invokeSync, so they are built on the loop thread. threadBegin records that thread so
 * where() can label each callback.
 */
package com.normetro.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.normetro.core.Thread;
import com.normetro.core.ThreadListener;
import com.normetro.core.Timer;
import com.normetro.core.TimerListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The core thread's timers and the TCP sockets on its selector, on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ReactorTest implements ThreadListener, TimerListener, SocketListener, ListenSocketListener {
    /**
     * Blocking queue because callbacks come from the loop thread while the test thread waits on
     * it.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private Thread loop;
    private java.lang.Thread loopThread;
    private Timer kept;
    private TCPSocket client, server;
    private ByteBuffer sent;

    @Before
    public void start() throws Exception {
        // threadBegin runs on the new thread and sets loopThread, which where() compares against.
        loop = Thread.create(this, "test");
    }

    @After
    public void stop() {
        loop.quit();
    }

    private String next() throws InterruptedException {
        // Returns null after 5 s instead of blocking, so a missing event fails the assertion
        // rather than hanging the test.
        return events.poll(5, TimeUnit.SECONDS);
    }

    private String where() {
        return java.lang.Thread.currentThread() == loopThread ? "loop" : "elsewhere";
    }

    public void threadBegin(Thread t) {
        loopThread = java.lang.Thread.currentThread();
    }

    public void threadEnd(Thread t) {
    }

    public boolean threadQuit(Thread t) {
        return true;
    }

    public void setTimers() {
        // Only the 60 ms timer is kept; reset on the 20 ms timer must stop it before it fires, and
        // the test checks for this.
        kept = new Timer(loop, this, false, 60);
        new Timer(loop, this, false, 20).reset();
    }

    public void timerEvent(Timer t) {
        events.add((t == kept ? "kept" : "cancelled") + " timer on " + where());
    }

    @Test
    public void timerFiresOnTheLoopAndACancelledOneNever() throws Exception {
        // The method is found by name with no parameter types and runs on the loop thread, so the
        // timers belong to the loop.
        loop.invokeSync(this, "setTimers", new Class<?>[0], new Object[0]);
        assertEquals("kept timer on loop", next());
        // 150 ms more with no event shows that the 20 ms timer never fired.
        assertNull(events.poll(150, TimeUnit.MILLISECONDS));
    }

    /** An invoke on a thread whose threadEnd threw is refused, not left waiting for the lock. */
    @Test
    public void threadEndingWithAThrowingListenerStillEnds() throws Exception {
        Thread ending = Thread.create(new ThreadListener() {
            public void threadBegin(Thread t) {
            }

            public void threadEnd(Thread t) {
                throw new IllegalStateException("threadEnd");
            }

            public boolean threadQuit(Thread t) {
                return true;
            }
        }, "ending");
        // The loop is told to quit, so its threadEnd throws on that thread.
        ending.quit();
        java.lang.Thread caller = new java.lang.Thread(() -> {
            try {
                // Calling from another thread must throw IOException ("refused") instead of
                // blocking; a daemon thread keeps a hang from stopping the JVM from exiting.
                ending.invokeAsync(this, "setTimers", new Class<?>[0], new Object[0]);
                events.add("invoked");
            } catch (IOException expected) {
                events.add("refused");
            }
        });
        caller.setDaemon(true);
        caller.start();
        assertEquals("refused", next());
    }

    /**
     * Takes an Integer because invokeSync is given Integer.class as the parameter type.
     */
    public void open(Integer port) throws IOException {
        new ListenSocket(loop, this).open(new InetSocketAddress("127.0.0.1", port));
        client = new TCPSocket(loop, this);
        client.connect(null, new InetSocketAddress("127.0.0.1", port));
        // Queued before the connect and accept events, which need the loop to run after this
        // method returns.
        events.add("connect returned");
    }

    public void send(String text) throws IOException {
        // 64 bytes, filled and flipped for sending; the test then expects send to leave position 0
        // and limit 64.
        sent = ByteBuffer.allocate(64);
        sent.put(text.getBytes(StandardCharsets.US_ASCII)).flip();
        client.send(sent);
    }

    public void acceptEvent(ListenSocket socket, SocketChannel channel) {
        try {
            server = new TCPSocket(loop, this);
            server.attach(channel);
            events.add("accepted from " + server.getRemoteAddress().getPort());
        } catch (IOException e) {
            events.add("attach failed " + e);
        }
    }

    public void connectEvent(Socket socket) {
        // The client's local port is what the accept event reports as the remote port, which ties
        // the two events together.
        events.add("connected on " + where() + " " + client.getLocalAddress().getPort());
    }

    public void disconnectEvent(Socket socket, IOException ex) {
        events.add("disconnected " + (socket == server) + " " + ex.getMessage());
    }

    /** Takes the complete lines and leaves the rest in the buffer. */
    public void readEvent(Socket socket, ByteBuffer b, InetSocketAddress from) {
        String text = new String(b.array(), b.position(), b.remaining(), StandardCharsets.US_ASCII);
        // One past the last newline, or 0 when there is none, so only complete lines are reported.
        int end = text.lastIndexOf('\n') + 1;
        events.add("read at " + b.position() + ": " + text.substring(0, end).trim() + " from " + from.getPort());
        // Moving the position only past the complete lines leaves the partial line, e.g. "tw" from
        // "one\ntw", for the next read, where "o\nthree\n" completes it as "two\nthree" read from
        // position 0.
        b.position(b.position() + end);
    }

    @Test
    public void tcpSocketsConnectReadAndEnd() throws Exception {
        int port;
        // Opening and closing a socket on port 0 gives a port that is very likely still free.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        loop.invokeSync(this, "open", new Class<?>[] {Integer.class}, new Object[] {port});
        assertEquals("connect returned", next());
        // The connect and accept events can arrive in either order, so both are compared as a set.
        Set<String> up = new HashSet<>();
        up.add(next());
        up.add(next());
        int clientPort = client.getLocalAddress().getPort();
        assertEquals(new HashSet<>(java.util.Arrays.asList("connected on loop " + clientPort, "accepted from " + clientPort)), up);

        loop.invokeSync(this, "send", new Class<?>[] {String.class}, new Object[] {"one\ntw"});
        assertEquals(0, sent.position());
        assertEquals(sent.capacity(), sent.limit());
        assertEquals("read at 0: one from " + clientPort, next());
        // The pause lets the first read happen before the rest of the line is sent.
        java.lang.Thread.sleep(50);
        loop.invokeSync(this, "send", new Class<?>[] {String.class}, new Object[] {"o\nthree\n"});
        assertEquals("read at 0: two\nthree from " + clientPort, next());

        // Only the server side reports the disconnect, with an end-of-stream message; no second
        // event must follow within 100 ms.
        client.disconnect();
        String end = next();
        assertTrue(end, end.startsWith("disconnected true") && end.contains("end of stream"));
        assertNull(events.poll(100, TimeUnit.MILLISECONDS));
    }
}
