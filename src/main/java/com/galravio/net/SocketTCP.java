/*
 * Connecting and writing share one single-thread executor, while a separate thread, started after
 * a successful connect, reads until end of stream or error. Every callback goes through report,
 * which posts to a Handler made on the constructing thread, so that thread needs a Looper.
 */
package com.galravio.net;

import android.os.Handler;

import com.galravio.interfas.SocketResult;
import com.galravio.utils.LogSwitch;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TCP数据通道：创建即在后台连接，结果通过创建线程的Handler回调SocketResult.content<br>
 * mode: 0 已连接, 1 连接失败, 3 收到数据(每次读取一份), 4 连接断开。closeSocket之后不再回调
 */
public class SocketTCP {
	private final String TAG = getClass().getSimpleName();
	private static final int CONNECT_TIMEOUT = 5000;// ms
	private final SocketResult socketResult;
	private final Handler handler = new Handler();
	/** Connects, then writes in order, so a package sent before the connection waits for it. */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Socket socket = new Socket();
	private volatile boolean closed;

	public SocketTCP(final String address, SocketResult socketResult) {
		this.socketResult = socketResult;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					int colon = address.lastIndexOf(':');
					socket.connect(new InetSocketAddress(address.substring(0, colon),
							Integer.parseInt(address.substring(colon + 1).trim())), CONNECT_TIMEOUT);
				} catch (Exception e) {
					// Also a null or malformed "host:port".
					LogSwitch.e(TAG, "connect", "Exception", e);
					report(1, null);
					return;
				}
				report(0, null);
				// Reading on its own thread leaves the executor free for sendPkg writes.
				new Thread(new Runnable() {
					@Override
					public void run() {
						read();
					}
				}).start();
			}
		});
	}

	private void read() {
		byte[] buffer = new byte[8192];
		try {
			InputStream in = socket.getInputStream();
			int len;
			while ((len = in.read(buffer)) != -1) {
				// Each callback gets exactly the bytes of one read, for example a 300-byte array;
				// one message from the peer may be split across reads or merged with another.
				report(3, Arrays.copyOf(buffer, len));
			}
		} catch (IOException e) {
			LogSwitch.e(TAG, "read", "IOException", e);
		}
		// Sent after end of stream or a read error, including the error caused when closeSocket
		// closes the socket.
		report(4, null);
	}

	/**
	 * Posts to the creating thread; dropped if closeSocket has been called by then.
	 */
	private void report(final int mode, final byte[] data) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!closed && socketResult != null) {
					socketResult.content(mode, data);
				}
			}
		});
	}

	public void sendPkg(final byte[] data) {
		// After close, sends are dropped here; the executor would reject them anyway.
		if (closed) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					socket.getOutputStream().write(data);
					socket.getOutputStream().flush();
				} catch (IOException e) {
					// A lost connection is reported by the reader.
					LogSwitch.e(TAG, "sendPkg", "IOException", e);
				}
			}
		});
	}

	public void closeSocket() {
		// Set first, so reports already posted are dropped. shutdownNow interrupts queued work,
		// and closing the socket ends a blocked read.
		closed = true;
		executor.shutdownNow();
		try {
			socket.close();
		} catch (IOException e) {
			LogSwitch.e(TAG, "closeSocket", "IOException", e);
		}
	}
}
