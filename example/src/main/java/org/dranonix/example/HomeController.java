/*
 * Example controller whose public action methods each return an IView lambda that writes the
 * response only when it is rendered. index forwards to a JSP, save moves the posted message into
 * the flash and redirects, and hello and upload reply with plain text. Actions read the request
 * and flash through the ActionContext kept in the field set by setActionContext.
 */
package org.dranonix.example;

import org.apache.commons.fileupload.FileItem;
import org.dranonix.tinymvc.ActionContext;
import org.dranonix.tinymvc.IController;
import org.dranonix.tinymvc.IView;
import org.dranonix.tinymvc.multipart.MultipartHttpServletRequest;

/**
 * 示例Controller，请求路径为 /home/{action}.do
 */
public class HomeController implements IController {

	private ActionContext actionContext;

	public ActionContext getActionContext() {
		return actionContext;
	}

	public void setActionContext(ActionContext actionContext) {
		this.actionContext = actionContext;
	}

	/**
	 * 输出纯文本
	 */
	private static IView text(final String body) {
		return (request, response) -> {
			// The content type is set before getWriter so that the UTF-8 charset applies to the
			// writer.
			response.setContentType("text/plain;charset=UTF-8");
			response.getWriter().println(body);
		};
	}

	/**
	 * 首页，显示Flash信息和表单
	 */
	public IView index() {
		return (request, response) -> request.getRequestDispatcher("/WEB-INF/index.jsp").forward(request, response);
	}

	/**
	 * 保存提示信息到Flash，跳转到首页
	 */
	public IView save() {
		getActionContext().getFlash().setValue("message", getActionContext().getRequest().getParameter("message"));
		// The redirect follows the flash write, so the index page on the next request can show the
		// message.
		return (request, response) -> response.sendRedirect("index.do");
	}

	/**
	 * 问候，例如 /home/hello/World.do
	 */
	public IView hello(String name) {
		return text("Hello, " + name + "!");
	}

	/**
	 * 显示上传文件的名称和大小
	 */
	public IView upload() {
		MultipartHttpServletRequest request = (MultipartHttpServletRequest) getActionContext().getRequest();
		// Over the limit, the file part is not read and a notice is sent instead.
		if(request.exceedSizeLimit()) {
			return text("The file is over the size limit.");
		}
		FileItem file = request.getFile("file").getFileItem();
		return text("File: " + file.getName() + ", " + file.getSize() + " bytes; note: " + request.getParameter("note"));
	}
}
