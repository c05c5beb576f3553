/*
 * Runs one PTP command on the owning EosCamera's session from the AsyncOperation background thread
 * and streams any data into the operation's output; a non-negative result counts as success.
 */
package eu.chainfire.libdslr;

final class SyncCommand extends AsyncOperation {
	
	final EosCamera owner;
	private final long commandId;

	SyncCommand(EosCamera owner, long commandId) {
		this.owner = owner;
		this.commandId = commandId;
	}
	
	@Override
	protected final Object runInBackground(Object... args) {
		// first argument is the operation code, the rest are its parameters
		Long[] _args = (Long[])args;
		// The varargs array must itself be a Long[] with the operation code first, so {code, a, b}
		// gives the parameters {a, b}.
		long[] long_args = new long[_args.length - 1];
		for (int i = 0; i < long_args.length; i++) {
			long_args[i] = _args[i + 1];
		}
		
		if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[SYNC] command start [" + String.valueOf(commandId) + "]");
		Integer res = owner.session.sendCommandStream((int)_args[0].longValue(), long_args, null, 0, this.getLength(), this.getLength(), null, 0, this.getOutput());
		if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[SYNC] command complete ["  + String.valueOf(commandId) + "]");
		
		return res;
	}
	
	@Override
	protected final boolean isSuccess(Object result) {
		return ((Integer)result).intValue() >= 0;
	}
	
	
}
