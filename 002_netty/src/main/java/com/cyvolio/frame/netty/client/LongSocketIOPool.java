/*
 * Keeps a fixed number of reusable connection slots. Each slot has a socket in sockets and a flag
 * in status. borrowSocket claims an idle slot under lock, scanning round-robin, and connects it
 * lazily from the setOption values. If every slot is busy, it waits on the Finder monitor for up
 * to the smaller of timeout and connectTimeout. returnSocket frees the matching slot and wakes
 * waiters. A daemon Recycler thread, started from the constructor, destroys sockets that have sat
 * idle past DEFAULT_MAX_ACTIVE. Host, port and timeouts must be set before the first borrow.
 */
package com.cyvolio.frame.netty.client;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LongSocketIOPool implements LongSocketIOManager {

	/**
	 * 300000 ms is five minutes of idleness before the Recycler closes a slot's socket.
	 */
	public static final long DEFAULT_MAX_ACTIVE = 300000L;	//连接最长空闲时间毫秒数
	
	public static final Logger log = LoggerFactory.getLogger("client");
	
	private int max = 0; // 最大连接数
	/**
	 * Writes happen under lock; the Recycler reads without it and rechecks under lock in recycle.
	 */
	private byte[] status; // 状态,(0闲置,1使用中)
	private Map<String,Object> config = new HashMap<String,Object>();
	/**
	 * An entry is null until createSocket first fills it, and again after the Recycler reclaims
	 * it.
	 */
	private LongSocketIO[] sockets; // socket

	/**
	 * Zero means not yet computed; getMaxWait fills it once and then reuses it.
	 */
	private long maxWait; // 最大等待时间
	private ReentrantLock lock = new ReentrantLock();
	private Finder finder = new Finder();
	private Recycler recycler = new Recycler(DEFAULT_MAX_ACTIVE);
	
	public LongSocketIOPool(int maxConn){
		if (maxConn<=0){
			throw new IllegalArgumentException("maxConn cannot less than 0.");
		}
		this.max = maxConn;
        this.sockets = new LongSocketIO[max];
        this.status = new byte[max];
        // Starting the Recycler here makes idle reclaiming active as soon as the pool is built.
        this.init();
	}
	
	/**
	 * Closes every slot and marks it idle, then stops the Recycler; an IOException on one slot
	 * does not stop the rest from closing.
	 */
	public void destroy() {
		for (int i=0;i<max;i++){
			try {
			   if (sockets!= null && sockets[i] != null)
			      sockets[i].destroy();
				this.status[i]=0;
			}catch(IOException e){}
		}
		if (recycler.isRun()){
			recycler.destroy();
		}
	}

	public LongSocketIO borrowSocket() throws IOException {
		return finder.findSocket();
	}
	
	public void init(){
		if (!recycler.isRun()){
			Thread recyclerThread = new Thread(recycler); 
			recyclerThread.setDaemon(true); //设置成后台线程
			recyclerThread.start();
		}
	}

	/**
	 * Finds the slot by equals; a socket that matches no slot is ignored.
	 */
	public void returnSocket(LongSocketIO socketIO) {
		for (int i=0;i<max;i++){
		   if (socketIO.equals(this.sockets[i])){
		   	  finder.reset(i);
		   	  break;
		   }
		}
	}
	
	@Override
	public void setOption(String key, Object obj) {
		this.config.put(key,obj);
	}

	/**
	 * Takes the smaller of timeout and connectTimeout, where a missing connectTimeout falls back
	 * to timeout. For example, timeout 3000 and connectTimeout 1000 give 1000.
	 */
	private long getMaxWait() {
		if (maxWait == 0){
			Integer _timeout = (Integer)this.config.get("timeout");
			Integer _connectTimeout = (Integer)this.config.get("connectTimeout");
			if (_connectTimeout == null)
				_connectTimeout = _timeout;
			this.maxWait = Math.min(_timeout, _connectTimeout);
		}
		return maxWait;
	}

	public class Recycler implements Runnable{  //回收空闲TCP连接线程
		
		private long maxActive;
		/**
		 * Starts true so isRun is false until run begins, which lets init avoid starting a second
		 * thread.
		 */
		private volatile boolean end = true;
		
		public Recycler(long inactive){
			this.maxActive = inactive;
		}
		
		public void run() {
			end = false;
			log.info("开始启动检查空闲连接线程.");
			while (!end){
				long now = System.currentTimeMillis();
				// An idle socket last used at or before this moment has expired.
				long minus = now - maxActive;
				// Starting at now caps the wait at maxActive. For example, with now 1000000 and
				// maxActive 300000, minus is 700000; a socket used at 900000 makes the wait 200000
				// ms, exactly until it expires.
				long nextSleep = now;
				for (int i=0;i<max;i++){
					if (status[i]!=0 || sockets[i]==null) continue;
					long t = sockets[i].lastUseTime();
					if (t<=minus){
						recycle(i);
					} else {
						nextSleep = Math.min(nextSleep, t);						
					}
				}
				synchronized(this){
					try {
						// 等到最早的空闲连接到期
						if (!end) wait(nextSleep-minus);
					} catch (InterruptedException e){}
				}
			}
			log.info("销毁检查空闲连接线程.");
		}
		
		/**
		 * Rechecks the slot under lock because a borrower may have claimed it since the scan; the
		 * socket is destroyed outside the lock so slow closes don't block borrowers.
		 */
		private void recycle(int i){
			LongSocketIO socket = null;
			try {
				lock.lock();
				if (status[i]==0 && sockets[i]!=null){
					socket = sockets[i];
					sockets[i] = null;
				}
			} finally {
				lock.unlock();
			}
			if (socket != null){
				try{
					log.info("回收socket"+i+":"+socket.toString());
					socket.destroy();
				}catch(IOException e){}
			}
		}
		
		public boolean isRun(){
			return !end;
		}
		
		/**
		 * Wakes run() from its wait, so it ends now.
		 */
		public void destroy(){
			end = true;
			synchronized(this){
				notifyAll();
			}
		}
	}

	/**
	 * Its monitor is where borrowers wait for a free slot, and reset notifies it.
	 */
	public class Finder {
		
		/**
		 * Slot where the next scan starts.
		 */
		private int index;

		/**
		 * Tries once at once, then waits and retries, subtracting the elapsed time each round. For
		 * example, with 1000 ms allowed and a wake-up after 300 ms with no slot free, 700 ms
		 * remain.
		 */
		public LongSocketIO findSocket() throws IOException {
			LongSocketIO result = findIdleSocket();
			if (result != null)
				return result;
			long waitTime = getMaxWait();
			while (result==null && waitTime>0){
				try {
					long begin = System.currentTimeMillis();
					synchronized(this){
						wait(waitTime);
					}
					result = findIdleSocket();
					
					//算出还剩余的waitTime值
					waitTime += (begin - System.currentTimeMillis());
				}catch(InterruptedException e){
					// Restores the interrupt flag before turning the interrupt into an
					// IOException.
					Thread.currentThread().interrupt();
					throw new IOException("cannot find socket.", e);
				}
			}
			if (result==null)
				throw new IOException("cannot find socket.");
			return result;
		}

		private LongSocketIO findIdleSocket() throws IOException {
			LongSocketIO result = null;
			int idx = -1;
			try {
				lock.lock();
	        	// Scans every slot once, wrapping around; with max 4 and index 2 it checks 2, 3,
	        	// 0, 1.
	        	for (int i=index;i<index+max;i++){
	        		int j = i % max;
	        		if (status[j]==0){
	        			status[j] = 1;
	        			index = (j+1)%max;
	        			idx = j;
	        			break;
	        		}
	        	}
			} finally {
				lock.unlock();
			}
			
			// Connecting happens outside the lock so a slow connect doesn't block other borrowers;
			// status is already 1, so no one else takes this slot.
			if (idx != -1){
				try {
					result = createSocket(idx);
				} catch (IOException e) {
					// A failed connect frees the slot again.
					reset(idx);
					throw e;
				}
			}
			return result;
		}

		private LongSocketIO createSocket(int idx) throws IOException {
			// Reuses a connected socket and replaces a disconnected one. connectTimeout falls back
			// to timeout, and noDelay and reuseAddress default to true.
			if (sockets[idx]==null || !sockets[idx].isConnected()){
				if (sockets[idx] != null && !sockets[idx].isConnected())
					sockets[idx].destroy();
				Integer _connectTimeout = (Integer)config.get("connectTimeout");
				if (_connectTimeout == null)
					_connectTimeout = (Integer)config.get("timeout");
				Boolean _noDelay = (Boolean)config.get("noDelay");
				if (_noDelay == null) 
					_noDelay = true;
				Boolean _reuseAddress = (Boolean)config.get("reuseAddress");
				if (_reuseAddress == null) 
					_reuseAddress = true;
				sockets[idx]=new LongSocketIO(LongSocketIOPool.this, (String)config.get("host"), (Integer)config.get("port"), _connectTimeout, (Integer)config.get("timeout"), _noDelay, _reuseAddress);
				log.info("创建socket"+idx+":"+sockets[idx].toString());
			}
			return sockets[idx];
		}
		
		public void reset(int i){
			try {
				lock.lock();
	        	status[i] = 0;
	        	// Moving index back lets the next scan start at the lowest freed slot.
	        	if (i<index)
	        		index = i;
			} finally {
				lock.unlock();
			}
			synchronized(this){
				this.notifyAll();
			}
		}
	}
}
