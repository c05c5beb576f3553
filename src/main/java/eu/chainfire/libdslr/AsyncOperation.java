package eu.chainfire.libdslr;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves as a base for a generic-use AsyncTask-like function that allows for
 * incrementing of progress, and gives access to data buffer during execution
 */
public abstract class AsyncOperation {
	volatile Object result = null;
	volatile int length = 0;
	volatile byte[] buffer = null;
	volatile boolean ownsBuffer = false;
	volatile Integer counter = new Integer(0);
	volatile int offset = 0;
	volatile int count = 0;
	volatile Integer monitor = new Integer(0);
	volatile boolean finished = false;
	
	final public int getLength() {
		return length;
	}
	
	/**
	 * Start AsyncOperation
	 * 
	 * @param buffer Existing buffer, or null to allocate a new one
	 * @param args Parameters to the async function
	 * @return this operation
	 */
	final public AsyncOperation start(byte[] buffer, Object... args) {
		// A caller-supplied buffer is used as given and not owned; otherwise a 16384-byte buffer
		// is allocated here and marked as owned.
		if (buffer != null) {
			this.buffer = buffer;
			this.ownsBuffer = false;
		} else {
			this.buffer = new byte[16384];
			this.ownsBuffer = true;
		}
		// Length starts as the full buffer capacity, for example 16384 when the buffer is
		// allocated here.
		this.length = this.buffer.length;
		// The work runs on a new plain thread, so start returns at once and the caller must wait
		// through getResult or isFinished.
		new Thread(new ResultNotifier(this, args)).start();
		return this;
	}
	
	/**
	 * This gets run in the background
	 * 
	 * @param args Parameters passed to start
	 * @return Result passed to isSuccess
	 */
	protected abstract Object runInBackground(Object... args);
	
	/**
	 * Progress callback
	 * 
	 * @param progress Progress value
	 */
	protected void onProgress(long progress) {		
	}
	
	/**
	 * Success? Value passed is what runInBackground gave you
	 * 
	 * @param result Result of runInBackground
	 * @return success
	 */
	protected abstract boolean isSuccess(Object result);
	
	/**
	 * Mark the operation finished and wake up the readers waiting for data
	 */
	final void notifyListeners() {
		// The flag is set before notifyAll so that any woken reader already sees the operation as
		// finished.
		finished = true;
		synchronized (counter) {
			counter.notifyAll();
		}
	}
	
	final public boolean isFinished() {
		return finished;
	}
	
	final public Object getResult() {
		// This polls the finished flag every 1 ms instead of waiting for a notification. It
		// returns only after notifyListeners has run.
		while (!finished) {
			synchronized (monitor) {
				try {
					monitor.wait(1);
				} catch (InterruptedException e) { }
			}
		}
		return result;
	}
	
	private volatile InputStream  input  = new BufferInputStream(this);	
	private volatile OutputStream output = new GrowableBufferStream(this, this);
	
	final public InputStream getInput() {
		return this.input;
	}
	
	final public OutputStream getOutput() {
		return this.output;
	}
	
}
