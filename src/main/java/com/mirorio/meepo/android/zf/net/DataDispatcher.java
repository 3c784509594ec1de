/*
 * Endless dispatcher loop: each permit of MainApplication.dataSemaphore lets it take one available
 * entry from the DaoMonitor, mark it queued and submit a NetTask to the executor.
 */
package com.mirorio.meepo.android.zf.net;

import com.mirorio.meepo.android.zf.MainApplication;
import com.mirorio.meepo.android.zf.dao.DaoMonitor;
import com.mirorio.meepo.android.zf.dao.MeePoData;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class DataDispatcher extends Thread {
	private DaoMonitor daoMonitor;
	private Executor executor;

	public DataDispatcher(DaoMonitor _daoMonitor, Executor _executor) {
		this.daoMonitor=_daoMonitor;
		this.executor=_executor;
	}

	@Override
	public void run() {
		while (true) {
			boolean getData=false;
			try {
				// Waits at most 3 seconds; an interrupt is printed and leaves getData false, so
				// control falls into the resync branch and the loop continues.
				getData = MainApplication.dataSemaphore.tryAcquire(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if (getData) {
				MeePoData data=daoMonitor.getOneAvailableData();
				if (data!=null){
					// The entry is flagged before submission, so the flag is already set when the
					// NetTask starts.
					daoMonitor.setDataQueued(data);
					executor.execute(new NetTask(daoMonitor, data));					
				}
			}else {
				// Resynchronize the permits with the number of pending data entries
				MainApplication.dataSemaphore.drainPermits();
				MainApplication.dataSemaphore.release((int) daoMonitor.countAvailableData());
			}
		}
	}
}
