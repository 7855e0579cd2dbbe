/*
 * Stores each payload as one file per leg and direction in a tree of date and time subdirectories.
 * Each directory holds a capped number of files; further files spill into numbered sibling
 * directories. Settings are read once in the constructor from environment variables, then system
 * properties, then defaults. createPayloadWriter builds the file name and asks getStorageDirectory
 * for the current directory. It then returns either a blocking FileOutputStream-channel writer or
 * an AsynchronousFileChannel writer that queues positional writes and may hand its close to a
 * completion callback.
 */
package com.fenlefen.opentraffic;

import com.fenlefen.dwe.Leg;
import com.fenlefen.trace.Trace;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

class PayloadStorageImplFilesystem implements PayloadStorage {
	private enum WRITE_METHOD {
		FILE_CHANNEL, ASYNC_FILE_CHANNEL
	}

	/**
	 * An environment variable wins over a system property of the same name, and each hit is
	 * traced.
	 */
	private static final String getProperty(String name, String def) {
		String env = System.getenv(name);
		if (env != null) {
			Trace.info("Open Traffic Event log: payload storage using " + name + "=" + env);
			return env;
		}

		String prop = System.getProperty(name);
		if (prop != null) {
			Trace.info("Open Traffic Event log: payload storage using " + name + "=" + prop);
			return prop;
		}

		return def;
	}

	/**
	 * Holds a Calendar field constant, by default Calendar.MINUTE. Any value above HOUR_OF_DAY
	 * gives one directory per minute; otherwise there is one per hour with minute 00.
	 */
	private final int subdirGranularity;
	private final long maxFilesPerDir;
	private final WRITE_METHOD writeMethod;
	/**
	 * Reused on every slow-path call instead of allocating new instances.
	 */
	private final Calendar cal = Calendar.getInstance();
	private final Date date = new Date();
	private final String directoryStorage;

	private final int maxAsyncOps; // The maximum number of async ops, before we start blocking new ops
	private final int maxAsyncCloseOps; // The maximum number of pending async closes, before closes start blocking

	protected PayloadStorageImplFilesystem(String directory) {
		this.directoryStorage = directory;
		this.subdirGranularity = Integer
				.parseInt(getProperty("openTrafficSubdirGranularity", Integer.toString(Calendar.MINUTE)));
		// A non-numeric value throws NumberFormatException, and an unknown write method name makes
		// valueOf throw IllegalArgumentException, so construction fails.
		this.maxFilesPerDir = Integer.parseInt(getProperty("openTrafficMaxFilesPerDir", "5000"));
		this.writeMethod = WRITE_METHOD.valueOf(getProperty("openTrafficWriteMethod", "FILE_CHANNEL"));
		this.maxAsyncOps = Integer.parseInt(getProperty("openTrafficMaxAsyncOps", "16"));
		this.maxAsyncCloseOps = Integer.parseInt(getProperty("openTrafficMaxAsyncCloseOps", "32"));
	}

	@Override
	public PayloadStorageWriter createPayloadWriter(Leg leg, boolean received) throws IOException {
		return createPayloadWriter(leg.id.toString(), leg.legNo, received);
	}

	/**
	 * Until this epoch time, the cached subdirectories are reused with no Calendar work.
	 */
	private long next_timestamp_check = 0;
	private int current_year = 0;
	private int current_month = 0;
	private int current_day = 0;
	/**
	 * Hour -1 and day 0 never match real values, so the first call always builds dateSubdir and
	 * timeSubdir.
	 */
	private int current_hour = -1;
	private int current_minute = 0;
	private Path current_path = null;
	/**
	 * current_count counts files handed out in current_path; current_path_count is the numeric
	 * suffix of the current overflow directory.
	 */
	private long current_count = 0;
	private int  current_path_count = 0;
	
	String dateSubdir = null;
	String timeSubdir = null;

