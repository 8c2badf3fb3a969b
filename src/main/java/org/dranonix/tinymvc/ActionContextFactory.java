/*
 * Keeps one ActionContext per request thread. DispatchServlet saves it before creating the
 * controller and reads it back during dispatch. It must then call remove, because container
 * threads are reused.
 */
package org.dranonix.tinymvc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action上下文保存工厂，实现每个线程只保存一份Action上下文数据。
 */
public class ActionContextFactory {
	private static final Logger logger = LoggerFactory.getLogger(ActionContext.class);
	
	private static ThreadLocal<ActionContext> contextThreadLocal = new ThreadLocal<ActionContext>();
	
	/**
	 * 获得当前请求的Action上下文
	 * @return Action上下文对象
	 */
	public static ActionContext get() {
		return contextThreadLocal.get();
	}
	
	/**
	 * 保存Action上下文
	 * @param actionContext Action上下文对象
	 */
	public static void save(ActionContext actionContext) {
		contextThreadLocal.set(actionContext);
	}

	/**
	 * 移除Action上下文对象
	 */
	public static void remove() {
		// Clearing the slot stops a pooled thread from later handing a stale context to another
		// request.
		contextThreadLocal.remove();
		if(logger.isDebugEnabled()) {
			logger.debug("ActionContext remove !");
		}
	}
}
