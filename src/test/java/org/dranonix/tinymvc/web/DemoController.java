/*
 * Test controller whose actions encode what they observed as a pipe-separated plain-text reply.
 * DispatchServletTest checks routing, parameter binding, the context object, the flash, Spring
 * lookups and uploads by comparing these strings.
 */
package org.dranonix.tinymvc.web;

import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.IOUtils;
import org.dranonix.tinymvc.ActionContext;
import org.dranonix.tinymvc.ActionContextFactory;
import org.dranonix.tinymvc.IController;
import org.dranonix.tinymvc.IView;
import org.dranonix.tinymvc.multipart.MultipartFile;
import org.dranonix.tinymvc.multipart.MultipartHttpServletRequest;
import org.dranonix.tinymvc.spring.SpringHelper;

/**
 * Controller of the tests, reached as /demo/{action}.
 */
public class DemoController implements IController {

	private ActionContext actionContext;

	public ActionContext getActionContext() {
		return actionContext;
	}

	public void setActionContext(ActionContext actionContext) {
		this.actionContext = actionContext;
	}

	private static IView text(final String body) {
		return (request, response) -> {
			response.setContentType("text/plain;charset=UTF-8");
			// print, not println, so replies compare exactly, with no trailing line separator.
			response.getWriter().print(body);
		};
	}

	/**
	 * Path segments after the action fill a and b in order; a missing segment arrives as null.
	 */
	public IView echo(String a, String b) {
		return text(a + "|" + b);
	}

	public IView context() {
		ActionContext context = getActionContext();
		// Reports the context's class name, whether it is the object ActionContextFactory.get
		// returns, and whether request and response are set and the session equals the request's
		// existing one.
		return text(context.getClass().getSimpleName() + "|" + (context == ActionContextFactory.get())
				+ "|" + (context.getRequest() != null && context.getResponse() != null
						&& context.getSession() == context.getRequest().getSession(false)));
	}

	public IView put(String value) {
		getActionContext().getFlash().setValue("msg", value);
		return text("ok");
	}

	public IView read() {
		return text(String.valueOf(getActionContext().getFlash().getValue("msg")));
	}

	public IView fail() {
		// The thrown exception lets the test expect a 500 status.
		throw new IllegalStateException("action failed");
	}

	public IView bean(String id) {
		ActionContext context = getActionContext();
		return text(SpringHelper.getBean(id, context) + "|" + SpringHelper.getBean(id, String.class, context)
				+ "|" + SpringHelper.getBean(id, Integer.class, context));
	}

	public IView upload() throws Exception {
		MultipartHttpServletRequest request = (MultipartHttpServletRequest) getActionContext().getRequest();
		// The tests expect false|true for an accepted upload and true|false for one over the
		// limit.
		String body = request.exceedSizeLimit() + "|" + request.handleSuccess();
		MultipartFile file = request.getFile("doc");
		// Without a doc file, only the two flags are sent.
		if(file != null) {
			// isInMemory decides the last field: empty for small files, the disk path otherwise.
			DiskFileItem item = (DiskFileItem) file.getFileItem();
			// The parameter names go into TreeSets so they print in sorted, stable order.
			body += "|" + request.getParameter("title") + "|" + Arrays.toString(request.getParameterValues("tag"))
					+ "|" + new TreeSet<Object>(request.getParameterMap().keySet())
					+ "|" + new TreeSet<Object>(Collections.list(request.getParameterNames()))
					+ "|" + IOUtils.toString(file.getInputStream(), "UTF-8")
					+ "|" + (item.isInMemory() ? "" : item.getStoreLocation().getPath());
		}
		return text(body);
	}
}
