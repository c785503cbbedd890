/*
 * Keeps returned connections in an unbounded concurrent queue. borrowSocket takes one or builds a
 * new one from the options, and returnSocket puts it back. There is no cap on how many exist and
 * no idle reclaiming.
 */
package com.cyvolio.frame.netty.client;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LongSocketIOQueue implements LongSocketIOManager {
	
	private Queue<LongSocketIO> queue = new ConcurrentLinkedQueue<LongSocketIO>();
	private Map<String,Object> config = new HashMap<String,Object>();

	public LongSocketIO borrowSocket() throws IOException {
		LongSocketIO result = queue.poll();
		// A dead socket is destroyed and replaced; connectTimeout falls back to timeout, and
		// noDelay and reuseAddress default to true.
		if (result == null || !result.isConnected()){
			if (result != null && !result.isConnected())
				result.destroy();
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
		}
		return result;
	}
	
	public void init(){
	}

	public void returnSocket(LongSocketIO socketIO) {
		if (socketIO != null){
		   // The socket is not checked here; its state is checked at the next borrow.
		   queue.add(socketIO);
		}
	}
	
	
	
	@Override
	public void setOption(String key,Object obj) {
		this.config.put(key,obj);
	}

	/**
	 * Closes only the sockets currently in the queue.
	 */
	public void destroy() {
		while (true){
			LongSocketIO socketIO = queue.poll();
			if (socketIO == null)
				break;
			try{
				socketIO.destroy();
			}catch(IOException e){}
		}
	}
}
