/*
 * Runs each task's doInBackground on a shared cached thread pool and hands its progress and its
 * end back to the main thread through one main-looper Handler. execute calls onPreExecute on the
 * caller's thread, wraps doInBackground in a FutureTask and starts it. The FutureTask's done hook
 * then posts either onCancelled or onPostExecute. The cancelled flag is read by the caller, the
 * worker (through publishProgress) and the main thread, which is why it is volatile.
 */
package com.mirorio.meepo.android.zf.net;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Works like AsyncTask, but every task runs on its own pooled thread, so a long download never
 * waits behind, or holds up, the app's AsyncTasks. After a cancel, onCancelled runs instead of
 * onPostExecute.
 */
public abstract class MyAsyncTask<Params, Progress, Result> {

	/**
	 * A cached pool makes a new thread whenever no idle one is free, so tasks never queue behind
	 * each other.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private volatile boolean cancelled = false;
	private FutureTask<Result> future;

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}

	@SafeVarargs
	public final MyAsyncTask<Params, Progress, Result> execute(final Params... params) {
		onPreExecute();
		future = new FutureTask<Result>(new Callable<Result>() {
			public Result call() {
				return doInBackground(params);
			}
		}) {
			@Override
			protected void done() {
				Result result = null;
				try {
					result = get();
				} catch (InterruptedException e) {
				} catch (CancellationException e) {
				} catch (ExecutionException e) {
					// An exception from doInBackground is rethrown here on the pool thread, and
					// then neither onPostExecute nor onCancelled is posted.
					throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
				}
				final Result finalResult = result;
				handler.post(new Runnable() {
					public void run() {
						// The flag is read when the main thread runs this runnable. A cancel that
						// lands after doInBackground has returned therefore still gives
						// onCancelled, and the result is dropped.
						if (isCancelled()) {
							onCancelled();
						} else {
							onPostExecute(finalResult);
						}
					}
				});
			}
		};
		executor.execute(future);
		return this;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		// The flag is set even when future is still null before execute; that case returns false
		// but the task still reports cancelled.
		cancelled = true;
		return future != null && future.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	@SafeVarargs
	protected final void publishProgress(final Progress... values) {
		if (!isCancelled()) {
			handler.post(new Runnable() {
				public void run() {
					onProgressUpdate(values);
				}
			});
		}
	}
}
