package org.dranonix.tinymvc;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Action上下文，保存当前请求的请求、响应、会话、Flash和Servlet上下文对象。
 * DispatchServlet为每个请求创建一个新的对象，自定义的上下文需继承该类，
 * 并提供公开的无参构造方法。
 * 
 * @see ActionContextFactory
 * @see IController#getActionContext()
 */
public class ActionContext {
	
	private HttpServletRequest request;
	
	private HttpServletResponse response;
	
	private HttpSession session;
	
	private Flash flash;
	
	private ServletContext servletContext;

	/**
	 * 获取HTTP请求对象，文件上传时为MultipartHttpServletRequest
	 * @return HTTP请求对象
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * 设置HTTP请求对象
	 * @param request HTTP请求对象
	 */
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * 获取HTTP响应对象
	 * @return HTTP响应对象
	 */
	public HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * 设置HTTP响应对象
	 * @param response HTTP响应对象
	 */
	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	/**
	 * 获取HTTP会话对象
	 * @return HTTP会话对象
	 */
	public HttpSession getSession() {
		return session;
	}

	/**
	 * 设置HTTP会话对象
	 * @param session HTTP会话对象
	 */
	public void setSession(HttpSession session) {
		this.session = session;
	}

	/**
	 * 获取会话中的Flash对象
	 * @return Flash对象
	 */
	public Flash getFlash() {
		return flash;
	}

	/**
	 * 设置Flash对象
	 * @param flash Flash对象
	 */
	public void setFlash(Flash flash) {
		this.flash = flash;
	}

	/**
	 * 获取Servlet上下文对象
	 * @return Servlet上下文对象
	 */
	public ServletContext getServletContext() {
		return servletContext;
	}

	/**
	 * 设置Servlet上下文对象
	 * @param servletContext Servlet上下文对象
	 */
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
}
