/*
 * Binds one connection to each thread, keyed by thread name. borrowSocket reuses that thread's
 * socket or replaces it when it is missing or disconnected. Nothing is handed back, so
 * returnSocket has no work to do.
 */
package com.cyvolio.frame.netty.client;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 此类考虑不能监控socket的状态，故基本只适合固定数量线程的情况
 */
public class LongSocketIOThreadMap implements LongSocketIOManager {
	
	private Map<String,LongSocketIO> map = new ConcurrentHashMap<String,LongSocketIO>();
	private Map<String,Object> config = new HashMap<String,Object>();

	public LongSocketIO borrowSocket() throws IOException {
		// Threads with the same name share one map entry.
		LongSocketIO result = map.get(Thread.currentThread().getName());
		if (result == null || !result.isConnected()){
			if (result != null && !result.isConnected())
				result.destroy();
			// connectTimeout falls back to timeout, and noDelay and reuseAddress default to true.
			Integer _connectTimeout = (Integer)config.get("connectTimeout");
			if (_connectTimeout == null)
				_connectTimeout = (Integer)config.get("timeout");
			Boolean _noDelay = (Boolean)config.get("noDelay");
			if (_noDelay == null) 
				_noDelay = true;
			Boolean _reuseAddress = (Boolean)config.get("reuseAddress");
			if (_reuseAddress == null) 
				_reuseAddress = true;
			result=new LongSocketIO(this, (String)config.get("host"), (Integer)config.get("port"), _connectTimeout, (Integer)config.get("timeout"), _noDelay, _reuseAddress);
			map.put(Thread.currentThread().getName(), result);
		}
		return result;
	}
	
	public void init(){
	}

	/**
	 * The socket stays in the map for the same thread's next borrow.
	 */
	public void returnSocket(LongSocketIO socketIO) {}
	
	@Override
	public void setOption(String key,Object obj) {
		this.config.put(key,obj);
	}

	/**
	 * Closes every bound socket and empties the map, so later borrows build fresh ones.
	 */
	public void destroy() {
		for (Map.Entry<String,LongSocketIO> entry : map.entrySet()){
			try{
				entry.getValue().destroy();
			}catch(IOException e){}
		}
		map.clear();
	}
}