	// Returns the date/time based directory for the next payload, rolling over to a numbered
	// sibling directory once the per-directory file limit is reached
	private final Path getStorageDirectory() throws IOException {
		// The count is bumped before the check. After a rebuild resets it to 0, later calls see 1
		// to 4999 (with the default 5000) and reuse the directory. The call reaching 5000 moves to
		// "-1", so each directory gets exactly maxFilesPerDir files.
		long timeMs = System.currentTimeMillis();
		current_count++;

		if (timeMs < next_timestamp_check) {
			if (current_count < maxFilesPerDir) {
				return current_path;
			} else {
				current_path_count++;
				current_count = 0;
				current_path = Files.createDirectories(Paths.get(directoryStorage, dateSubdir, timeSubdir + "-" + current_path_count));
				return current_path;
			}
		}

		date.setTime(timeMs);
		cal.setTime(date);

		final int year = cal.get(Calendar.YEAR);
		final int month = cal.get(Calendar.MONTH) + 1;
		final int day = cal.get(Calendar.DAY_OF_MONTH);
		final int hour = cal.get(Calendar.HOUR_OF_DAY);

		// At hourly granularity the minute is forced to 0, so minute changes never count as a time
		// change.
		final int minute = (subdirGranularity > Calendar.HOUR_OF_DAY) ? cal.get(Calendar.MINUTE) : 0;

		final boolean dateChanged = (day != current_day) || (month != current_month) || (year != current_year);
		final boolean timeChanged = (minute != current_minute) || (hour != current_hour);

		if (timeChanged || dateChanged) {

			if (dateChanged) {
				// Month and day are zero-padded, giving a yyyy-MM-dd name.
				dateSubdir = String.format("%d-%02d-%02d", year, month, day);
			}

			if (timeChanged) {
				// Hour 9 and minute 5 give "09.05".
				timeSubdir = String.format("%02d.%02d", hour, minute);
			}

			// createDirectories succeeds when the directory already exists, so returning to an
			// existing slot is harmless.
			current_path = Files.createDirectories(Paths.get(directoryStorage, dateSubdir, timeSubdir));
			
			current_year = year;
			current_month = month;
			current_day = day;
			current_hour = hour;
			current_minute = minute;

			final int second = cal.get(Calendar.SECOND);

			// With MINUTE granularity at second 42, the next check is timeMs plus 17,000 ms.
			// Otherwise, at minute 40 and second 30, it is plus 19·60,000 + 29,000 = 1,169,000 ms.
			// Milliseconds are ignored, so the check can fire slightly early; calls then take this
			// full path until a change is seen.
			switch (subdirGranularity) {
			case Calendar.MINUTE:
				next_timestamp_check = timeMs + (59 - second) * 1000;
				break;
			default:
				next_timestamp_check = timeMs + (59 - cal.get(Calendar.MINUTE)) * 60 * 1000 + (59 - second) * 1000;
			}

			current_count = 0;
			current_path_count = 0;
		} else if (current_count >= maxFilesPerDir) {
			current_count = 0;
			current_path_count++;
			current_path = Files.createDirectories(Paths.get(directoryStorage, dateSubdir, timeSubdir + "-" + current_path_count));
		}

		return current_path;
	}

	@Override
	public PayloadStorageWriter createPayloadWriter(String id, int legNo, boolean received) throws IOException {
		
		// Names the file <id>-<legNo>-received or <id>-<legNo>-sent; 38 is only the initial
		// capacity.
		StringBuffer filenameWriter = new StringBuffer(38);
		filenameWriter.append(id).append("-").append(legNo).append("-").append(received ? "received" : "sent");

		Path storageDirectory = getStorageDirectory();
		final Path f =    storageDirectory.resolve(filenameWriter.toString());

		// If the directory was removed after being cached, FileOutputStream throws
		// FileNotFoundException and AsynchronousFileChannel.open throws NoSuchFileException. Each
		// case recreates it and retries once; a second failure propagates.
		switch (writeMethod) {
		case FILE_CHANNEL:
			try {
				return createSynchronousWriter(f);
			} catch (FileNotFoundException er) {
				Files.createDirectories(storageDirectory);
				return createSynchronousWriter(f);
			}
		case ASYNC_FILE_CHANNEL:
			try {
				return createAsynchronousFileChannelWriter(f);
			} catch (NoSuchFileException er) {
				Files.createDirectories(storageDirectory);
				return createAsynchronousFileChannelWriter(f);
			}
		default:
			throw new IOException("Unhandled write option " + writeMethod);
		}
	}

