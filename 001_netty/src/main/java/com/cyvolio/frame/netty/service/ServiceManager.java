/*
 * Maps integer command numbers to service instances. The constructor registers ShutdownService
 * under 0, then creates, initialises and registers each class named in services.properties under
 * its numeric key.
 */
package com.cyvolio.frame.netty.service;

import com.cyvolio.frame.netty.util.PropertyUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceManager {

	private static final Logger log = LoggerFactory.getLogger("server");

	private Map<Integer, CommonService> services = new HashMap<Integer, CommonService>();

	/**
	 * Returns 1 when it adds the service and 0 when the id is already taken, keeping the earlier
	 * service; a properties entry keyed 0 therefore cannot replace shutdown.
	 */
	public int registService(int id, CommonService service) {
		if (services.containsKey(id)) {
			return 0;
		}
		services.put(id, service);
		return 1;
	}

	public CommonService removeService(int id) {
		return services.remove(id);
	}

	public boolean containsService(int id) {
		return services.containsKey(id);
	}

	public CommonService getService(int id) {
		return services.get(id);
	}

	public ServiceManager() {
		// 注册内置服务
		try {
			CommonService service = new ShutdownService();
			service.init();
			services.put(0, service);
			log.info("regist service.{}={}", 0, service.getClass().getName());

			// 注册用户服务
			Properties prop = PropertyUtil.getPropertiesFromResource("services.properties");

			Iterator<Entry<Object, Object>> it = prop.entrySet().iterator();
			while (it.hasNext()) {
				Entry<Object, Object> entry = it.next();
				int key = Integer.parseInt((String) entry.getKey());
				CommonService value = (CommonService) Class.forName((String) entry.getValue()).newInstance();
				// init runs before registration, so a duplicate that gets rejected has still been
				// initialised.
				value.init();
				registService(key, value);
				log.info("regist service.{}={}", key, value.getClass().getName());
			}
		} catch (Exception e) {
			// One bad entry, such as a non-numeric key, an unknown class or a failing init, ends
			// the loop; entries added before it stay registered.
			log.error("regist service exception.", e);
		}
	}

}
