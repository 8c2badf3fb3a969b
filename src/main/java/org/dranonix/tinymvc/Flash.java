/*
 * Holds short-lived messages in the HTTP session under one attribute. getFlash finds or creates
 * the per-session instance, and setValue stores a value with a lifetime of two requests. decrease,
 * called by DispatchServlet at the end of each request, counts every entry down and removes those
 * that reach zero.
 */
package org.dranonix.tinymvc;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * 用户操作验证提示信息，请求超过2次就失效。用于页面提示操作成功和错误，
 * 存放在Session中。
 * 
 * @see Flash#getFlash(HttpSession) 获取Flash对象
 * @see Flash#setValue(String, Object) 设置验证提示
 * @see Flash#getValue(String) 获取验证提示
 */
public final class Flash {
	
	public final static String SESSION_FLASH_KEY = Flash.class.getName();
	
	/**
	 * 存放数据
	 */
	private Map<String,FlashEntry> data = new ConcurrentHashMap<String,FlashEntry>();

	
	/**
	 * 从HTTP会话上下文中获取Flash对象
	 * @param session HTTP会话上下文对象
	 * @return 验证数据
	 */
	public static Flash getFlash(HttpSession session) {
		Flash flash = (Flash) session.getAttribute(SESSION_FLASH_KEY);
		if(flash == null) {
			// The second lookup inside the lock stops two concurrent requests on one session from
			// each storing a new Flash; values set on the losing instance would be lost.
			synchronized (session) {
				flash = (Flash) session.getAttribute(SESSION_FLASH_KEY);
				if(flash == null) {
					flash = new Flash();
					session.setAttribute(SESSION_FLASH_KEY, flash);
				}
			}
		}
		return flash;
	}
	
	/**
	 * 设置存放的数据
	 * @param key 存放键
	 * @param value 存放值
	 */
	public void setValue(String key, Object value) {
		// Setting an existing key replaces its entry, so its lifetime restarts at 2.
		data.put(key, new FlashEntry(value));
	}
	
	/**
	 * 获取存放数据
	 * @param key 存放键
	 * @return 存放值
	 */
	public Object getValue(String key) {
		FlashEntry entry = data.get(key);
		if(entry != null) {
			return entry.getValue();
		}
		return null;
	}
	
	/**
	 * 递减数据存活时间
	 */
	public void decrease() {
		// ConcurrentHashMap iterators support remove and do not throw when setValue runs
		// concurrently.
		Iterator<FlashEntry> itor = data.values().iterator();
		FlashEntry entry = null;
		while(itor.hasNext()) {
			entry = itor.next();
			int ttl = entry.decrease();
			// 数据过期删除
			if(ttl <= 0) {
				itor.remove();
			}
		}
	}
	
	/**
	 * 清空数据
	 */
	public void clear() {
		data.clear();
	}
	
	/**
	 * 验证信息。由于一次用户操作后可能需要跳转到其他页面，
	 * 跳转之后可能还需要跳转，所以验证提示信息至少保存2
	 * 次请求，之后清空。
	 */
	protected static class FlashEntry {
		private final Object value;
		private int ttl = 2;
		
		public FlashEntry(Object value) {
			this.value = value;
		}

		public int getTtl() {
			return ttl;
		}

		public Object getValue() {
			return value;
		}
		
		public int decrease() {
			ttl--;
			return ttl;
		}
		
	}
	
}
