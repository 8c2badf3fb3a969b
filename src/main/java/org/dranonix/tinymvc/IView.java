package org.dranonix.tinymvc;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Controller Action返回结果后都会调用该接口进行Web资源的渲染，渲染结果会
 * 通过输出流发送给客户端浏览器。
 * 
 * @see javax.servlet.http.HttpServletRequest
 * @see javax.servlet.http.HttpSession
 * @see IController
 */
public interface IView {
	
	/**
	 * 渲染Web相关的资源
	 * @param request HTTP请求对象
	 * @param response HTTP响应对象
	 * @throws ServletException Servelt异常
	 * @throws IOException IO传输异常
	 */
	public void render(HttpServletRequest request, HttpServletResponse response) throws
		ServletException, IOException;

}
