/*
 * Lazily creates one shared fixed-size thread pool and submits Runnables to it; the pool has twice
 * as many threads as processors, or 4 on a single-processor device, so 4 processors give 8
 * threads.
 */
package com.bratavik.hyr.ndriver.common.utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {  

	private static ThreadUtil manager = null;  

	private ExecutorService service = null;  

	private ThreadUtil() {  
		int processNum = Runtime.getRuntime().availableProcessors();  
		if (processNum < 2) {  
			service = Executors.newFixedThreadPool(4);  
		} else {  
			service = Executors.newFixedThreadPool(processNum * 2);  
		}  
	}  

	public synchronized static ThreadUtil getInstance() {  
		if (manager == null) {  
			manager = new ThreadUtil();  
		}  
		return manager;  
	}  

	public void addTask(Runnable t) {  
		service.submit(t);  
	}  

}