	private final PayloadStorageWriter createSynchronousWriter(final Path f) throws FileNotFoundException {
		// Opened with append false, so a file with the same name is truncated. Closing the stream
		// also closes its channel.
		final FileOutputStream outputFile = new FileOutputStream(f.toFile(), false);
		final WritableByteChannel outChannel = outputFile.getChannel();
		return new PayloadStorageWriter() {
			@Override
			public boolean isOpen() {
				return outChannel.isOpen();
			}

			@Override
			public void close() throws IOException {
				outputFile.close();
			}

			@Override
			public String getPayloadName() {
				return "file://" + f.toString();
			}

			@Override
			public int write(ByteBuffer src) throws IOException {
				return outChannel.write(src);
			}

			@Override
			public String toString() {
				return f.toString();
			}
		};
	}

	/**
	 * Shared by every async writer from this storage, it counts writers whose close was left to a
	 * pending completion handler.
	 */
	private final AtomicInteger asyncClosingOps = new AtomicInteger(0);
	
	private PayloadStorageWriter createAsynchronousFileChannelWriter(final Path f) throws IOException {
		final AsynchronousFileChannel outChannel = AsynchronousFileChannel.open(f, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
		return new PayloadStorageWriter() {
			// Each write reserves its byte range up front, so completions may arrive out of order
			// yet still land at the right offsets.
			private long position = 0; 
			private final AtomicInteger ops = new AtomicInteger(0);
			private final Object sync = new Object();
			private boolean to_close = false;
			private boolean to_close_async = false;
			private IOException failed = null;
			
			@Override
			public boolean isOpen() {
				return  outChannel.isOpen();
			}

			@Override
			public void close() throws IOException {
				// While writes are pending and none has failed, close either claims a
				// deferred-close slot and returns at once, leaving the last completion to close
				// the channel, or waits on sync until that completion notifies. The loop recheck
				// covers wake-ups before the count reaches zero.
				while (ops.get() > 0 && failed == null) {
					synchronized (sync) {
						if (ops.get() > 0) {
							if (asyncClosingOps.get() < maxAsyncCloseOps) {
								asyncClosingOps.incrementAndGet();
								to_close_async = true;
								break;
							} else {
								to_close = true;
								try {
									sync.wait();
								} catch (Throwable ignored) {}
							}
						}
					}
				}

				if (!to_close_async) {
					outChannel.close();
				}

				// A failure recorded by a completion handler surfaces here after the channel is
				// closed.
				if (failed != null) {
					throw failed;
				}
			}

			@Override
			public String getPayloadName() {
				return "file://" + f.toString();
			}
			
			@Override
			public int write(ByteBuffer src) throws IOException {
				if (failed != null) throw failed;
					
				int size = src.remaining();
				long offset = position;
				position += size;
				
				// The copy drains src, moving its position to the limit, so the caller may reuse
				// the buffer at once. The returned size counts bytes queued, not bytes written.
				ByteBuffer copy = ByteBuffer.allocate(size);
				copy.put(src); 
				copy.flip();

				// Back-pressure: the writer sleeps in 1 ms steps while more than maxAsyncOps
				// writes are pending.
				while (ops.get() > maxAsyncOps) {
					try {
						Thread.sleep(1);
					} catch (Exception ignore) {
					}
				}

				ops.incrementAndGet();
				outChannel.write(copy, offset, null,
						new CompletionHandler<Integer, PayloadStorageWriter>() {
					@Override
					public final void completed(Integer result, PayloadStorageWriter attachment) {
						// Only the completion that brings the count to zero closes a deferred
						// channel or wakes a waiting close; both happen under sync so they pair
						// with close.
						int newops = ops.decrementAndGet();

						if (newops <= 0) {
							synchronized (sync) {
								if (to_close_async) {
									try {
										outChannel.close();
									} catch (IOException ignored) {}
						
									asyncClosingOps.decrementAndGet();
								} else if (to_close) {
										sync.notifyAll();
								}
							}
						} 
					}

					// Records the error, then runs completed so the pending count and any deferred
					// close still resolve. Later write or close calls throw it.
					@Override
					public void failed(Throwable exc, PayloadStorageWriter attachment) {
						if (exc instanceof IOException) {
							failed = (IOException) exc; 
						} else {
							failed = new IOException("Write failed", exc);
						}
						completed(-1, attachment);
					}
				});
				return size;
			}
			
			@Override
			public String toString() {
				return f.toString();
			}
		};
	}
}
