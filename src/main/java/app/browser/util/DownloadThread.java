package app.browser.util;

class DownloadThread extends Thread {
	private volatile PageLoader task = null;
	private volatile boolean stopRequested = false;

	public DownloadThread(String threadName) {
		super(threadName);
	}

	public void requestStop() {
		this.stopRequested = true;
	}

	public PageLoader getTask() {
		return task;
	}

	public synchronized void setTask(PageLoader task) {
		if (task == null) {
			throw new IllegalArgumentException("引数が指定されていません。");
		}
		this.task = task;
	}

	@Override
	public void run() {
		AppUtils.logDebug("DownloadThread", "run start");
		// poll for a task until a stop is requested
		while (!this.stopRequested) {
			// Read once so the check and the call use the same task.
			PageLoader task = this.task;
			if (task == null) {
				AppUtils.sleep(100);
				continue;
			}
			// A stop request takes effect only after this returns.
			task.execute();
			// A task set while this one ran is kept for the next pass.
			synchronized (this) {
				if (this.task == task) {
					this.task = null;
				}
			}
		}
		AppUtils.logDebug("DownloadThread", "run end");
	}
}
